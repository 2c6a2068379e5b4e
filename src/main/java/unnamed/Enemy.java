/*
 * Drives one boss-style enemy whose body is a main sprite in unit group 3. Depending on kind it
 * also has a second sprite layered on the body, or orbiting sprites, and it spreads minions and
 * shots over groups 2 and 3. reset must run first: it binds both groups, spawns the sprites for
 * the enemy's kind, applies difficulty 2 and enters phase 0. update is then called once per tick.
 * It eases the velocity toward a target chosen by moveToRandomTarget, cycles phases 0, 1 and 2
 * through setState, runs the kind-specific attack, and scans both groups to launch, bounce or
 * retire minions and shots. Positions and velocities are 8.8 fixed point, so shifting right by 8
 * gives pixels.
 */
package unnamed;

import app.App;

public final class Enemy {
    /**
     * Selects the behaviour branch; the code handles kinds 1 to 5: 1 has orbiting sprites, 2 drops
     * minions and throws aimed shots, 3 jumps with a landing impact, and 4 and 5 fire side shots.
     */
    public byte kind;
    /**
     * Clamped to 1..10 by setLevel; it scales speed, search range, hold times, minion limit and
     * minion speed.
     */
    public byte level;
    /**
     * Current phase 0, 1 or 2, written only by setState.
     */
    private byte phase;
    /**
     * Attack sub-state: 3 arms a shot or marks a special frame, 2 marks a pending kind-2 minion
     * drop, 0 is idle; setState clears it.
     */
    private byte subPhase;
    /**
     * Ticks left in the current phase; when it reaches zero, update may switch phase.
     */
    private int idleTimer;
    /**
     * Animation and frame ids are computed as a base minus this value, so changing it swaps every
     * variant at once.
     */
    public byte difficulty;
    /**
     * Half-width in pixels of the box around the player where targets are picked; the vertical
     * half-height is half of this.
     */
    private short range;
    /**
     * Grows by 10 on each wall bump while below 100, and drops by 5 each time waitTimer runs out;
     * above 20 it lets phase 0 roam anywhere on the map.
     */
    private short alertness;
    /**
     * Percent chance of entering phase 1 rather than 2 when phase 0 ends.
     */
    private int attackChance;
    /**
     * In phase 0, a minion spawn is rolled each tick with chance 1 in attackInterval.
     */
    private int attackInterval;
    /**
     * Cap on activeCount, recomputed by setDifficulty.
     */
    private byte maxCount;
    /**
     * Live minions, counted up by spawnAt and down whenever one is retired.
     */
    public byte activeCount;
    public Geometry frames = new Geometry();
    public MapLoader animations = new MapLoader();
    public int spriteIndex;
    /**
     * Index of the second sprite in the same group, or -1 for kinds 2 and 5, which spawn none.
     */
    public int secondIndex;
    /**
     * Target velocity in 8.8 fixed point; the velocity eases toward it each tick.
     */
    private int targetVx;
    private int targetVy;
    /**
     * Pixel speed passed to moveTo: 2 plus level/4, raised per phase in moveToRandomTarget.
     */
    private int stepSize;
    /**
     * Ticks until moveToRandomTarget picks a new target; also used as a short pause after bumps,
     * landings and spawns.
     */
    private int waitTimer;
    /**
     * radius and targetRadius are the current and wanted orbit radius for kind 1; radius steps
     * toward targetRadius in updateOrbit.
     */
    private int radius;
    private int targetRadius;
    /**
     * Frame index of the middle orbit frame; updateOrbit uses it or one of its two neighbours.
     */
    public short orbitFrame;
    private short phaseTimer;
    /**
     * Angle in degrees of each orbiting sprite, advanced by 5 per updateOrbit call.
     */
    public short[] orbitAngles;
    /**
     * Height in pixels of kind 3's second sprite above the main sprite during a jump; 0 on the
     * ground.
     */
    public short lift;
    /**
     * Per-tick change of lift; it drops by one each airborne tick, so the jump rises and then
     * falls.
     */
    private short dropSpeed;
    /**
     * Ticks left before kind 3 may jump again after landing.
     */
    private short recoilTimer;
    /**
     * Unit group 2, holding minions and kind-2 shots.
     */
    private SpriteList minions;
    /**
     * Unit group 3, holding the main, second and orbit sprites plus launched projectiles.
     */
    private SpriteList sprites;
    // shared bounding box buffer: left, top, right, bottom
    private static short[] bounds = new short[4];

