/*
 * Runs one game session as a state machine. update() steps through level loading
 * (STATE_NEXT_LEVEL), outline setup (STATE_INIT), an unnamed state 2 that waits for a key, play,
 * the completion sequence, game over and the credits, and paint() draws whatever the current state
 * needs. Level graphics are painted once into the offscreen levelImage by drawWorld() and only
 * blitted at the camera offset each frame, so changing the map or the alternate flag needs
 * loadLevelAssets() and drawWorld() again. The static unitGroups, resources and loader are shared:
 * pickups and blockers live in group 0, the roaming unit in group 2 and the enemy's units in group
 * 3. load() must run before enter(), and enter() before update() or paint(); gotoState() parks the
 * scene in STATE_RESUME for one update while App.loading makes paint() show only the loading
 * screen.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state field takes the values below plus 2, which has no constant: STATE_INIT sets 2, and 2
 * waits for any key before music and play start.
 */
public final class GameScene extends Screen
{
    /**
     * Rebuilds the outline, picks the target percent, spawns blockers and labels, then moves to
     * state 2 and sets active.
     */
    static final byte   STATE_INIT          = 1;
    /**
     * Main play state; STATE_OVER falls through into its code, so game over keeps the world
     * moving.
     */
    static final byte   STATE_PLAY          = 3;
    static final byte   STATE_COMPLETE      = 4;
    /**
     * Entered once lives reach zero during play; keys 0x7010 lead back to the menu.
     */
    static final byte   STATE_OVER          = 5;

    /**
     * Loads the enemy sheets, the level background and the blocker list, then hands over to
     * STATE_INIT on the same update.
     */
    static final byte   STATE_NEXT_LEVEL    = 6;
    /**
     * Credits sequence driven by endPhase 0 to 4.
     */
    static final byte   STATE_ENDING        = 7;
    
    /**
     * Resets state to STATE_PLAY and switches GameCore to the menu screen.
     */
    static final byte   STATE_TO_MENU       = 8;
    /**
     * One-update holding state set by gotoState(); the next update copies returnState into state.
     */
    static final byte   STATE_RESUME        = 100;

    /**
     * Set when key 0x4000 pauses play; enter() then restores the running level instead of starting
     * a new game, and exit() keeps units and labels.
     */
    public boolean      suspended           = false;
    
    /**
     * Counts completed update() calls; the early returns for pending music and pausing skip the
     * increment. Its low bits time blinking text and the removal of units on even frames.
     */
    public static int   frameCount;
    
    /* STATE */
    private byte        state;
    /**
     * Target state applied by the STATE_RESUME step.
     */
    private byte        returnState;

    /**
     * paint() draws nothing while false; a new game clears it in enter() and STATE_INIT sets it.
     */
    private boolean     active;
    /**
     * When true, the next paint() clears the whole canvas before drawing; set by enter(),
     * visibilityChanged() and the first ending phase, cleared at the end of paint().
     */
    private boolean     dirty;

    /* VIEWPORT */
    private int         offsetX;
    /**
     * offsetX and offsetY centre the view on the canvas; paint() translates by them first, so all
     * later drawing uses view coordinates.
     */
    private int         offsetY;
    /**
     * Width of the view, at most 182; levelImage is 6 narrower to leave a 3-pixel border on each
     * side.
     */
    public int          viewWidth;
    /**
     * Height of the view, at most 306.
     */
    private int         viewHeight;

    /* GAME DATA */
    public byte         level;
    /**
     * Sub-level within the level, starting at 1; it advances after each completion until it
     * exceeds background.frames.length.
     */
    public byte         subLevel;
    
    /**
     * Score at which addScore() grants command 4; starts at 5000 for a new game and rises by 5000
     * each time it is crossed.
     */
    private int         bonusThreshold;
    /**
     * Session score; copied to App.score when the scene exits without suspending.
     */
    private int         score;
    /**
     * Time bonus gathered during the completion sequence and shown in its phases 2 and 3.
     */
    private int         bonusAccum;

    /**
     * Area of the initial outline, set in STATE_INIT together with area.
     */
    public int          fullArea;
    public int          area;

    /**
     * Compared with targetPercent on every play frame; STATE_INIT resets it to 0.
     */
    public int          percent;
    /**
     * Percent needed to finish the sub-level: 70 for 1-1, 80 for the rest of levels 1 and 2, else
     * 70 + 5 × level, e.g. level 3 needs 85 and level 5 needs 95.
     */
    private int         targetPercent;

    /* MAP */
    public ShortPolyline map;

    /* RESOURCES */
    public static Geometry      resources;
    /**
     * Animation set loaded from "/g.a"; units are switched to its animation 20 when removed.
     */
    public static MapLoader     loader;

    /**
     * Group 0 holds pickups, group 2 the roamer at roamerIndex, group 3 the units indexed by
     * enemy.
     */
    public static SpriteList[]         unitGroups;
    /**
     * Slot in group 0 of the current pickup, or -1; spawnPickup() passes it to spawn() as the slot
     * to reuse.
     */
    private int                        pendingIndex;
    /**
     * Type of the current pickup: 54, or 50 to 53, which resolveChoice() turns into commands 1 to
     * 4; 0 when none.
     */
    private short                      pendingType;
    /**
     * Each play frame with no pickup pending spawns one with a chance of 1 in pickupChance.
     */
    private int                        pickupChance;
    /**
     * Frames left before the current pickup expires; 0 means no pickup is pending, which is what
     * allows a new one to be rolled.
     */
    private int                        pickupTimer;

    /**
     * First HUD frame: hudBase to hudBase + 3 are the four corners, + 4 the side bar ornament and
     * + 5 the top bar ornament.
     */
    private int         hudBase;
    /**
     * Frame of digit 0; drawCounter() adds the digit value to it, so digits 0 to 9 must be
     * consecutive frames.
     */
    private short       digitBase;
    /**
     * 32-pixel tile repeated over the view on the game over screen.
     */
    private short       gameOverTile;

    /* BACKGROUND */
    private boolean     alternate;
    /**
     * Level background frames; the number of frames also sets how many sub-levels the level has.
     */
    private Geometry    background;
    /**
     * Image pattern used when filling map regions; stays null when loading fails, and the region
     * is then filled with a flat colour.
     */
    private Image       overlay;
    /**
     * Offscreen picture of the level, viewWidth - 6 wide and 300 tall; world coordinates for the
     * map, units and labels are pixels of this image.
     */
    public  Image       levelImage;

    /**
     * Graphics of levelImage; drawWorld() paints through it, so it must exist before any
     * drawWorld() call.
     */
    private Graphics    buffer;
    /**
     * cameraX and cameraY are where levelImage's top-left lands in the view; they ease toward
     * targetX and targetY and stay between minX/minY and 3.
     */
    private short       cameraX;
    private short       cameraY;
    /**
     * Camera position that keeps the player centred, clamped to the scroll range.
     */
    private short       targetX;
    private short       targetY;
    /**
     * Lowest camera offsets, set when levelImage is created.
     */
    private short       minX;
    private short       minY;
    /**
     * Blocker positions read from "/b" + level, stored as x, y pairs.
     */
    private short[]     blockerSpawns;

    /* ENTITIES */
    public Cursor       player;
    /**
     * Enemy logic for the level; its units live in group 3.
     */
    public Enemy        enemy;

    /* HUD INFO */
    private byte        timeBar;
    /**
     * Fill frame of the time bar, clipped in paint() to the share of time left.
     */
    private byte        timeBarFill;
    /**
     * First of three panel icon frames: two for the lives display, one for the progress display.
     */
    private byte        panelIconBase;
    /**
     * Three-pixel horizontal border strip built in enter() and drawn at the top and bottom of the
     * view.
     */
    private Image       topBar;
    private Image       sideBar;

    /**
     * Current y of the top HUD bar; it slides between 5 and -25 to get out of the player's way.
     */
    private short       barY;
    /**
     * Current y of the bottom panel; it slides between viewHeight - 25 and viewHeight.
     */
    private short       panelY;
    /**
     * barTargetY and panelTargetY are recomputed each paint() from where the player is on screen.
     */
    private short       barTargetY;
    private short       panelTargetY;
    /**
     * Starting time in ticks: 300 - 30 × (level - 1), e.g. level 3 gets 240.
     */
    private short       timeLimit;
    /**
     * When timeLeft reaches this value a warning label is shown.
     */
    private short       warnThreshold;
    /**
     * Frames until timeLeft drops by one; reloaded to 20.
     */
    private short       countdown;
    /**
     * Time left in ticks; starts at timeLimit and drives the time bar and the completion bonus.
     */
    private short       timeLeft;

