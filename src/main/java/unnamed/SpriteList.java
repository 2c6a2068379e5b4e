package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A fixed pool of Actors. Actor state 0 is free, 2 active, 1 finished (a non-looping animation
 * ended: neither drawn nor moved). Positions and velocities are 8.8 fixed point.
 */
public final class SpriteList {
    public Actor[] actors;
    /** One past the highest slot used since clear(). */
    public int count;

    public SpriteList(int n) {
        actors = new Actor[n];
        for (int index = 0; index < n; index++) actors[index] = new Actor();
    }

    public final void clear() {
        for (int index = 0; index < actors.length; index++) actors[index].state = 0;
        count = 0;
    }

    /**
     * Plays animation animId of anims at pixel x, y; slot -1 takes the first actor not active.
     * Returns the slot, or -1 when none is free.
     */
    public final short spawn(MapLoader anims, int slot, int animId, int x, int y, int flags, int kind, int ticksPerStep) {
        if ((slot = place(slot, x, y)) >= 0) setAnimation(slot, anims, animId, flags, kind, ticksPerStep);
        return (short) slot;
    }

    /**
     * Shows the still frame frameId of frames at pixel x, y; slots as in the other spawn.
     */
    public final short spawn(Geometry frames, int slot, int frameId, int x, int y, int flags, int kind) {
        if ((slot = place(slot, x, y)) >= 0) {
            actors[slot].frameSet = frames;
            showFrame(slot, frameId, flags, kind);
        }
        return (short) slot;
    }

    /**
     * Restarts actor i on animation animId at step 0, keeping its position and velocity.
     */
    public final void setAnimation(int i, MapLoader anims, int animId, int flags, int kind, int ticksPerStep) {
        if (i < 0) return;
        Actor actor = actors[i];
        int index = anims.animations == null ? -1 : anims.indexOfId(animId);
        actor.animation = index < 0 ? null : anims.animations[index];
        actor.frameSet = anims.frameSet;
        actor.frame = actor.animation == null || actor.animation.steps == null ? -1 : actor.animation.steps[0];
        actor.ticksPerStep = (byte) ticksPerStep;
        start(i, flags, kind);
    }

    /**
     * Shows a still frame of the actor's own Geometry.
     */
    public final void showFrame(int i, int frameId, int flags, int kind) {
        if (i < 0) return;
        Actor actor = actors[i];
        actor.animation = null;
        actor.frame = (short) actor.frameSet.indexOf(frameId);
        start(i, flags, kind);
    }

    public final void setVelocity(int i, int vx, int vy) {
        if (i < 0) return;
        actors[i].velocityX = vx;
        actors[i].velocityY = vy;
    }

    /**
     * Heads actor i for pixel x, y, the longer axis moving speed pixels a tick.
     */
    public final void moveTo(int i, int x, int y, int speed) {
        if (i < 0) return;
        Actor actor = actors[i];
        int dx = x - (actor.xPos >> 8);
        int dy = y - (actor.yPos >> 8);
        int length = Math.max(Math.abs(dx), Math.abs(dy));
        if (length == 0) {
            actor.velocityX = actor.velocityY = 0;
        } else {
            actor.velocityX = (dx * speed << 8) / length;
            actor.velocityY = (dy * speed << 8) / length;
        }
    }

    public final void setPosition(int i, int x, int y) {
        if (i < 0) return;
        actors[i].xPos = x << 8;
        actors[i].yPos = y << 8;
    }

    public final Sprite frameOf(int i) {
        return actors[i].frameSet.frames[actors[i].frame];
    }

    /**
     * Moves every active actor by its velocity, then steps its animation: one step every
     * ticksPerStep ticks; past the last step it loops (flags bit 0) or the actor becomes finished.
     */
    public final void update() {
        for (int index = 0; index < count; index++) {
            Actor actor = actors[index];
            if (actor.state != 2) continue;
            actor.xPos += actor.velocityX;
            actor.yPos += actor.velocityY;

            TileType animation = actor.animation;
            if (animation == null || animation.steps == null || ++actor.tick < actor.ticksPerStep) continue;
            actor.tick = 0;
            if ((actor.step + 1) << 2 < animation.steps.length) {
                actor.step++;
            } else if ((animation.flags & 1) != 0) {
                actor.step = 0;
            } else {
                actor.state = 1;
                continue;
            }
            actor.frame = animation.steps[actor.step << 2];
        }
    }

    /**
     * Draws every active actor at its point plus its step's offset (x mirrored with flags bit 0).
     */
    public final void draw(Graphics g) {
        for (int index = 0; index < count; index++) {
            Actor actor = actors[index];
            if (actor.state != 2 || actor.frame < 0) continue;
            int x = actor.xPos >> 8;
            int y = actor.yPos >> 8;
            if (actor.animation != null && actor.animation.steps != null) {
                int step = actor.step << 2;
                x += (actor.flags & 1) != 0 ? -actor.animation.steps[step + 1] : actor.animation.steps[step + 1];
                y += actor.animation.steps[step + 2];
            }
            actor.frameSet.draw(g, actor.frame, x, y, actor.flags & 1);
        }
    }

    /**
     * Resolves slot (below 0: the first actor not active) and puts it at pixel x, y at rest;
     * -1 when no actor is free.
     */
    private int place(int slot, int x, int y) {
        if (slot < 0) {
            for (slot = 0; slot < actors.length && actors[slot].state == 2; slot++) {}
            if (slot == actors.length) return -1;
        }
        Actor actor = actors[slot];
        actor.xPos = x << 8;
        actor.yPos = y << 8;
        actor.velocityX = actor.velocityY = 0;
        return slot;
    }

    /** The part common to every start: step 0, flags, kind, active. */
    private void start(int i, int flags, int kind) {
        Actor actor = actors[i];
        actor.step = actor.tick = 0;
        actor.flags = (byte) flags;
        actor.direction = (byte) (flags & 1);
        actor.kind = (short) kind;
        actor.state = 2;
        if (i >= count) count = i + 1;
    }
}