    /**
     * Clamps the level and derives the tuning from it. Level 1 gives stepSize 2, a range of the
     * full view width and attackInterval 280. Level 10 gives stepSize 4, the view width minus 27
     * percent, and attackInterval 100.
     */
    public final void setLevel(int value) {
        int clamped = App.clamp(value, 1, 10);
        this.level = (byte)clamped;
        this.stepSize = 2 + (clamped >> 2);
        this.range = (short)(App.game.viewWidth - (clamped - 1) * 3 * App.game.viewWidth / 100);
        this.attackChance = 50;
        this.attackInterval = (15 - clamped) * 20;
        switch (this.kind) {
            case 2: {
                // Kind 2 shortens the interval faster: level 10 gives 20.
                this.attackInterval = (11 - clamped) * 20;
                break;
            }
            // Kind 5 falls into case 4, so it ends with attackChance 40 and a spawn roll of 1 in
            // 10 per tick.
            case 5: {
                this.attackChance = 40;
                this.attackInterval = 10;
            }
            case 4: {
                this.attackChance = 40;
                break;
            }
            case 3: {
                // With chance 100, kind 3 always goes from phase 0 to phase 1.
                this.attackChance = 100;
            }
        }
    }

    /**
     * Swaps every difficulty-dependent animation and frame, then recomputes maxCount and trims
     * surplus minions. It reads spriteIndex and secondIndex, so those sprites must already exist.
     */
    public final void setDifficulty(int value) {
        this.difficulty = (byte)value;
        Actor actor = GameScene.unitGroups[3].actors[this.spriteIndex];
        switch (this.kind) {
            case 1: {
                // For kind 1, the second sprite's frame is refreshed only outside phase 0, using
                // the phase 2 or phase 1 base.
                if (this.phase != 0) {
                    this.sprites.actors[this.secondIndex].frame = (short)this.frames.indexOf((this.phase == 2 ? 122 : 112) - this.difficulty);
                }
                // Resting orbit radius is 15 plus 10 per difficulty step, so 35 at difficulty 2.
                this.targetRadius = 15 + 10 * this.difficulty;
                this.orbitFrame = (short)this.frames.indexOf(203 - this.difficulty);
                break;
            }
            case 4: {
                this.sprites.setAnimation(this.secondIndex, this.animations, 102 - this.difficulty, 0x10 | actor.flags, 0, 3);
                break;
            }
            case 3: {
                this.sprites.setAnimation(this.secondIndex, this.animations, 102 - this.difficulty, 0x10 | actor.flags, 20, 3);
            }
        }
        this.sprites.setAnimation(this.spriteIndex, this.animations, 12 - this.difficulty, 0x10 | actor.flags, 20, 3);
        // For level 10 and value 2 this is 2 + 2 - 0 = 4; for level 1 and value 0 it is 2 + 0 - 2
        // = 0, so no minions are kept.
        this.maxCount = (byte)(2 + this.level / 5 - (2 - value));
        int found = 0;
        // Counts live kind-21 minions from the end of the list. Once the count passes maxCount,
        // the rest are stopped, given the loader's animation 20 and taken off activeCount. Kept
        // ones get the difficulty-specific animation.
        for (int i = this.minions.count - 1; i >= 0; --i) {
            Actor actor2 = this.minions.actors[i];
            if (actor2.state != 2 || actor2.kind != 21) continue;
            if (++found > this.maxCount) {
                this.minions.setVelocity(i, 0, 0);
                this.minions.setAnimation(i, GameScene.loader, 20, 0, 0, 2);
                --this.activeCount;
                continue;
            }
            this.minions.setAnimation(i, this.animations, this.difficulty == 2 ? 300 : 301, actor2.flags, 21, actor2.ticksPerStep);
        }
    }

    public final void reset() {
        // Binds the two groups that every other method reads, so reset must run before update.
        this.minions = GameScene.unitGroups[2];
        this.sprites = GameScene.unitGroups[3];
        this.alertness = 0;
        this.activeCount = 0;
        this.secondIndex = -1;
        if (this.kind == 1) {
            this.phaseTimer = 0;
            // Spaces the orbit sprites 51 degrees apart. updateOrbit addresses them as actors 0 to
            // orbitAngles.length - 1 of this group, and they are spawned before anything else
            // here.
            for (int i = 0; i < this.orbitAngles.length; ++i) {
                this.orbitAngles[i] = (short)(i * 51);
                this.sprites.spawn(this.frames, -1, 202, 0, 0, 0, 20);
            }
        }
        // Every sprite starts at the centre of the level image.
        int centerX = App.game.levelImage.getWidth() >> 1;
        int centerY = App.game.levelImage.getHeight() >> 1;
        if (this.kind == 4) {
            this.secondIndex = this.sprites.spawn(this.animations, -1, 100, centerX, centerY, 0, 0, 3);
        }
        this.spriteIndex = this.sprites.spawn(this.animations, -1, 10, centerX, centerY, 0, 20, 3);
        if (this.kind == 1) {
            this.secondIndex = this.sprites.spawn(this.frames, -1, -1, centerX, centerY, 0, 0);
        }
        if (this.kind == 3) {
            this.secondIndex = this.sprites.spawn(this.animations, -1, 100, centerX, centerY, 0, 20, 3);
        }
        this.lift = 0;
        // Needs spriteIndex and secondIndex set; it must precede setState, whose animation ids
        // depend on difficulty.
        this.setDifficulty(2);
        this.setState(0);
        // Starts kind 1 at its full resting radius and places the orbit sprites at once, so the
        // orbit does not grow from zero.
        if (this.kind == 1) {
            this.radius = this.targetRadius;
            this.updateOrbit();
        }
        // Clearing both the actual and the target velocity makes the first move start from rest.
        this.sprites.setVelocity(this.spriteIndex, 0, 0);
        this.targetVy = 0;
        this.targetVx = 0;
        this.moveToRandomTarget();
    }