    /**
     * Frame for command 1; commands 2 to 4 use the following frames.
     */
    private short       heartBase;

    /**
     * Lives text drawn in the bottom panel.
     */
    public String livesText = "x3";
    /**
     * Progress text drawn in the bottom panel; reset to "0%" in STATE_INIT.
     */
    public String progressText = "0%";

    /**
     * Four shorts per label slot: x, y, remaining frames and a fourth entry left unused, so slot s
     * starts at s × 4; 40 covers the ten slots.
     */
    private short[]     labelPositions;
    /**
     * Ten label slots; null marks a free slot.
     */
    private String[]    labels;

    /**
     * Slot in group 2 of the roaming unit, or -1 while none is tracked; while it is -1 the
     * cooldown counts instead.
     */
    public int         roamerIndex;
    /**
     * Outline segment the roamer is walking; its target is the segment's end point.
     */
    private int        waypointIndex;
    /**
     * Pixels per frame the roamer moves on each axis.
     */
    private byte       moveSpeed;
    /**
     * waypointX and waypointY are the end point of segment waypointIndex, refreshed by
     * updateTarget().
     */
    private short      waypointX;
    private short      waypointY;
    
    /**
     * Frames until the roamer respawns after removal: 20 at level start, 200 after setOnBonus().
     */
    private short      cooldown;

    /* COMPLETION PHASE */
    private byte phase;

    /* PHASE DATA */
    private short      revealRadius;

    /* ENDING */
    private byte endPhase;
    /**
     * Top y of the credits text, moving up one pixel per frame in ending phase 2.
     */
    private short      creditsY;
    /**
     * Y of the end image; it eases down in phase 2 and back to viewHeight in phase 3.
     */
    private short      creditsScroll;
    /**
     * Frames to wait in ending phase 1 before the credits scroll.
     */
    private short      creditsTimer;
    
    /**
     * Initializes the scene resources and entities. */
    public GameScene()
    {
        // The roamer moves one pixel per frame on each axis.
        this.moveSpeed = 1;
        
        // These are static, so building another GameScene replaces the groups and resources every
        // other user of GameScene sees.
        GameScene.resources     = new Geometry();
        // Group capacities are 2, 12, 10 and 10 units.
        GameScene.unitGroups    = new SpriteList[4];
        GameScene.unitGroups[1]  = new SpriteList(2);
        GameScene.unitGroups[0]  = new SpriteList(12);
        GameScene.unitGroups[2]  = new SpriteList(10);
        GameScene.unitGroups[3]  = new SpriteList(10);

        // Four shorts per label across ten label slots.
        this.labelPositions = new short[40];
        this.labels = new String[10];

        this.map        = new ShortPolyline();
        this.background = new Geometry();
        this.player     = new Cursor();
        this.enemy     = new Enemy();
    }
    
    /**
     * Loads the shared sprite sheet and animations, then looks up the frame indices that enter()
     * and paint() rely on. Any exception is swallowed, leaving the index fields at whatever they
     * held, and super.load() runs either way.
     */
    public final void load()
    {
        try
        {
            System.gc();
            
            GameScene.resources.load("/g.s");
            GameScene.loader = new MapLoader().load("/g.a", GameScene.resources);

            // indexOf maps a frame id from the sheet to its position; the ids here must exist in
            // "/g.s".
            this.timeBar            = (byte) GameScene.resources.indexOf(100);
            this.timeBarFill        = (byte) GameScene.resources.indexOf(101);
            this.panelIconBase      = (byte) GameScene.resources.indexOf(109);

            this.hudBase            = GameScene.resources.indexOf(102);

            this.heartBase          = (short) GameScene.resources.indexOf(150);
            this.gameOverTile       = (short) GameScene.resources.indexOf(20);
            this.digitBase          = (short) GameScene.resources.indexOf(120);
        }
        catch ( final Exception e ) { }

        super.load();
    }

    /**
     * Frees the shared sheet before the base class unloads; load() must run again before the scene
     * is used.
     */
    public final void unload()
    {
        GameScene.resources.release();
        super.unload();
    }
    
    /**
     * Prepares the scene to be shown: sizes the view, builds the border strips and either starts a
     * new game or restores a suspended one. Always returns true.
     */
    public final boolean enter()
    {
        System.gc();

        // frameCount and App.score start from zero on both a new game and a resume.
        GameScene.frameCount = 0;
        App.score = 0;

        // The view is capped at 182 by 306 and offset by half the leftover; e.g. a screen of
        // 240 by 320 gives offsets 29 and 7.
        this.viewWidth  = Math.min(
            182, 
            javax.microedition.lcdui.Canvas.getWidth()
        );
        this.viewHeight = Math.min(
            306, 
            javax.microedition.lcdui.Canvas.getHeight()
        );

        this.offsetX = ( javax.microedition.lcdui.Canvas.getWidth()  - this.viewWidth ) >> 1;
        this.offsetY = ( javax.microedition.lcdui.Canvas.getHeight() - this.viewHeight ) >> 1;

        // load hud
        final int hud = GameScene.resources.indexOf(102);
        
        // The strip is three 1-pixel rows in three colours with ornament frame hud + 5 at its
        // centre; exit() drops it, so it is rebuilt on every enter().
        this.topBar = Image.createImage(
            this.viewWidth - 6, 3
        );
        Graphics g = this.topBar.getGraphics();
        g.setColor(5812991);
        g.fillRect(0, 0, (this.viewWidth - 6), 1);
        g.setColor(30169);
        g.fillRect(0, 1, (this.viewWidth - 6), 1);
        g.setColor(17534);
        g.fillRect(0, 2, (this.viewWidth - 6), 1);
        GameScene.resources.draw(
            g, hud + 5, this.topBar.getWidth() >> 1, 0, 0
        );
        
        // Same three colours as the top strip, turned into columns, with ornament frame hud + 4 at
        // its vertical centre.
        this.sideBar = Image.createImage(
            3, this.viewHeight - 6
        );
        g = this.sideBar.getGraphics();
        g.setColor(5812991);
        g.fillRect(0, 0, 1, (this.viewHeight - 6));
        g.setColor(30169);
        g.fillRect(1, 0, 1, (this.viewHeight - 6));
        g.setColor(17534);
        g.fillRect(2, 0, 1, (this.viewHeight - 6));
        GameScene.resources.draw(
            g, hud + 4, 0, this.sideBar.getHeight() >> 1, 0
        );

        // Keys held while the screen changed are discarded so they do not act on the first frame.
        GameCore.core.keys = 0;

        // INIT SCORE
        if ( !suspended )
        {
            // A new game starts with every group and label cleared.
            for ( int i = GameScene.unitGroups.length - 1; i >= 0; -- i )
            {
                GameScene.unitGroups[i].clear();
            }
            this.clearLabels();

            // Seeded from the clock so pickup rolls differ between games.
            App.random.setSeed( System.currentTimeMillis() );

            this.alternate = false;
            this.player.lives = 3;

            App.game.livesText = "x3";
            this.bonusThreshold  = 5000;
            this.score = 0;

            // The first update() then loads the assets for the current level; active stays false
            // until STATE_INIT, so paint() draws nothing before that.
            this.state = STATE_NEXT_LEVEL;
            this.active = false;
        }
        // load
        else
        {
            // Resuming: music restarts through musicPending in keyPressed() only if the scene was
            // in play.
            App.stopMusic();
            if ( this.state == GameScene.STATE_PLAY )
            {
                GameCore.core.musicPending = true;
            }

            // Passes the cursor its own current fleeing flag, so whatever the setter applies for
            // that flag is applied again after the resume.
            this.player.setFleeing(
                this.player.fleeing
            );

            // exit() released the background and dropped levelImage and buffer, so both are loaded
            // again and a fresh levelImage is created before the map is redrawn into it.
            this.loadLevelAssets(true, true);
            this.drawWorld(true, false);
            // The loading screen is dropped because the level picture is ready.
            App.loading = false;
        }
        
        this.suspended = false;
        // The next paint() clears the whole canvas before drawing.
        this.dirty  = true;

        this.endPhase = 0;
        return(
            true
        );
    }
    