    /**
     * Picks the next destination and converts it into a target velocity and a travel time in
     * waitTimer. Step and range depend on phase and kind. In phase 0 a call may instead just idle.
     */
    public final void moveToRandomTarget() {
        int step = this.stepSize;
        int range = this.range;
        // When kind 3 leaves subPhase 3, the second sprite's normal animation is restored before
        // moving on.
        if (this.kind == 3 && this.subPhase == 3) {
            this.sprites.setAnimation(this.secondIndex, this.animations, 102 - this.difficulty, 0x10, 20, 3);
            this.subPhase = 0;
        }
        switch (this.phase) {
            // Phase 1 speeds up and narrows the search. Kind 3 gets step + 1 and a 10 pixel range.
            // Other kinds get step + 2 and lose 3 per level from range, e.g. 30 at level 10.
            case 1: {
                if (this.kind == 3) {
                    step++;
                    range = 10;
                    break;
                }
                step += 2;
                range -= this.level * 3;
                break;
            }
            // In phase 2, kind 1 moves at step 3 with half the range. Other kinds lose 1.5 per
            // level from range, e.g. 15 at level 10.
            case 2: {
                if (this.kind == 1) {
                    step = 3;
                    range >>= 1;
                    break;
                }
                range -= this.level * 3 / 2;
            }
        }
        // While the player extends, the range shrinks to two thirds, except for kind 3 jumping in
        // phase 1.
        if (App.game.player.extending && (this.kind != 3 || this.phase != 1)) {
            range = (range << 1) / 3;
        }
        // In phase 0, one call in three just idles for 10 to 20 ticks with no target.
        if (this.phase == 0 && App.random(3) == 0) {
            this.targetVy = 0;
            this.targetVx = 0;
            this.waitTimer = App.random(10, 20);
            return;
        }
        Actor actor = this.sprites.actors[this.spriteIndex];
        int targetX = 0;
        int targetY = 0;
        // Roams anywhere in the map only in phase 0 while the player is not extending, and then
        // only when alertness is above 20 or a 1 in 15 roll hits. Otherwise it targets a box
        // around the player, clipped to the map bounds.
        if (this.phase == 0 && !App.game.player.extending && (this.alertness > 20 || App.random(15) == 0)) {
            targetX = App.random(App.game.map.minX, App.game.map.maxX);
            targetY = App.random(App.game.map.minY, App.game.map.maxY);
        } else {
            short playerX = App.game.player.getX();
            short playerY = App.game.player.getY();
            targetX = App.random(Math.max(playerX - range, App.game.map.minX), Math.min(playerX + range, App.game.map.maxX));
            targetY = App.random(Math.max(playerY - (range >> 1), App.game.map.minY), Math.min(playerY + (range >> 1), App.game.map.maxY));
        }
        // moveTo sets the velocity directly; keep it as the target and restore the current one
        int savedX = actor.velocityX;
        int savedY = actor.velocityY;
        this.sprites.moveTo(this.spriteIndex, targetX, targetY, step);
        this.targetVx = actor.velocityX;
        this.targetVy = actor.velocityY;
        actor.velocityX = savedX;
        actor.velocityY = savedY;
        // Kind 3 in phase 1 is jumping, so it takes the new velocity at once instead of easing
        // toward it.
        if (this.kind == 3 && this.phase == 1) {
            actor.velocityX = this.targetVx;
            actor.velocityY = this.targetVy;
        }
        // Travel time is the larger axis distance divided by step: 60 pixels at step 3 gives 20
        // ticks before retargeting.
        this.waitTimer = Math.max(Math.abs((actor.xPos >> 8) - targetX), Math.abs((actor.yPos >> 8) - targetY)) / step;
    }

    // moves the orbiting sprites around the main sprite
    private void updateOrbit() {
        // The if-branch and the sign step below each move radius one unit toward targetRadius, so
        // it closes by up to two per call. On arrival a new target is chosen: in phase 1 a random
        // value from 25 + 10d to 60 + 10d, giving a pulsing orbit; in other phases the resting 15
        // + 10d.
        if (this.radius != this.targetRadius) {
            if (this.radius > this.targetRadius) {
                --this.radius;
            } else {
                ++this.radius;
            }
        } else if (this.phase == 1) {
            this.targetRadius = App.random(15 + 10 * this.difficulty + 10, 60 + 10 * this.difficulty);
        } else {
            this.targetRadius = 15 + 10 * this.difficulty;
        }
        this.radius += App.sign(this.targetRadius - this.radius);
        Actor actor = this.sprites.actors[this.spriteIndex];
        for (int i = this.orbitAngles.length - 1; i >= 0; --i) {
            Actor actor2 = this.sprites.actors[i];
            // Each orbit sprite advances 5 degrees per call and wraps at 360.
            this.orbitAngles[i] = (short)((this.orbitAngles[i] + 5) % 360);
            // Cosine is read as sinTable shifted by 90 degrees, so the table needs entries up to
            // index 449.
            int offsetX = this.radius * App.sinTable[this.orbitAngles[i] + 90] >> 8;
            int offsetY = this.radius * App.sinTable[this.orbitAngles[i]] >> 8;
            // offsetY*3/2/radius lies in -1..1, so one of three frames around orbitFrame is chosen;
            // radius is never 0 because every target radius is at least 15.
            actor2.frame = (short)(this.orbitFrame + offsetY * 3 / 2 / this.radius);
            actor2.xPos = actor.xPos + (offsetX << 8);
            // The vertical offset is squashed to two thirds, so the path is an ellipse rather than
            // a circle.
            actor2.yPos = actor.yPos - ((offsetY << 1) / 3 << 8);
        }
    }

    /**
     * An x of -1 requests a random point 20 pixels inside the map bounds, and y is then replaced
     * too. The minion counts toward activeCount only when the point lies on the map and the group
     * accepted the spawn. Kinds 2 and 3 spawn kind 20; the others spawn kind 21.
     */
    private void spawnAt(int x, int y) {
        if (x == -1) {
            x = App.random(App.game.map.minX + 20, App.game.map.maxX - 20);
            y = App.random(App.game.map.minY + 20, App.game.map.maxY - 20);
        }
        if (App.game.map.containsPoint(x, y) && this.minions.spawn(GameScene.loader, -1, this.kind != 2 && this.kind != 3 ? 21 : 20, x, y, 16, 12, 2) != -1) {
            ++this.activeCount;
        }
    }

    /**
     * Enters a phase. It sets the hold time in idleTimer and restarts the main animation only when
     * the phase actually changes. It updates the second sprite for kinds 1, 3 and 4, then stores
     * the phase and clears subPhase.
     */
    private void setState(int state) {
        switch (state) {
            case 2: {
                // The hold is 2 to 4 plus level/4 units of 20 ticks, e.g. 80 to 120 ticks at level
                // 10.
                this.idleTimer = (App.random(2, 4) + (this.level >> 2)) * 20;
                if (this.phase != state) {
                    this.sprites.setAnimation(this.spriteIndex, this.animations, 32 - this.difficulty, 16, 20, 3);
                }
                switch (this.kind) {
                    case 1: {
                        this.sprites.actors[this.secondIndex].state = 2;
                        this.sprites.actors[this.secondIndex].frame = (short)this.frames.indexOf(122 - this.difficulty);
                        break;
                    }
                    case 4: {
                        this.sprites.actors[this.secondIndex].state = 2;
                        break;
                    }
                    case 3: {
                        // Kind 3's second sprite is re-animated only on a real phase change, or
                        // after subPhase 3 left it showing a special frame.
                        if (this.phase == state && this.subPhase != 3) break;
                        this.sprites.setAnimation(this.secondIndex, this.animations, 102 - this.difficulty, 16, 20, 3);
                    }
                }
                break;
            }
            case 1: {
                // The label shows on every entry into state 1, including repeats.
                App.game.addLabel(0, 0, App.texts[3], 15, 2);
                this.idleTimer = (App.random(2, 4) + (this.level >> 2)) * 20;
                if (this.phase != state) {
                    this.sprites.setAnimation(this.spriteIndex, this.animations, 22 - this.difficulty, 16, 20, 3);
                }
                switch (this.kind) {
                    case 1: {
                        this.sprites.actors[this.secondIndex].state = 2;
                        this.sprites.actors[this.secondIndex].frame = (short)this.frames.indexOf(112 - this.difficulty);
                        break;
                    }
                    case 4: {
                        this.sprites.actors[this.secondIndex].state = 1;
                        break;
                    }
                    case 3: {
                        if (this.phase != state || this.subPhase == 3) {
                            this.sprites.setAnimation(this.secondIndex, this.animations, 102 - this.difficulty, 16, 20, 3);
                        }
                        // Kind 3 overrides the hold with 1 to 1 + level/2 units of 20 ticks, e.g.
                        // 20 to 120 ticks at level 10.
                        this.idleTimer = App.random(1, 1 + (this.level >> 1)) * 20;
                    }
                }
                break;
            }
            case 0: {
                // The phase 0 hold shortens with level: level 5 gives 10 to 20 units of 20, so 200
                // to 400 ticks.
                this.idleTimer = App.random(15 - this.level, 30 - (this.level << 1)) * 20;
                if (this.phase != state) {
                    this.sprites.setAnimation(this.spriteIndex, this.animations, 12 - this.difficulty, 16, 20, 3);
                }
                switch (this.kind) {
                    case 1: {
                        this.sprites.actors[this.secondIndex].state = 1;
                        break;
                    }
                    case 4: {
                        this.sprites.actors[this.secondIndex].state = 2;
                        break;
                    }
                    case 3: {
                        if (this.phase == state && this.subPhase != 3) break;
                        this.sprites.setAnimation(this.secondIndex, this.animations, 102 - this.difficulty, 16, 20, 3);
                    }
                }
            }
        }
        this.phase = (byte)state;
        this.subPhase = 0;
    }