    /**
     * Units, labels and score are kept only when suspended; otherwise the score goes to
     * App.score.
     */
    public final void exit()
    {
        // Border strips are dropped here and rebuilt by enter().
        this.sideBar = null;
        this.topBar = null;

        if ( this.suspended )
        {
            // A suspended game keeps its units, labels and score so enter() can resume it.
            App.menu.selected = 1;
        }
        else
        {
            for ( int i = GameScene.unitGroups.length - 1; i >= 0; -- i )
            {
                GameScene.unitGroups[i].clear();
            }
            this.clearLabels();

            // The session score is handed over only when the game really ends.
            App.score = this.score;
            App.menu.selected = 0;
        }
        
        // Level graphics are freed in both cases; a resume reloads them in enter().
        this.background.release();
        this.levelImage     = null;
        this.buffer         = null;
    }

    /**
     * When the flag is true, held keys are dropped and a pending music start is cancelled unless
     * the scene is in play, so only play waits for a key to restart music.
     */
    public final void visibilityChanged(boolean dirty)
    {
        if ( dirty )
        {
            GameCore.core.keys = 0;
            if ( this.state != GameScene.STATE_PLAY )
            {
                GameCore.core.musicPending = false;
            }
            this.dirty = true;
        }
    }

    /**
     * Handles a key press. While music is pending, the key either starts the level music or closes
     * an open dialog, and clears the pending flag either way, which lets update() run again.
     * During play, movement keys in mask 0x1F1F play sound 1 while the cursor is fleeing, or sound
     * 2 in control mode 2.
     */
    public final void keyPressed()
    {
        if ( GameCore.core.musicPending )
        {
            if ( !App.dialogVisible )
            {
                if ( this.state == GameScene.STATE_PLAY )
                {
                    App.playMusic(
                        "/play" + this.level + ".mid",
                        1
                    );
                }
            }
            else
            {
                // Closing a dialog consumes the key, so music stays silent until later play starts
                // it.
                App.closeDialog();
                GameCore.core.keys = 0;
            }
            GameCore.core.musicPending = false;
        }
        else if ( this.state == GameScene.STATE_PLAY
                && ( GameCore.core.keys & 0x1F1F ) != 0 )
        {

            if ( this.player.fleeing )
            {
                App.playSound(
                    1
                );
            }
            else if ( App.controlMode == 2 )
            {
                App.playSound(
                    2
                );
            }
        }

        // Key 0x4000 jumps the credits to their last step.
        if ( this.state == GameScene.STATE_ENDING
                && ( GameCore.core.keys & 0x4000 ) != 0 )
        {
            // Phase 4 ends the game and returns to the menu on the next update.
            this.endPhase = 4;
        }
    }

    /**
     * Repaints levelImage: background frames first, then, if drawTiles is set, the map region
     * filled with the overlay or a flat colour, and the outline in white. clip limits the repaint
     * to the square of side 2 × revealRadius around the player.
     */
    public final void drawWorld(boolean drawTiles, boolean clip)
    {
        // The clip is reset to the whole image first, because the completion sequence leaves a
        // small square clip on buffer.
        this.buffer.setClip(
            0, 0, this.levelImage.getWidth(),
            this.levelImage.getHeight()
        );

        if ( clip )
        {
            final short x = this.player.getX();
            final short y = this.player.getY();
            // The square is used while at least one of its edges still lies inside the view
            // bounds; once it overhangs all four, the whole image is repainted.
            if ( x - this.revealRadius >= 0
                    || x + this.revealRadius < this.viewWidth
                    || y - this.revealRadius >= 0
                    || y + this.revealRadius < this.viewHeight )
            {
                this.buffer.setClip(
                    x - this.revealRadius, y - this.revealRadius,
                    this.revealRadius << 1, this.revealRadius << 1
                );
            }
        }
        // Centres background frame 0 horizontally, e.g. an image 176 wide and a frame 160 wide
        // give left 8.
        final int left = (this.levelImage.getWidth()
                - this.background.frames[0].image.getWidth())  >> 1;

        // DRAW BACKGROUND
        if ( !this.alternate )
        {
            // Draws frames 0 through frames.length - subLevel, so later sub-levels draw fewer
            // frames; e.g. 3 frames at sub-level 2 draw frames 0 and 1.
            for ( int i = 0; i <= this.background.frames.length - this.subLevel; ++i )
            {
                this.background.draw(
                    this.buffer, i, left, 0, 0
                );
            }
        }
        else
        {
            // Alternate assets come from "/t0.s"; only their first frame is drawn.
            this.background.draw(
                this.buffer, 0, left, 0, 0
            );
        }
        if ( drawTiles )
        {

            // With no overlay loaded, the colour is set to the same backdrop colour paint() clears
            // the canvas with.
            if ( this.overlay == null )
            {
                this.buffer.setColor(
                    3485569
                );
            }
            this.map.fillRegion(
                this.buffer, 0, 0,
                this.overlay, left, 0
            );

            // Outline is drawn in white over the fill.
            this.buffer.setColor(
                0xFFFFFF
            );
            this.map.draw(
                this.buffer
            );
        }
    }

    /**
     * Adds a label to be displayed on the screen.
     */
    public final int addLabel(int x, int y, final String message, final int duration,
        final int alignment)
    {
        // Scans from the highest slot down to the first free one; i ends at -1 when all ten are
        // taken, and then nothing is stored and -1 is returned.
        int i = this.labels.length - 1;
        while ( i >= 0 )
        {
            if ( this.labels[i] == null )
            {
                break;
            }
            --i;
        }
        
        if ( i >= 0 )
        {
            final int w = App.font.stringWidth( message );
            // Alignment 0 keeps x, y as the top-left. 1 centres the text on x, y. 2 ignores x, y
            // and centres it in the view, converted to levelImage coordinates through the camera.
            // 3 places it 5 pixels right and above the point and flips it left or down near the
            // edges; e.g. x 100, y 12, width 40 and font height 10 give x 105 and y -3, which is
            // moved to 17.
            switch ( alignment )
            {
                case 1:
                    x -= ( w >> 1 );
                    y -= ( App.font.maxHeight >> 1 );
                    break;

                case 2:
                    x = -this.cameraX + ( ( this.viewWidth - w ) >> 1 );
                    y = -this.cameraY + ( ( this.viewHeight - App.font.maxHeight ) >> 1 );
                    break;

                case 3:
                    x += 5;
                    y -= ( 5 + App.font.maxHeight );
                    
                    if ( x > App.game.levelImage.getWidth() - w )
                    {
                        x -= (w + 10);
                    }
                    if ( y < 0 )
                    {
                        y += (App.font.maxHeight + 10);
                    }
                    break;
            }

            // Positions are stored as shorts in the slot's four-entry block.
            this.labelPositions[i << 2 ]    = (short) x;
            this.labelPositions[(i << 2) + 1] = (short) y;
            // Remaining display frames; updateLabels() counts it down.
            this.labelPositions[(i << 2) + 2] = (short) duration;
            this.labels[i]                  = message;
        }
        
        return i;
    }

    private void updateLabels()
    {
        // Each call moves every live label up one pixel and counts down its frames. The slot is
        // freed on the call that finds the count at 0, so duration 15 rises for 15 calls and
        // disappears on the 16th.
        int  slot = this.labels.length - 1;
        // i walks labelPositions backward in steps of 4 alongside slot.
        for ( int i = slot << 2; slot >= 0; -- slot, i -= 4 )
        {
            // UPDATE LABEL
            if ( this.labels[slot] != null )
            {
                if ( this.labelPositions[i + 2]-- == 0 )
                {
                    this.labels[slot] = null;
                }
                else
                {
                    --this.labelPositions[i + 1];
                }
            }
        }
    }

    /**
     * Clears all the labels. */
    private void clearLabels()
    {
        // Only the text slots are cleared; a null text marks the slot free, so the position
        // entries can stay.
        for ( int i = this.labels.length - 1; i >= 0; --i )
        {
            this.labels[i] = null;
        }
    }


    /**
     * Applies the pending pickup: when selected, types 50 to 53 give cursor commands 1 to 4 with
     * values 160, 100, 80 and 0, and type 54 gives no command. Either way the pickup unit gets
     * animation 20 and the pending state is cleared.
     */
    public final void resolveChoice(boolean selected)
    {
        if ( selected )
        {
            switch (this.pendingType)
            {
                case 50:
                    this.player.setCommand(
                        (byte) 1, 160
                    );
                    break;
                case 51:
                    this.player.setCommand(
                        (byte) 2, 100
                    );
                    break;
                case 52:
                    this.player.setCommand(
                        (byte) 3, 80
                    );
                    break;
                case 53:
                    this.player.setCommand(
                        (byte) 4, 0
                    );
                    break;
            }
        }

        /* free available slot */
        this.unitGroups[0].setAnimation(
            this.pendingIndex, GameScene.loader, 20,
            0, 0, 2
        );
        // With pickupTimer at 0, the next play frame may roll for a new pickup.
        this.pendingType = 0;
        this.pendingIndex = -1;
        this.pickupTimer = 0;
    }

    /**
     * Tries once to place a random pickup inside the outline. The point is drawn from the
     * outline's bounding box shrunk by 20 pixels; a point outside the outline spawns nothing, and
     * a later frame's roll tries again.
     */
    private void spawnPickup()
    {
        final int x = App.random(
            this.map.minX + 20, this.map.maxX - 20
        );
        final int y = App.random(
            this.map.minY + 20, this.map.maxY - 20
        );
        
        if (!this.map.containsPoint(x, y))
        {
            return;
        }
        
        // With prob from 1 to 100, the bands are 40, 25, 20, 10 and 5 values wide for types 54,
        // 50, 51, 52 and 53.
        final int prob = App.random(1, 100);

        final int frameId;

        if (prob <= 40)
        {
            pendingType = 54;

            // Type 54 picks one of the frames 155 to 157 at random.
            frameId = App.random(155, 157);
        }
        else if (prob <= 65)
        {
            pendingType = 50;
            frameId = 150;
        }
        else if (prob <= 85)
        {
            pendingType = 51;
            frameId = 151;
        }
        else if (prob <= 95)
        {
            pendingType = 52;
            frameId = 152;
        }
        else
        {
            pendingType = 53;
            frameId = 153;
        }

        // The pickup expires after 300 play frames unless it is taken first.
        this.pickupTimer = 300;
        // spawn() returns the slot used, which is kept so the pickup can be removed later.
        this.pendingIndex = GameScene.unitGroups[0].spawn(
            GameScene.resources, this.pendingIndex,
            frameId, x, y, 0, pendingType
        );
        App.playSound(
            5
        );
    }

    /**
     * Updates the waypoint of the roaming enemy. */
    public final void updateTarget(boolean updateRoute)
    {
        // Sets the roamer's waypoint to the end point of segment waypointIndex. coords holds x, y
        // pairs, so point p is at 2p and 2p + 1, and the end of segment i is at 2i + 2 and 2i + 3;
        // e.g. segment 2 reads coords[6] and coords[7]. With updateRoute the segment is first
        // looked up from the roamer's position.
        if ( this.roamerIndex != -1 )
        {
            final Actor roamer = GameScene.unitGroups[2].actors[
                this.roamerIndex
            ];
            if ( updateRoute )
            {
                // Unit positions hold pixels shifted left by 8, so >> 8 gives pixels.
                this.waypointIndex = this.map.hitPoint(
                    roamer.xPos >> 8, roamer.yPos >> 8
                );
            }
            this.waypointX = this.map.coords[
                ( this.waypointIndex << 1 ) + 2
            ];
            this.waypointY = this.map.coords[
                ( this.waypointIndex << 1 ) + 3
            ];
        }
    }

    /**
     * Moves the roamer toward its waypoint and, when it arrives, on to the next outline segment. A
     * roamer close to the cursor on the cursor's own segment, while the cursor is not extending,
     * triggers setOnBonus(true). With no roamer, the cooldown counts down and then spawns a new
     * one.
     */
    private void updateMovement()
    {
        if ( this.roamerIndex != -1 )
        {
            final Actor  roamer = GameScene.unitGroups[2].actors[
                this.roamerIndex
            ];
            
            // enemy
            final int nx = App.approach(
                roamer.xPos >> 8, this.waypointX, this.moveSpeed
            );
            // The position is stored back as whole pixels, so any fraction below 8 bits is
            // dropped.
            roamer.xPos = nx << 8;

            final int ny = App.approach(
                roamer.yPos >> 8, this.waypointY, this.moveSpeed
            );
            roamer.yPos = ny << 8;
            if (nx == this.waypointX && ny == this.waypointY)
            {
                // The outline ends by repeating its first point, so it has pointCount - 1
                // segments; e.g. the starting rectangle has 5 points and index 3 wraps to 0.
                this.waypointIndex = ( this.waypointIndex + 1 )
                        % ( this.map.pointCount - 1 );
                this.updateTarget(false);
            }

            // CURSOR COLLISION
            if (!player.extending
                    && waypointIndex == player.trackSegment
                    && Math.abs(nx - player.getX()) < 5
                    && Math.abs(ny - player.getY()) < 5)
            {
                // setOnBonus() removes the roamer and starts the cooldown; the return skips the
                // rest of this frame's roamer handling.
                this.setOnBonus(true);
                alternate = true;
                return;
            }
        }
        else if (cooldown > 0)
        {
            // The cooldown only counts while no roamer is tracked.
            if (--cooldown == 0)
            {
                // respawn on the opposite side of the outline
                final int nodeIndex = (
                        player.trackSegment + ((map.pointCount - 1) >> 1)) % (this.map.pointCount - 2);

                final int idx = (this.waypointIndex = nodeIndex) << 1;
                this.roamerIndex = -1;
                // The roamer reappears at the midpoint of that segment; roamerIndex stays -1
                // here.
                GameScene.unitGroups[2].spawn(
                    GameScene.loader, -1, 21,
                    (this.map.coords[idx] + this.map.coords[idx + 2]) >> 1,
                    (this.map.coords[idx + 1] + this.map.coords[idx + 3]) >> 1,
                    16, 13, 3
                );
            }
        }
    }

    /**
     * With true, plays sound 0 and switches to the alternate assets if not already on them; with
     * false, switches back if needed. Each switch reloads assets and repaints levelImage. Both
     * cases remove the roamer with animation 20 and set a 200-frame cooldown.
     */
    public final void setOnBonus(boolean onBonus)
    {
        if ( onBonus )
        {
            App.playSound(
                0
            );

            if ( !this.alternate )
            {
                this.alternate = true;
                this.loadLevelAssets(true , true);
                this.drawWorld(true, false);
            }
        }
        else if ( this.alternate )
        {
             this.alternate = false;
             this.loadLevelAssets(true, true);
             this.drawWorld(true, false);
        }
        
        GameScene.unitGroups[2].setAnimation(
            this.roamerIndex, GameScene.loader, 20,
            0, 0, 2
        );
        this.roamerIndex = -1;
        this.cooldown = 200;
    }

    /**
     * Reloads the background frames and/or the overlay pattern for the current level, or the level
     * 0 files while alternate is set. Old assets are released and collected before loading to keep
     * peak memory down. Load errors are swallowed, which leaves overlay null and the region filled
     * with a flat colour.
     */
    public final void loadLevelAssets(boolean background, boolean overlay)
    {
        if ( background )
        {
            // Released before loading, so a failed load leaves the background empty.
            this.background.release();
        }
        if ( overlay )
        {
            this.overlay = null;
        }
        // Runs after both releases so their memory can be reclaimed before the new assets load.
        System.gc();

        try
        {
            // BACKGROUND
            if ( background )
            {
                this.background.load(
                    !this.alternate ? "/t" + this.level + ".s"
                            : "/t0.s"
                );
            }

            // OVERLAY
            if ( overlay )
            {
                // e.g. level 2 sub-level 3 loads "/2b.i" with "/2b.3".
                this.overlay = (
                    new Geometry()
                ).loadImage(
                    !this.alternate ? "/" + this.level + "b.i"
                            : "/0b.i",
                    !this.alternate ? "/" + this.level + "b." + this.subLevel
                            : "/0b.1"
                );
            }
        }
        catch ( final Exception e ) { }

        // LEVEL VIEW
        if ( background && this.levelImage == null )
        {
            // Created only while levelImage is null, so one image serves every level until exit()
            // or the ending drops it.
            this.levelImage = Image.createImage(
                this.viewWidth - 6, 300
            );
            
            // drawWorld() paints through this buffer, so it cannot run until this point has been
            // reached once.
            this.buffer = this.levelImage.getGraphics();
            // e.g. viewHeight 200 with a levelImage height of 300 gives minY -103; with the largest
            // view both minimums are 3 and nothing scrolls.
            this.minX = (short) Math.min(
                this.viewWidth - 3 - this.levelImage.getWidth(), 3
            );
            this.minY = (short) Math.min(
                this.viewHeight - 3 - this.levelImage.getHeight(), 3
            );
        }
    }