    /**
     * Runs one tick. In order it handles the main animation, retargeting, easing and wall bounces,
     * phase changes, facing and the minion roll, kind 3's jump, the kind-specific attack, and the
     * group scan. Several steps share the waitTimer, subPhase and facing values set earlier in the
     * same tick.
     */
    public final void update() {
        Actor[] spriteActors;
        Actor actor = (spriteActors = this.sprites.actors)[this.spriteIndex];
        // Whenever the main sprite's state is not 2, the current phase's animation is reapplied:
        // base 12, 22 or 32 minus difficulty.
        if (actor.state != 2) {
            int baseFrame = 0;
            switch (this.phase) {
                case 0: {
                    baseFrame = 12;
                    break;
                }
                case 1: {
                    baseFrame = 22;
                    break;
                }
                case 2: {
                    baseFrame = 32;
                }
            }
            this.sprites.setAnimation(this.spriteIndex, this.animations, baseFrame - this.difficulty, 16, 20, 3);
        }
        if (this.waitTimer > 0) {
            --this.waitTimer;
        }
        // When the wait expires the enemy retargets, unless kind 3 is airborne, in which case it
        // is held still. Each expiry also cools alertness by 5.
        if (this.waitTimer == 0) {
            if (this.lift == 0) {
                this.moveToRandomTarget();
            } else {
                this.targetVy = 0;
                this.targetVx = 0;
                this.sprites.setVelocity(this.spriteIndex, 0, 0);
            }
            if (this.alertness > 0) {
                this.alertness -= 5;
            }
        }
        // Velocity closes a quarter of the gap each tick: from 0 toward 512 it goes 128, then 224,
        // then 296.
        actor.velocityX += this.targetVx - actor.velocityX >> 2;
        actor.velocityY += this.targetVy - actor.velocityY >> 2;
        int x = actor.xPos >> 8;
        int y = actor.yPos >> 8;
        int stepX = actor.velocityX >> 8;
        int stepY = actor.velocityY >> 8;
        Geometry.computeBounds(this.sprites.frameOf(this.spriteIndex).cells[0], 0, x, y, actor.direction, bounds);
        // Probes one step ahead on each axis separately, so a wall bounce reverses only the
        // blocked component. Kind 3 skips this check.
        if (this.kind != 3) {
            if (App.game.map.findEdgeHit(bounds[0] + stepX, bounds[1], bounds[2] + stepX, bounds[3], 2) != -1) {
                this.targetVx = -this.targetVx;
                actor.velocityX = -actor.velocityX;
                this.waitTimer = 5;
                if (this.alertness < 100) {
                    this.alertness += 10;
                }
            }
            if (App.game.map.findEdgeHit(bounds[0], bounds[1] + stepY, bounds[2], bounds[3] + stepY, 2) != -1) {
                this.targetVy = -this.targetVy;
                actor.velocityY = -actor.velocityY;
                this.waitTimer = 5;
                if (this.alertness < 100) {
                    this.alertness += 10;
                }
            }
        }
        if (this.idleTimer > 0) {
            --this.idleTimer;
        }
        // Phases change only when the hold time has run out, the sprite is on the ground with no
        // jump about to start and recoil is over. From 0 it goes to 1 with attackChance percent,
        // else 2; from 1 or 2 it returns to 0.
        if (this.idleTimer == 0 && this.lift == 0 && this.dropSpeed == 0 && this.recoilTimer == 0) {
            this.waitTimer = 0;
            if (this.phase == 0) {
                if (App.random(100) < this.attackChance) {
                    this.setState(1);
                } else {
                    this.setState(2);
                }
            } else {
                this.setState(0);
            }
        }
        int facing = 0;
        boolean facingRight = false;
        if (x < App.game.player.getX()) {
            facing = 1;
            facingRight = true;
        }
        boolean spawnMinion = false;
        // spawnMinion is decided once here and consumed by the kind-specific branch below.
        if (this.activeCount < this.maxCount && this.phase == 0 && App.random(this.attackInterval) == 0) {
            spawnMinion = true;
        }
        actor.direction = (byte)facing;
        // Keeps the high nibble of flags and stores the facing in the low bits.
        actor.flags = (byte)(actor.flags & 0xF0 | facing);
        if (this.secondIndex != -1) {
            if (this.kind == 3) {
                // lift follows dropSpeed, which falls by one each airborne tick. Starting at 10,
                // lift rises by 10, 9, down to 1, reaching a peak of 55, then falls back.
                this.lift += this.dropSpeed;
                if (this.lift <= 0) {
                    // Only a landing from a fall triggers the impact. Lift at or below zero with
                    // dropSpeed zero or more just pins the sprite to the ground.
                    if (this.dropSpeed < 0) {
                        if (App.vibrationEnabled) {
                            GameCore.device.vibrate(400);
                        }
                        this.targetVy = 0;
                        this.targetVx = 0;
                        this.sprites.setVelocity(this.spriteIndex, 0, 0);
                        this.sprites.showFrame(this.secondIndex, 145 - 20 * this.difficulty, facing, 20);
                        this.recoilTimer = 10;
                        this.waitTimer = this.recoilTimer;
                        // The impact area comes from cell 1 of the second sprite's frame, placed
                        // at the main sprite's position.
                        Geometry.computeBounds(this.sprites.frameOf(this.secondIndex).cells[1], 0, x, y, spriteActors[this.secondIndex].direction, bounds);
                        short playerX = App.game.player.getX();
                        short playerY = App.game.player.getY();
                        // landing hits the player when inside the impact bounds
                        if (playerX >= bounds[0] && playerY >= bounds[1] && playerX <= bounds[2] && playerY <= bounds[3]) {
                            App.game.player.die();
                            this.idleTimer = 0;
                        }
                    }
                    this.dropSpeed = 0;
                    this.lift = 0;
                } else {
                    --this.dropSpeed;
                }
            }
            // The second sprite follows the main one, raised by lift.
            this.sprites.setPosition(this.secondIndex, x, y - this.lift);
            spriteActors[this.secondIndex].direction = (byte)facing;
        }
        switch (this.kind) {
            case 1: {
                this.updateOrbit();
                if (spawnMinion) {
                    this.spawnAt(-1, -1);
                }
                // In phase 2, kind 1 spawns the loader's effect 41 every fourth frame, 10 plus 10
                // per difficulty step pixels above the sprite.
                if (this.phase == 2 && (GameScene.frameCount & 3) == 0) {
                    this.sprites.spawn(GameScene.loader, -1, 41, actor.xPos >> 8, (actor.yPos >> 8) - (10 + this.difficulty * 10), 0, 0, 1);
                }
                break;
            }
            case 4: 
            case 5: {
                if (spawnMinion) {
                    this.spawnAt(-1, -1);
                }
                if (this.phase != 2) break;
                // Step 0 arms subPhase 3 and step 2 fires then disarms, so at most one shot is
                // fired per pass.
                switch (actor.step) {
                    case 2: {
                        if (this.subPhase != 3) break;
                        int projectileKind;
                        int animation;
                        int offsetX;
                        int offsetY;
                        // Kind 4 fires animation 200 as projectile kind 25; kind 5 fires its
                        // difficulty animation as kind 24. The offset puts the muzzle on the side
                        // facing the player, farther out at higher difficulty.
                        if (this.kind == 4) {
                            offsetX = -14 - 11 * this.difficulty;
                            offsetY = 4 + 2 * this.difficulty;
                            animation = 200;
                            projectileKind = 25;
                        } else {
                            offsetX = -10 - 10 * this.difficulty;
                            offsetY = 3 + 3 * this.difficulty;
                            animation = 102 - this.difficulty;
                            projectileKind = 24;
                        }
                        if (facingRight) {
                            offsetX = -offsetX;
                        }
                        short shot;
                        if ((shot = this.sprites.spawn(this.animations, -1, animation, x + offsetX, y + offsetY, actor.direction, projectileKind, 1)) != -1) {
                            // Shots get a horizontal speed of 5 toward the facing side and a
                            // random vertical drift of -2 to 2, both shifted into 8.8.
                            this.sprites.setVelocity(shot, (facingRight ? 5 : -5) << 8, App.random(-2, 2) << 8);
                        }
                        this.subPhase = 0;
                        break;
                    }
                    case 0: {
                        this.subPhase = 3;
                    }
                }
                break;
            }
            case 3: {
                if (spawnMinion) {
                    // Kind 3 drops a minion by stopping both sprites, showing a spawn frame and
                    // pausing 20 ticks. The minion appears at an offset mirrored by facing.
                    this.subPhase = 3;
                    this.targetVy = 0;
                    this.targetVx = 0;
                    this.sprites.setVelocity(this.spriteIndex, 0, 0);
                    this.sprites.setVelocity(this.secondIndex, 0, 0);
                    this.sprites.showFrame(this.secondIndex, 146 - 20 * this.difficulty, facing, 20);
                    this.waitTimer = 20;
                    int offsetX = 7 + 7 * this.difficulty;
                    int offsetY = -(8 + 8 * this.difficulty);
                    if (facingRight) {
                        offsetX = -offsetX;
                    }
                    this.spawnAt(x + offsetX, y + offsetY);
                    break;
                }
                // Kind 3 jumps only in phase 1, and only while on the ground.
                if (this.phase != 1 || this.lift != 0) break;
                if (this.recoilTimer == 0) {
                    // After recoil runs out, it shows the jump frame, picks a target and launches.
                    // dropSpeed is half the travel ticks, or 10 for short hops, so waitTimer 30
                    // gives 15.
                    this.sprites.showFrame(this.secondIndex, 147 - 20 * this.difficulty, facing, 20);
                    this.moveToRandomTarget();
                    this.dropSpeed = (short)(this.waitTimer > 21 ? this.waitTimer >> 1 : 10);
                    break;
                }
                --this.recoilTimer;
                break;
            }
            case 2: {
                // Second step of the minion drop: the minion appears once step reaches 3 after
                // subPhase 2 was set.
                if (this.subPhase == 2 && actor.step == 3) {
                    this.subPhase = 0;
                    int offsetX = 10 + 12 * this.difficulty;
                    int offsetY = -(8 + 10 * this.difficulty);
                    if ((facing & 1) == 0) {
                        offsetX = -offsetX;
                    }
                    this.spawnAt(x + offsetX, y + offsetY);
                }
                // Starting a drop freezes the enemy for 25 ticks and replays animation 22 at 4
                // ticks per step; the minion appears later, when that animation reaches step 3.
                if (spawnMinion && this.subPhase == 0) {
                    this.subPhase = 2;
                    this.targetVy = 0;
                    this.targetVx = 0;
                    actor.velocityY = 0;
                    actor.velocityX = 0;
                    this.waitTimer = 25;
                    this.sprites.setAnimation(this.spriteIndex, this.animations, 22 - this.difficulty, 16, 20, 4);
                }
                // In phase 2, step 0 arms a shot. A later tick at another step with subPhase 3
                // fires a kind-22 shot from group 2, aimed at a random point within 10 pixels of
                // the player at speed 3.
                if (this.phase != 2) break;
                if (actor.step == 0) {
                    this.subPhase = 3;
                    break;
                }
                if (this.subPhase != 3) break;
                int offsetX = 10 + 12 * this.difficulty;
                int offsetY = -(8 + 10 * this.difficulty);
                if ((facing & 1) == 0) {
                    offsetX = -offsetX;
                }
                int shot;
                if ((shot = this.minions.spawn(GameScene.resources, -1, 200, x + offsetX, y + offsetY, 0, 22)) != -1) {
                    short playerX = App.game.player.getX();
                    short playerY = App.game.player.getY();
                    this.minions.moveTo(shot, App.random(playerX - 10, playerX + 10), App.random(playerY - 10, playerY + 10), 3);
                }
                this.subPhase = 0;
                break;
            }
        }
        // Both groups are scanned: finished actors are launched here, and all others are moving
        // minions and shots.
        for (int i = 2; i <= 3; ++i) {
            SpriteList spriteList = GameScene.unitGroups[i];
            for (int j = spriteList.count - 1; j >= 0; --j) {
                Actor actor2;
                if ((actor2 = spriteList.actors[j]).state != 1) {
                    switch (actor2.kind) {
                        case 21: {
                            // Minions bounce off the map edge horizontally by reversing x velocity
                            // and flipping direction and the low flag bit; kind 5's minions skip
                            // this. Vertically, a kind 5 minion that would leave the map is
                            // stopped, switched to the loader's animation 22 and uncounted, while
                            // others reverse their y velocity.
                            if (this.kind != 5 && !App.game.map.containsPoint(actor2.xPos + actor2.velocityX >> 8, actor2.yPos >> 8)) {
                                actor2.velocityX = -actor2.velocityX;
                                actor2.direction = (byte)(actor2.direction ^ 1);
                                actor2.flags = (byte)(actor2.flags ^ 1);
                            }
                            if (App.game.map.containsPoint(actor2.xPos >> 8, actor2.yPos + actor2.velocityY >> 8)) break;
                            if (this.kind == 5) {
                                spriteList.setVelocity(j, 0, 0);
                                spriteList.setAnimation(j, GameScene.loader, 22, 0, 27, 2);
                                --this.activeCount;
                                break;
                            }
                            actor2.velocityY = -actor2.velocityY;
                            break;
                        }
                        case 22: 
                        case 24: 
                        case 25: {
                            // Shots of kinds 22, 24 and 25 that leave the map are stopped and
                            // switched to their ending animation.
                            if (App.game.map.containsPoint(actor2.xPos >> 8, actor2.yPos >> 8)) break;
                            spriteList.setVelocity(j, 0, 0);
                            switch (actor2.kind) {
                                case 22: {
                                    spriteList.setAnimation(j, GameScene.loader, 40, 0, 23, 2);
                                    break;
                                }
                                case 24: {
                                    spriteList.setAnimation(j, GameScene.loader, 20, 0, 0, 2);
                                    break;
                                }
                                case 25: {
                                    spriteList.setAnimation(j, this.animations, 201, 0, 26, 2);
                                }
                            }
                        }
                    }
                    continue;
                }
                switch (actor2.kind) {
                    // Kind 12 actors become moving minions. Kinds 1, 3 and 4 aim at the player,
                    // kind 2 flies along the facing with a vertical pull toward the player, and
                    // kind 5 drops straight down.
                    case 12: {
                        int shotSpeed;
                        int shotTicks;
                        shotSpeed = 1;
                        shotTicks = 1;
                        switch (this.kind) {
                            case 1: 
                            case 3: 
                            case 4: 
                            case 5: {
                                // Speed is 1 to 2 plus level/5, e.g. 3 to 4 at level 10, animated
                                // at 3 ticks per step.
                                shotSpeed = App.random(1, 2) + this.level / 5;
                                shotTicks = 3;
                                break;
                            }
                            case 2: {
                                // At most 3 + 2 = 5 at level 10, so shotTicks stays at least 1.
                                shotSpeed = App.random(2, 3) + (this.level >> 2);
                                shotTicks = 6 - shotSpeed;
                            }
                        }
                        short playerX = App.game.player.getX();
                        short playerY = App.game.player.getY();
                        int distanceX = playerX - (actor2.xPos >> 8);
                        int distanceY = playerY - (actor2.yPos >> 8);
                        switch (this.kind) {
                            case 1: 
                            case 3: 
                            case 4: {
                                spriteList.moveTo(j, playerX, playerY, shotSpeed);
                                // Kind 3 reverses the x part, so its minions head away from the
                                // player horizontally.
                                if (this.kind == 3) {
                                    actor2.velocityX = -actor2.velocityX;
                                }
                                // Each axis below 160 in 8.8, about 0.6 pixel, is raised to 160
                                // pointing toward the player.
                                if (Math.abs(actor2.velocityX) < 160) {
                                    actor2.velocityX = 160 * App.sign(distanceX);
                                }
                                if (Math.abs(actor2.velocityY) < 160) {
                                    actor2.velocityY = 160 * App.sign(distanceY);
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                actor2.velocityX = shotSpeed << 8;
                                if ((this.sprites.actors[this.spriteIndex].direction & 1) == 0) {
                                    actor2.velocityX = -actor2.velocityX;
                                }
                                // Vertical speed is 180 to 230 per unit of shotSpeed toward the
                                // player's side, e.g. 540 to 690 at shotSpeed 3.
                                actor2.velocityY = App.random(180, 230) * shotSpeed * App.sign(distanceY);
                                break;
                            }
                            case 5: {
                                spriteList.setVelocity(j, 0, shotSpeed << 8);
                            }
                        }
                        // Flag 1 marks rightward motion; the animation is 300 at difficulty 2 and
                        // 301 otherwise.
                        spriteList.setAnimation(j, this.animations, this.difficulty == 2 ? 300 : 301, App.sign(actor2.velocityX) == 1 ? 1 : 0, 21, shotTicks);
                        break;
                    }
                    case 13: {
                        // Kind 13 actors switch to the loader's animation 50, and the game's
                        // target is refreshed.
                        spriteList.setAnimation(j, GameScene.loader, 50, actor2.flags, 41, 2);
                        // Each kind-13 actor found overwrites roamerIndex with its index within
                        // its own group.
                        App.game.roamerIndex = j;
                        App.game.updateTarget(true);
                    }
                }
            }
        }
    }
}