    /* UPDATE SCORE */
    public final void addScore(int points)
    {
        // update score
        if ( ( this.score += points ) >= this.bonusThreshold )
        {
            // Each call raises the threshold by 5000 at most once, so a single award crossing two
            // thresholds grants command 4 once; e.g. 4990 plus 20 gives 5010, grants it and moves
            // the threshold to 10000.
            this.player.setCommand(
                (byte) 4, 0
            );
            this.bonusThreshold  += 5000;
        }
    }

    /**
     * Starts a change of state that shows the loading screen. The actual state switch happens on
     * the next update() through STATE_RESUME, and App.loading stays set until a later state clears
     * it, as STATE_INIT and the first ending phase do.
     */
    private void gotoState(final byte state)
    {
        App.loading = true;
        this.state  = GameScene.STATE_RESUME;
        this.returnState = state;
    }

    /**
     * Advances the scene one frame according to state; the pause check after the switch runs
     * whatever the state.
     */
    public final void update()
    {
        // While music waits to start, all of update() is skipped, so play is frozen until
        // keyPressed() serves the pending start.
        if ( GameCore.core.musicPending )
        {
            return;
        }

        switch ( this.state )
        {
            // INITIALIZE MAP
            case STATE_INIT:
            {
                // Keys are dropped so the key that ended the previous sub-level does not also
                // leave state 2.
                GameCore.core.keys = 0;
                // clear units
                for ( int i = 0; i < GameScene.unitGroups.length; ++i )
                {
                    GameScene.unitGroups[i].clear();
                }

                // init outer loop
                this.map.pointCount = 0;
                // The outline starts as the border of levelImage, closed by repeating the first
                // point; e.g. 176 by 300 gives (0,0), (0,299), (175,299), (175,0), (0,0).
                this.map.addPoint(0, 0);
                this.map.addPoint(0, this.levelImage.getHeight() - 1);
                this.map.addPoint(this.levelImage.getWidth() - 1, this.levelImage.getHeight() - 1);
                this.map.addPoint(this.levelImage.getWidth() - 1, 0);
                this.map.addPoint(0, 0);

                // calculate available area
                this.fullArea = this.area = map.area();
                // percent starts at 0 with the outline covering the whole image.
                this.percent = 0;
                this.progressText = "0%";

                /* first stage requires 70% */
                if ( this.level == 1 
                        && this.subLevel == 1 )
                {
                    this.targetPercent = 70;
                }
                else if ( this.level <= 2 )
                {
                    this.targetPercent = 80;
                }
                else
                {
                    /* each level requires 5% more */
                    this.targetPercent = 70 + (this.level * 5);
                }

                this.alternate = false;
                // Only the overlay is reloaded here because STATE_NEXT_LEVEL, or the completion
                // step, already loaded the background for this level.
                this.loadLevelAssets(false, true);
                this.drawWorld(true, false);

                /***
                 * CURSOR
                 **/
                {
                    // The cursor's route restarts with one point on the left edge. Since + binds
                    // before >>, the y is (coords[1] + coords[3]) >> 1, e.g. (0 + 299) >> 1 = 149.
                    final Cursor cursor = this.player;
                    final ShortPolyline map = this.map;

                    cursor.track = map;
                    cursor.route.pointCount = 0;

                    cursor.route.addPoint(
                        map.coords[0], 
                        map.coords[1] + map.coords[3] >> 1
                    );

                    cursor.index    = 0;
                    // The cursor starts on the outline segment that contains the first outline
                    // point.
                    cursor.trackSegment = map.hitPoint(
                        map.coords[0], map.coords[1]
                    );

                    this.player.reset();
                    // The camera is snapped straight to its target at level start instead of
                    // easing toward it.
                    this.targetX = this.cameraX = (short)
                            App.clamp(
                                ( this.viewWidth >> 1 ) - this.player.getX(),
                                this.minX, 3
                            );

                    this.targetY = this.cameraY = (short)
                            App.clamp(
                                ( this.viewHeight >> 1 ) - this.player.getY(),
                                this.minY, 3
                            );
                    // No roamer at first; it spawns after 20 play frames.
                    this.roamerIndex = -1;
                    this.cooldown = 20;
                }

                // configure enemies
                this.enemy.setLevel(
                    ( ( ( this.level - 1 ) * 6
                            + this.subLevel ) * 10 ) / 30
                );

                this.enemy.reset();
                
                // add the level's blockers
                if ( this.blockerSpawns != null )
                {
                    GameScene.unitGroups[0].clear();
                    // Spawn x values are shifted by half of the levelImage width beyond 176; e.g.
                    // 176 adds nothing and 144 subtracts 16.
                    final int shiftX = ( this.levelImage.getWidth() - 176 ) >> 1;

                    // Each blocker is spawned with frame 115 in group 0.
                    for ( int i = 0; i < this.blockerSpawns.length; i += 2 )
                    {
                        GameScene.unitGroups[0].spawn(
                            GameScene.resources, -1, 115,
                            shiftX + this.blockerSpawns[i],
                            this.blockerSpawns[i + 1], 0, 40
                        );
                    }
                }

                /* TIMER */
                this.pendingIndex = -1;
                // Each play frame without a pickup spawns one with a chance of 1 in 400.
                this.pickupChance = 400;
                this.pickupTimer = 0;

                // The HUD bars start in their shown positions.
                this.barY = 5;
                this.barTargetY = 5;
                this.panelTargetY = this.panelY = (short)
                        ( this.viewHeight - 25 );
                this.timeLimit = this.timeLeft = (short)
                        ( 300 - ( ( this.level - 1 ) * 30 ) );
                this.warnThreshold = 30;
                // One tick of timeLeft passes every 20 play frames.
                this.countdown = 20;

                // display level info
                final int centerX = this.viewWidth >> 1;
                final int centerY = this.viewHeight >> 1;

                // Two labels centred in the view for 15 frames: the level as "level-subLevel"
                // above centre and the target percent below it.
                this.addLabel(
                    -this.cameraX + centerX, -this.cameraY + centerY - ( App.font.maxHeight >> 1 ),
                    App.texts[0] + this.level + '-' + this.subLevel,
                    15, 1
                );
                this.addLabel(
                    -this.cameraX + centerX, -this.cameraY + centerY + ( App.font.maxHeight >> 1 ),
                    App.texts[5] + this.targetPercent + '%',
                    15, 1
                );

                // update state
                this.phase = 0;
                GameCore.core.keys = 0;

                // From here paint() draws the scene; state 2 waits for a key.
                this.active = true;
                this.state  = 2;
                App.loading = false;
                break;
            }
            // ENTER PLAYING STATE
            case 2:
                // Any key starts the level music and play.
                if ( GameCore.core.keys != 0 )
                {
                    GameCore.core.keys = 0;
                    App.playMusic(
                        "/play" + this.level + ".mid",
                        1
                    );
                    this.state = GameScene.STATE_PLAY;
                }
                break;
            // GAME OVER
            case STATE_OVER:
                // No break follows, so game over frames also run the play code below: units,
                // timers and camera keep moving behind the game over screen.
                if ( ( GameCore.core.keys & 0x7010 ) != 0 )
                {
                    App.menu.selected = 0;
                    this.gotoState(
                        GameScene.STATE_TO_MENU
                    );
                }
            // PLAYER VS. ENEMY
            case STATE_PLAY:
                // CURSOR
                this.player.update();
                // While command is 3, the enemy and the roamer are frozen.
                if ( this.player.command != 3 )
                {
                    /* UPDATE ENEMIES */
                    this.enemy.update();

                    /* UPDATE ENEMY */
                    this.updateMovement();
                }
                // BONUS TIMER
                if ( this.pickupTimer == 0 )
                {
                    /* RANDOM BONUS SPAWN */
                    if ( App.random(this.pickupChance) == 0 )
                    {
                        this.spawnPickup();
                    }
                }
                /* UPDATE TIMER */
                else if ( --this.pickupTimer == 0 )
                {
                    this.resolveChoice(false);
                }

                // detect game over
                if ( this.player.lives == 0 )
                {
                    // to prevent restaring level
                    GameCore.core.keys = 0;
                    if ( this.state == GameScene.STATE_PLAY )
                    {
                        App.playMusic(
                            "/end" + this.level + ".mid",
                            0
                        );
                        this.state = GameScene.STATE_OVER;
                    }
                }
                // complete level
                if ( this.percent >= this.targetPercent
                        && this.phase == 0 )
                {
                    // percent is compared against the percentage in targetPercent; phase 0 keeps
                    // this from restarting the completion sequence.
                    GameCore.core.keys = 0;
                    this.phase  = 0;
                    this.state  = GameScene.STATE_COMPLETE;
                }

                this.updateLabels();
                // The camera aims to centre the player, is clamped to the scroll range and eases
                // toward it by Cursor.baseSpeed per axis each frame.
                this.targetX = (short)
                        App.clamp(
                            ( this.viewWidth >> 1 ) - this.player.getX(),
                            this.minX, 3
                        );

                this.cameraX = (short)
                        App.approach(
                            this.cameraX, this.targetX, Cursor.baseSpeed
                        );

                this.targetY = (short)
                        App.clamp(
                            ( this.viewHeight >> 1 ) - this.player.getY(),
                            this.minY, 3
                        );

                this.cameraY = (short)
                        App.approach(
                            this.cameraY, this.targetY, Cursor.baseSpeed
                        );

                // Time stops counting once lives reach zero.
                if ( this.player.lives != 0
                        && --this.countdown == 0 )
                {
                    --this.timeLeft;
                    // Shows the warning text in the middle of the view for 20 frames.
                    if ( this.timeLeft == this.warnThreshold )
                    {
                        this.addLabel(
                            0, 0, App.texts[4], 20, 2
                        );
                    }
                    // At zero time a player with more than one life gets 60 more ticks; die() is
                    // called either way.
                    if ( this.timeLeft == 0 )
                    {
                        if ( this.player.lives > 1 )
                        {
                            /* reset time limit */
                            this.timeLeft = 60;
                        }
                        this.addLabel(
                            0, 0, App.texts[16], 20, 2);
                        this.player.die();
                    }
                    // Reloads the 20-frame tick counter.
                    this.countdown = 20;
                }
                break;
            // EXECUTE ON COMPLETE
            case STATE_COMPLETE:
                // Completion runs in phases: 0 freezes every unit, 1 removes units and uncovers
                // the background in a growing square, 2 converts time left into score, 3 waits for
                // a key and then moves to the next sub-level, the next level or the ending.
                switch ( this.phase )
                {
                    case 0:
                        // The bonus is counted from zero and the reveal square starts at radius 5.
                        this.bonusAccum = 0;
                        this.revealRadius = 5;

                        // Group 1 is emptied; the other groups are only stopped.
                        GameScene.unitGroups[1].clear();
                        int i = unitGroups.length - 1;

                        while ( i >= 0 )
                        {
                            // stop all units
                            for ( int j = GameScene.unitGroups[i].count - 1; j >= 0; --j )
                            {
                                final Actor  unit = unitGroups[i].actors[j];
                                unit.velocityY = 0;
                                unit.velocityX = 0;
                            }
                            --i;
                        }
                        ++this.phase;
                        break;

                    case 1:
                        // drawTiles is false, so only the background is repainted inside the
                        // square, uncovering it over the filled regions.
                        this.drawWorld(false, true);
                        boolean removed = true;

                        // On even frames at most one unit is removed: the first with state 2 and a
                        // non-zero kind; removing the leader in group 3 also sets its linked
                        // unit's state to 0.
                        if ( ( frameCount & 0x1 ) == 0 )
                        {
                            removed = false;
                            // remove one unit every other frame
                            for ( i = 0; !removed && i < unitGroups.length; ++i )
                            {
                                for ( int j = 0; !removed && j < this.unitGroups[i].count; ++j )
                                {
                                    final Actor unit;
                                    if ( ( unit = this.unitGroups[i]
                                            .actors[j]).state == 2
                                                    && unit.kind != 0 )
                                    {
                                        this.unitGroups[i].setAnimation(
                                            j, GameScene.loader, 20,
                                            0, 0, 2
                                        );

                                        if ( this.enemy.secondIndex != -1 
                                                && i == 3 
                                                && j == this.enemy.spriteIndex )
                                        {
                                            this.unitGroups[i]
                                                    .actors[
                                                        this.enemy.secondIndex
                                                    ].state = 0;
                                        }
                                        removed = true;
                                    }
                                }
                            }
                        }

                        /* CHECK CURSOR DISTANCE */
                        final int x = this.player.getX();
                        final int y = this.player.getY();

                        /* EXIT PHASE */
                        if ( !removed
                                && x - this.revealRadius < 0
                                && x + this.revealRadius > this.viewWidth
                                && y - this.revealRadius < 0
                                && y + this.revealRadius > this.viewHeight )
                        {
                            // Camera panning in phase 3 starts toward minY.
                            this.targetY = this.minY;
                            ++this.phase;
                        }

                        /* GROW */
                        this.revealRadius += 5;
                        break;

                    // Each frame turns 5 ticks into 20 points, 4 points per tick; once fewer than
                    // 5 remain, the rest is dropped and phase 3 follows. Execution falls into
                    // phase 3's code, so a key can cut the counting short.
                    case 2:
                        /* FILL BONUSES */
                        if ( this.timeLeft >= 5 )
                        {
                            this.addScore(
                                20
                            );
                            this.bonusAccum += 20;
                            this.timeLeft -= 5;
                        }
                        else
                        {
                            this.timeLeft = 0;
                            ++this.phase;
                        }
                        // fall through

                    case 3:
                        // Without a key, the view pans one pixel per frame between minY and 3,
                        // turning at each end.
                        if ( GameCore.core.keys == 0 )
                        {
                            /****
                             * WAIT FOR A KEY, PANNING THE VIEW
                             */
                            if ( this.cameraY == this.minY )
                            {
                                this.targetY = 3;
                            }
                            else if ( this.cameraY == 3 )
                            {
                                this.targetY = this.minY;
                            }

                            this.cameraY = (short) 
                                    App.approach(
                                        this.cameraY, this.targetY, 1
                                    );
                            break;
                        }
                        GameCore.core.keys = 0;

                        /**
                         * SKIP THE BONUS COUNT
                         */
                        if ( this.phase == 2 )
                        {
                            this.addScore(
                                this.timeLeft << 2
                            );
                            this.bonusAccum += this.timeLeft << 2;
                            
                            this.timeLeft = 0;
                            ++this.phase;
                            break;
                        }

                        // When alternate is set, the || skips the increment, so the same sub-level
                        // is played again with its normal assets; otherwise the sub-level advances
                        // while background frames remain.
                        if ( this.alternate 
                                || ( ++this.subLevel <= this.background.frames.length ) )
                        {
                            if ( this.alternate )
                            {
                                this.alternate = false;
                                // The alternate background came from "/t0.s", so the level's own
                                // background is loaded again; INIT reloads the overlay.
                                this.loadLevelAssets(true, false);
                            }

                            this.gotoState(
                                STATE_INIT
                            );
                        }
                        else
                        {
                            ++this.level;
                            // There are five levels; after the last one the ending starts.
                            if ( this.level <= 5 )
                            {
                                this.subLevel = 1;
                                this.gotoState(
                                    STATE_NEXT_LEVEL
                                );
                            }
                            else
                            {
                                this.gotoState(
                                    GameScene.STATE_ENDING
                                );
                                this.endPhase = 0;
                            }
                        }

                        // save level progress
                        if ( ( ( this.level - 1 ) * 6
                                + ( this.subLevel - 1) ) > App.unlockedLevels )
                        {
                            App.unlockedLevels =
                            (byte)(((this.level - 1) * 6)
                                    + (this.subLevel - 1));
                        }
                }

                // update
                for ( int i = 0; i < GameScene.unitGroups.length; i++ )
                {
                    GameScene.unitGroups[i].update();
                }
                this.updateLabels();
                break;

            // LOAD LEVEL
            case STATE_NEXT_LEVEL: {
                // Loads the enemy sheet and animations for the level; IOException is swallowed.
                App.stopMusic();

                enemy.kind = this.level;

                try
                {
                    System.gc();
                    
                    enemy.frames.load(
                        "/e" + this.level + ".s"
                    );
                    
                    enemy.animations.load(
                            "/e" + this.level + ".a",
                                    enemy.frames
                    );
                }
                catch ( final IOException e ) { }
                // Level 1 also gets orbit frame 201 and seven orbit angles.
                enemy.difficulty = 2;

                switch ( this.level )
                {
                case 1:
                    enemy.orbitFrame     = (short)
                        enemy.frames.indexOf(
                            201
                        );
                    enemy.orbitAngles = new short[7];
                    break;
                }
                enemy.setLevel(
                    1
                );
                // Only the background is loaded here; STATE_INIT loads the overlay for the
                // sub-level.
                this.loadLevelAssets(true, false);

                try
                {
                    // "/b" + level holds a count byte followed by that many x, y pairs of 16-bit
                    // values, as DataInputStream reads them. Any failure is swallowed and
                    // blockerSpawns keeps its previous array.
                    final DataInputStream in = new DataInputStream(
                        this.getClass().getResourceAsStream(
                            "/b" + this.level
                        )
                    );
                    int count = in.readByte();
                    this.blockerSpawns = new short[ count << 1 ];

                    for ( int j = 0; count != 0; --count )
                    {
                        this.blockerSpawns[j] = in.readShort();
                        this.blockerSpawns[j + 1 ] = in.readShort();
                        j += 2;
                    }
                    in.close();
                }
                catch ( final Exception e ) { }
                // STATE_INIT runs on the next update.
                this.state = GameScene.STATE_INIT;
                break;
            }
            // ENDING
            case STATE_ENDING:
                switch ( this.endPhase )
                {
                // initialize credits
                case 0:
                    // Ending phase 0 frees the level image, loads the end image and credits text,
                    // places the text 80 pixels above the bottom and the end image at the bottom
                    // edge, and starts the title music.
                    try
                    {
                        this.background.release();
                        this.levelImage = null;
                        this.buffer = null;
                        
                        System.gc();
                        this.background.load("/end.s");

                        this.creditsY = 
                                (short) ( this.viewHeight - 80 );
                        this.creditsTimer = 100;

                        App.setText(
                            App.loadText("/ending.txt",
                            App.font, this.viewWidth),
                            this.viewWidth - 6, this.viewHeight - 6
                        );
                        GameCore.core.keys = 0;
                        this.creditsScroll = (short) this.viewHeight;
                        this.dirty = true;
                    } catch ( final Exception e ) { }
                    
                    App.playMusic(
                        "/title.mid", 1
                    );
                    this.endPhase++;
                    App.loading = false;
                    break;
                case 1:
                    // The count is tested before it drops, so 100 gives 101 frames of waiting.
                    if ( this.creditsTimer-- == 0 )
                    {
                        this.endPhase = 2;
                    }
                    break;
                case 2:
                    // The end image slides down to 53 pixels below the view while the text scrolls
                    // up one pixel per frame until it is (textLines + 2) font heights above the
                    // top, e.g. 20 lines at height 12 stop at -264.
                    this.creditsScroll = (short) 
                            App.approach(
                                this.creditsScroll, this.viewHeight + 53, 1
                            );
                    if ( this.creditsY
                            > -( App.textLines + 2 ) * App.font.maxHeight )
                    {
                        --this.creditsY;
                    }
                    else
                    {
                        this.endPhase = 3;
                    }
                    break;

                case 3:
                    // The end image returns to the bottom edge; this phase lasts until key 0x4000
                    // sets phase 4 in keyPressed().
                    this.creditsScroll = (short) 
                            App.approach(
                                this.creditsScroll, this.viewHeight, 1
                            );
                    break;

                case 4:
                    App.endGame();
                    App.menu.selected = 0;
                    this.gotoState(
                        GameScene.STATE_TO_MENU
                    );
                    break;
                }
                break;
            // BACK TO THE MENU
            case STATE_TO_MENU:
                // Leaving state at STATE_PLAY means a later resume through enter() sees play and
                // re-arms the pending music start.
                this.state = GameScene.STATE_PLAY;
                GameCore.core.setScreen(
                    App.menu
                );
                break;
            // RESUME
            case STATE_RESUME:
                // The requested state runs on the next update().
                this.state = this.returnState;
                break;
        }

        // Key 0x4000 during play suspends the game and returns to the menu; frameCount is not
        // advanced on that frame.
        if ( this.state == GameScene.STATE_PLAY
                && ( GameCore.core.keys & 0x4000 ) != 0 )
        {
            this.suspended = true;
            this.gotoState(
                GameScene.STATE_TO_MENU
            );
            return;
        }
        ++GameScene.frameCount;
    }

    /**
     * Draws cnt digits right to left starting 6 digit widths right of x, zeros included; e.g. cnt
     * 7 and value 420 show 0000420. Digit width comes from frames[digitBase].endY.
     */
    private void drawCounter(final Graphics g,
        int x, final int y, int val, int cnt)
    {
        final short w = GameScene.resources.frames[
            this.digitBase
        ].endY;
        // With cnt 7, the leftmost digit lands exactly at x.
        x += w * 6;

        while( cnt-- > 0 )
        {
            GameScene.resources.draw(
                g, this.digitBase + (val % 10), x, y, 0
            );
            val /= 10;
            x -= w;
        }
    }
    
    /**
     * Paints the scene. */
    public final void paint(final Graphics g)
    {
        // Draws the frame in view coordinates: border and HUD, the level image at the camera
        // offset, units and labels in world coordinates, then state-specific overlays. During play
        // and game over it also updates units.
        if ( !this.active )
        {
            return;
        }
        /* while loading only the loading screen is drawn */
        if ( App.loading )
        {
            App.drawLoading(
                g
            );
            return;
        }

        int tileY;
        int tileX;

        // CLEAR SCREEN
        final int w = javax.microedition.lcdui.Canvas.getWidth();
        final int h = javax.microedition.lcdui.Canvas.getHeight();

        // The full canvas is cleared only when dirty, using black during the ending and the
        // backdrop colour otherwise.
        if ( this.dirty )
        {
            g.setColor(
                ( this.state != GameScene.STATE_ENDING )
                        ? 3485569 : 0x0
            );
            g.fillRect(0, 0, w, h);
        }

        g.translate(
            this.offsetX, this.offsetY
        );
        // The level image is clipped to the area inside the 3-pixel border.
        g.setClip(
            3, 3, this.viewWidth - 6, this.viewHeight - 6
        );

        if ( this.state != GameScene.STATE_ENDING )
        {
            g.drawImage(
                this.levelImage, this.cameraX, this.cameraY, 0
            );
        }

        // The border strips and four corner frames are drawn over the edges of the view.
        g.setClip(
            0, 0, this.viewWidth, this.viewHeight
        );
        g.drawImage(
            this.topBar, 3, 0, 0
        );
        g.drawImage(
            this.topBar, 3, this.viewHeight - 3, 0
        );
        g.drawImage(
            this.sideBar, 0, 3, 0
        );
        g.drawImage(
            this.sideBar, this.viewWidth - 3, 3, 0
        );

        GameScene.resources.draw(
            g, this.hudBase, 0, 0, 0
        );
        GameScene.resources.draw(
            g, this.hudBase + 1, this.viewWidth - 3, 0, 0
        );
        GameScene.resources.draw(
            g, this.hudBase + 2, 0, this.viewHeight - 3, 0
        );
        GameScene.resources.draw(
            g, this.hudBase + 3, this.viewWidth - 3, this.viewHeight - 3, 0
        );

        if ( this.state != GameScene.STATE_ENDING )
        {
            /*
             * DRAW LEVEL
             */
            g.translate(
                this.cameraX, this.cameraY
            );

            // draw cursor trail
            if ( this.state != STATE_COMPLETE
                    && !this.player.finished )
            {
                g.setColor(0xFFFF00);
                this.player.route.draw(
                    g
                );
            }
            // The same inner clip as before, moved into world coordinates by subtracting the
            // camera offset.
            g.setClip(
                3 - this.cameraX, 3 - this.cameraY,
                this.viewWidth - 6, this.viewHeight - 6
            );
            GameScene.unitGroups[0].draw(
                g
            );
            // Other groups may also draw over the border.
            g.setClip(
                -this.cameraX, -this.cameraY,
                this.viewWidth, this.viewHeight
            );

            for ( int group = 1; group < GameScene.unitGroups.length; ++group )
            {
                GameScene.unitGroups[group].draw(
                    g
                );
            }

            // Labels are stored in world coordinates, so they scroll with the level.
            int  slot = this.labels.length - 1;
            for ( int i = slot << 2; slot >= 0; -- slot, i -= 4 )
            {
                // DRAW LABEL
                if ( this.labels[slot] != null )
                {
                    App.font.drawString(
                        g, this.labels[slot],
                        this.labelPositions[i],
                        this.labelPositions[i + 1], 0
                    );
                }
            }
        }

        /***
         * UNITS
         **/
        switch ( this.state )
        {
            // During play and game over, units are also updated from paint(), unless music is
            // pending; groups 2 and 3 stay frozen while command is 3.
            case STATE_PLAY:
            case STATE_OVER:
                if ( !GameCore.core.musicPending )
                {
                    GameScene.unitGroups[1].update();

                    GameScene.unitGroups[0].update();

                    if ( this.player.command != 3 )
                    {
                        GameScene.unitGroups[2].update();
                        GameScene.unitGroups[3].update();
                    }
                }
                break;
            // The completion text sits just above the view centre, and the bonus line appears
            // below it in phases 2 and 3; y subtracts cameraY because the camera translation is
            // still in force.
            case STATE_COMPLETE:
                switch ( this.phase )
                {
                    case 0:
                    case 1:
                        break;

                    // DISPLAY AWARD
                    case 2:
                    case 3:
                        App.font.drawString(
                            g,
                            App.texts[13] + this.bonusAccum,
                            this.viewWidth >> 1, ( this.viewHeight >> 1 ) - this.cameraY + 5, 1
                        );
                        break;

                    default:
                        break;
                }

                App.font.drawString(
                    g,
                    App.texts[12],
                    this.viewWidth >> 1,
                    ( this.viewHeight >> 1 ) - this.cameraY - 5,
                    33
                );
                break;

            case STATE_ENDING:
                g.setClip(
                    3, 3, this.viewWidth - 6, this.viewHeight - 6);

                // In phase 2 the credits page is drawn at creditsY; in phase 3 the view is blacked
                // out and text 6 blinks, shown on 15 of every 32 frames.
                switch(this.endPhase)
                {
                case 2:
                    App.drawPage(g, 3, 3, this.creditsY, 0);
                    break;

                case 3:
                    g.setColor(0x0);
                    g.fillRect(0, 0, this.viewWidth, this.viewHeight);

                    if ((frameCount & 31) < 15)
                    {
                        App.font.drawString(
                            g, App.texts[6], this.viewWidth >> 1,
                            ( this.viewHeight - 130 - App.font.maxHeight ) >> 1, 1
                        );
                    }
                    break;
                }

                // The end image is centred horizontally at creditsScroll from phase 1 on.
                if ( this.endPhase != 0 )
                {
                    this.background.draw(g, 0, this.viewWidth >> 1,
                            this.creditsScroll, 0);
                }
                break;
        }

        // While music waits for a key during play, a prompt is shown at the view centre unless a
        // dialog is open.
        if ( GameCore.core.musicPending
                && this.state == GameScene.STATE_PLAY
                && !App.dialogVisible )
        {
            App.font.drawString(
                g, App.texts[2], ( this.viewWidth >> 1 ) - this.cameraX,
                ( this.viewHeight >> 1 ) - this.cameraY, 17
            );
        }

        if ( this.state != STATE_ENDING )
        {
            // Undoes the camera translation so the HUD is drawn in view coordinates.
            g.translate(
                -this.cameraX, -this.cameraY
            );
            final short y = this.player.getY();

            // The top bar hides when the player is within 25 pixels of the top of the view, and
            // the panel when within 25 of the bottom; both slide 3 pixels per frame.
            if ( y + this.cameraY < 25 )
            {
                this.barTargetY = -25;
            }
            else
            {
                this.barTargetY = 5;
            }

            if ( y + this.cameraY > this.viewHeight - 25 )
            {
                this.panelTargetY = (short) this.viewHeight;
            }
            else
            {
                this.panelTargetY = (short) ( this.viewHeight - 25 );
            }

            // During completion the bar stays at 5 while time is left and slides away one pixel
            // per frame once the bonus count has emptied timeLeft.
            if ( this.state == STATE_COMPLETE )
            {
                this.barY = (short)
                        App.approach(
                            this.barY, ( this.timeLeft == 0 )
                            ? -25 : 5, 1
                        );
            }
            else
            {
                this.barY = (short)
                        App.approach(
                            this.barY, this.barTargetY, 3
                        );
            }

            this.panelY = (short)
                    App.approach(
                        this.panelY, this.panelTargetY, 3
                    );
            
            int centerX = this.viewWidth >> 1;

            GameScene.resources.draw(
                g, this.timeBar, centerX,
                this.barY, 0
            );
            // (timeLeft * 54) / timeLimit scales time left to 0..54; e.g. 150 of 300 ticks
            // gives 27.
            g.setClip(centerX - GameScene.resources.frames[
                    this.timeBarFill
            ].endY, 0, (this.timeLeft * 54) / this.timeLimit,
                    100
            );
            GameScene.resources.draw(
                g, this.timeBarFill, centerX, this.barY, 0
            );
            g.setClip(
                0, 0, this.viewWidth, this.viewHeight
            );

            // The score shows as 7 digits with leading zeros, starting 56 pixels left of centre.
            this.drawCounter(
                g, centerX - 56, this.barY + 5, this.score, 7);

            // The heart shows while command is non-zero, blinking on odd frames once player.timer
            // is 20 or less.
            if ( this.player.command != 0
                    && ( this.player.timer > 20 || ( frameCount & 0x1 ) == 0 ) )
            {
                // Commands 1 to 4 pick frames heartBase to heartBase + 3.
                GameScene.resources.draw(
                    g,
                    (this.heartBase + this.player.command) - 1,
                    centerX,
                    this.barY + 10,
                    0
                );
            }

            // The lives and progress panel is hidden during completion.
            if ( this.state != STATE_COMPLETE )
            {
                GameScene.resources.draw(
                    g, this.panelIconBase, 13, this.panelY, 0
                );
                GameScene.resources.draw(
                    g, this.panelIconBase + 2, 6, this.panelY + 7, 0
                );
                App.font.drawString(
                    g, this.livesText, 21, this.panelY + 6, 0
                );
                GameScene.resources.draw(
                    g, this.panelIconBase + 1, this.viewWidth - 34, this.panelY, 0
                );
                App.font.drawString(
                    g, this.progressText, this.viewWidth - 24, this.panelY + 6, 1
                );
            }
        }

        // GAME OVER SCREEN
        if (this.state == GameScene.STATE_OVER && this.player.lives == 0 )
        {
            g.setClip(
                0, 0, this.viewWidth, this.viewHeight
            );

            // The game over screen covers the view with 32-pixel tiles and blinks text 6 at the
            // centre on 15 of every 32 frames.
            for ( tileY = 0; tileY < this.viewHeight; tileY += 32 )
            {
                for ( tileX = 0; tileX < this.viewHeight; tileX += 32 )
                {
                    GameScene.resources.draw(
                        g, this.gameOverTile, tileX, tileY, 0
                    );
                }
            }

            if ( ( GameScene.frameCount & 0x1F ) < 15 )
            {
                App.font.drawString(
                    g,
                    App.texts[6],
                    this.viewWidth >> 1,
                    this.viewHeight >> 1, 17
                );
            }
        }

        // The shared foreground layer is drawn last, over everything else.
        App.drawForeground(
            g
        );
        // Later frames skip the full-canvas clear until something sets dirty again.
        this.dirty = false;
    }

}
