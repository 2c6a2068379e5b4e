/*
 * Runs each feature end to end: Harness starts App, which gives GameCore the menu and game
 * screens, and each test presses keys and steps frames while reading or forcing private fields by
 * reflection. The tests share static state in App and GameCore and the files settings.dat and
 * records.dat; start(false) deletes the files and start(true) keeps them to prove what survives a
 * restart. The menu states seen here are 1 title, 2 main list, 3 high scores, 4 help, 5 about, 6
 * logos, 7 name entry, 8 gallery and 9 level select.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Harness.*;

import java.awt.Window;
import java.io.File;

import app.App;
import org.junit.jupiter.api.Test;

/**
 * One test a job of the program, each through App, GameCore and the screens.
 */
class JobsTest {
    static int menuState() throws Exception {
        return num(App.menu, "state");
    }

    static int playState() throws Exception {
        return num(App.game, "state");
    }

    /**
     * Presses a key, runs n frames with it held, then releases it with no frame after.
     */
    static void hold(int code, int n) {
        GameCore.core.keyPressed(code);
        frames(n);
        GameCore.core.keyReleased(code);
    }

    /** Selects main menu item n (from New game) and confirms it. */
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            tap(DOWN);
            frames(5);
        }
        tap(FIRE);
    }

    /** In play with the enemies frozen: draws right from the left border, then up to the top. */
    static void claimTopLeft(GameScene game) {
        // Command 3 with a count of 10000 holds the enemies still; FIRE starts a line, RIGHT
        // leaves the left border and the long UP carries it to the top, closing the corner.
        game.player.setCommand((byte) 3, 10000);
        tap(FIRE);
        hold(RIGHT, 4);
        hold(UP, 60);
    }

    @Test
    void startShowsFallingLogosThenTitleThenMenuWithWalkers() throws Exception {
        start(false);
        frames(1);
        // State 6 shows the logos, and the first logo's y grows each frame as it falls.
        assertEquals(6, menuState());
        int logo = num(App.menu, "firstLogoY");
        frames(1);
        assertTrue(num(App.menu, "firstLogoY") > logo);
        frames(150);
        // After 150 frames the title is up (state 1); FIRE opens the main list.
        assertEquals(1, menuState());
        tap(FIRE);
        assertEquals(2, menuState());
        frames(5);
        SpriteList walkers = get(App.menu, "actors");
        int x = walkers.actors[0].xPos;
        frames(1);
        assertTrue(walkers.actors[0].xPos > x);
    }

    @Test
    void mainMenuMovesWrapsAndOpensTheItem() throws Exception {
        toMenu();
        // DOWN from New game selects 1; two UPs go to 0 and wrap to 7, so the list has eight
        // items.
        tap(DOWN);
        frames(5);
        assertEquals(1, App.menu.selected);
        tap(UP);
        frames(5);
        tap(UP);
        frames(5);
        assertEquals(7, App.menu.selected);
        tap(UP);
        frames(5);
        tap(UP);
        frames(5);
        tap(UP);
        frames(5);
        tap(UP);
        frames(5);
        // Four more UPs reach item 3, which opens the high score table.
        tap(FIRE);
        assertEquals(3, menuState());
    }

    @Test
    void newGameBrowsesUnlockedLevelsAndStartsTheChosenOne() throws Exception {
        toMenu();
        App.unlockedLevels = 7;
        tap(FIRE);
        // With seven levels unlocked, selection opens at index 7, the highest, and RIGHT wraps to
        // 0.
        assertEquals(9, menuState());
        assertEquals(7, num(App.menu, "levelIndex"));
        tap(RIGHT);
        assertEquals(0, num(App.menu, "levelIndex"));
        tap(LEFT);
        tap(LEFT);
        assertEquals(6, num(App.menu, "levelIndex"));
        tap(SOFT_RIGHT);
        assertEquals(2, menuState());
        // Opening again starts at 7; with six stages a world, index 7 is world 7 / 6 + 1 = 2,
        // stage 7 % 6 + 1 = 2.
        tap(FIRE);
        tap(FIRE);
        frames(4);
        assertSame(App.game, GameCore.core.screen);
        assertEquals(2, App.game.level);
        assertEquals(2, App.game.subLevel);
    }

    @Test
    void playClaimsTheSideWithoutTheEnemyAndLosesLivesOnTheLine() throws Exception {
        GameScene game = toPlay();
        assertEquals(3, playState());
        javax.microedition.lcdui.Image cover = get(game, "overlay");
        assertEquals(pixel(cover, 2, 2), pixel(game.levelImage, 2, 2));
        claimTopLeft(game);
        // The claimed corner now shows the picture beneath, while (100, 200) on the enemy's side
        // stays covered.
        assertNotEquals(pixel(cover, 2, 2), pixel(game.levelImage, 2, 2));
        assertEquals(pixel(cover, 100, 200), pixel(game.levelImage, 100, 200));
        assertTrue(game.percent > 0);
        assertEquals(game.percent + "%", game.progressText);
        assertTrue(num(game, "score") > 0);
        assertTrue(game.map.containsPoint(88, 150));
        assertFalse(game.map.containsPoint(2, 2));
        String[] labels = get(game, "labels");
        assertTrue(java.util.Arrays.asList(labels).contains("+" + game.percent + "%"));

        hold(RIGHT, 10);
        for (int life = 3; life > 0; life--) {
            assertEquals("x" + life, game.livesText);
            tap(FIRE);
            // FIRE starts a line and DOWN then RIGHT keep it open; the enemy moved onto the cursor
            // cuts it, finishing the cursor on the next frame, and 60 frames let that life play
            // out.
            hold(DOWN, 8);
            hold(RIGHT, 6);
            assertTrue(game.player.extending);
            int spriteIndex = game.enemy.spriteIndex;
            Actor enemy = GameScene.unitGroups[3].actors[spriteIndex];
            enemy.xPos = game.player.getX() << 8;
            enemy.yPos = game.player.getY() << 8;
            frames(1);
            assertTrue(game.player.finished);
            frames(60);
        }
        assertEquals(0, game.player.lives);
        // With no lives left play turns to game over (state 5).
        assertEquals(5, playState());
    }

    @Test
    void eachWorldsEnemyActsAndTurnsFiercerWithTheClaimedShare() throws Exception {
        GameScene game = toPlay();
        game.player.setCommand((byte) 3, 10000);
        Actor boss = GameScene.unitGroups[3].actors[game.enemy.spriteIndex];
        // Parks the boss low at (88, 270) so the next claim takes the upper side.
        boss.xPos = 88 << 8;
        boss.yPos = 270 << 8;
        hold(DOWN, 17);
        tap(FIRE);
        hold(RIGHT, 62);
        // Claiming between 60 and 74 percent raises the enemy's difficulty to 1.
        assertTrue(game.percent >= 60 && game.percent < 75);
        assertEquals(1, game.enemy.difficulty);
        for (int world = 1; world <= 5; world++) {
            game.level = (byte) world;
            game.subLevel = 1;
            set(game, "state", (byte) 6);
            frames(2);
            tap(FIRE);
            App.random.setSeed(world);
            game.player.lives = 9;
            SpriteList enemies = GameScene.unitGroups[3];
            Actor enemy = enemies.actors[game.enemy.spriteIndex];
            int x = enemy.xPos, y = enemy.yPos;
            boolean jumped = false, shot = false;
            for (int f = 0; f < 1500; f++) {
                frames(1);
                // A positive lift means the enemy jumped; only world 3's enemy does.
                jumped |= game.enemy.lift > 0;
                for (int group = 2; group <= 3; group++) {
                    for (Actor a : GameScene.unitGroups[group].actors) {
                        // Kinds 21, 22, 24 and 25 count as shots when alive in group 2 or 3.
                        shot |= a.state == 2 && (a.kind == 21 || a.kind == 22 || a.kind == 24 || a.kind == 25);
                    }
                }
            }
            assertTrue(enemy.xPos != x || enemy.yPos != y, "world " + world);
            assertEquals(world == 3, jumped, "world " + world);
            assertTrue(shot, "world " + world);
        }
    }

    @Test
    void pickupsAppearAndAreTakenBlockersStandAndPointsGiveLives() throws Exception {
        GameScene game = toPlay();
        game.player.setCommand((byte) 3, 10000);
        int blockers = 0;
        for (Actor a : GameScene.unitGroups[0].actors) {
            if (a.state == 2 && a.kind == 40) blockers++;
        }
        assertEquals(2, blockers);
        set(game, "pickupChance", 1);
        frames(1);
        int pending = num(game, "pendingIndex");
        Actor pickup = GameScene.unitGroups[0].actors[pending];
        assertTrue(pickup.kind >= 50 && pickup.kind <= 54);
        pickup.xPos = 5 << 8;
        pickup.yPos = 5 << 8;
        set(game, "pickupChance", 1000000);
        claimTopLeft(game);
        assertEquals(-1, num(game, "pendingIndex"));
        int lives = game.player.lives;
        game.addScore(5000);
        assertEquals(lives + 1, game.player.lives);
    }

    @Test
    void theTimeRunsDownWarnsAndKillsTheCursorAtZero() throws Exception {
        GameScene game = toPlay();
        game.player.setCommand((byte) 3, 10000);
        set(game, "timeLeft", (short) 31);
        // Twenty frames take one second off the timer, and reaching 30 shows the warning
        // App.texts[4].
        frames(20);
        assertEquals(30, num(game, "timeLeft"));
        String[] labels = get(game, "labels");
        assertTrue(java.util.Arrays.asList(labels).contains(App.texts[4]));
        set(game, "timeLeft", (short) 1);
        frames(20);
        assertTrue(game.player.finished);
        // At zero the cursor dies and the timer restarts at 60.
        assertEquals(60, num(game, "timeLeft"));
    }

    @Test
    void aCompleteLevelClearsEnemiesCountsTheBonusAndStartsTheNextStage() throws Exception {
        GameScene game = toPlay();
        game.percent = 100;
        frames(1);
        assertEquals(4, playState());
        for (int f = 0; f < 300 && num(game, "phase") < 2; f++) frames(1);
        int score = num(game, "score");
        int ticks = num(game, "timeLeft");
        tap(FIRE);
        assertEquals(0, num(game, "timeLeft"));
        // The first FIRE turns each remaining tick into at least 4 points and leaves no enemy or
        // shot alive.
        assertTrue(num(game, "score") >= score + ticks * 4);
        int alive = 0;
        for (int group = 2; group <= 3; group++) {
            for (Actor a : GameScene.unitGroups[group].actors) {
                if (a.state == 2 && a.kind != 0) alive++;
            }
        }
        assertEquals(0, alive);
        tap(FIRE);
        frames(3);
        assertEquals(2, game.subLevel);
        assertEquals(2, playState());
        // The second FIRE starts stage 2 in state 2; unlockedLevels counts finished stages, here
        // 1.
        assertEquals(1, App.unlockedLevels);
    }

    @Test
    void gameOverAsksTheNameOfAHighScoreAndShowsTheTable() throws Exception {
        GameScene game = toPlay();
        set(game, "score", 2500);
        game.player.lives = 0;
        frames(1);
        assertEquals(5, playState());
        tap(FIRE);
        frames(4);
        assertSame(App.menu, GameCore.core.screen);
        assertEquals(7, menuState());
        tap(RIGHT);
        tap(FIRE);
        tap(RIGHT);
        // RIGHT makes the first letter B; after FIRE and RIGHT on the second slot, back returns to
        // the first, where LEFT restores A; two FIREs keep A and A, RIGHT makes the third letter
        // B, and FIRE ends with AAB.
        tap(SOFT_RIGHT);
        tap(LEFT);
        tap(FIRE);
        tap(FIRE);
        tap(RIGHT);
        tap(FIRE);
        assertEquals(3, menuState());
        // 2500 sits between 3000 and 2000 at rank 1, pushing 2000 down.
        assertEquals(1, App.rank);
        assertEquals(2500, App.highScores[1]);
        assertEquals("AAB", App.highScoreNames[1]);
        assertEquals(2000, App.highScores[2]);
    }

    @Test
    void afterTheLastWorldTheCreditsRollAndBackReturnsToTheMenu() throws Exception {
        GameScene game = toPlay();
        game.level = 5;
        game.subLevel = 6;
        game.percent = 100;
        // The last stage of world 5 ends; the two FIREs then roll the credits (state 7), which
        // move up.
        frames(250);
        tap(FIRE);
        tap(FIRE);
        frames(3);
        assertEquals(7, playState());
        int y = num(game, "creditsY");
        frames(150);
        assertTrue(num(game, "creditsY") < y);
        tap(SOFT_RIGHT);
        frames(4);
        assertSame(App.menu, GameCore.core.screen);
        // Finishing world 5 leaves at least 29, the highest level index, unlocked.
        assertTrue(App.unlockedLevels >= 29);
    }

    @Test
    void theBackKeySuspendsAndContinueResumesPausedUntilAKey() throws Exception {
        GameScene game = toPlay();
        claimTopLeft(game);
        int steps = game.percent;
        tap(SOFT_RIGHT);
        frames(3);
        assertSame(App.menu, GameCore.core.screen);
        // Suspending preselects Continue (item 1).
        assertEquals(1, App.menu.selected);
        tap(FIRE);
        frames(3);
        assertSame(game, GameCore.core.screen);
        assertEquals(steps, game.percent);
        // Resuming waits with musicPending set until a key clears it.
        assertTrue(GameCore.core.musicPending);
        tap(FIRE);
        assertFalse(GameCore.core.musicPending);
    }

    @Test
    void highScoresAreShownAndKeptForTheNextStart() throws Exception {
        toMenu();
        App.highScores[0] = 9999;
        App.highScoreNames[0] = "XYZ";
        // Item 3 shows the table and back returns to the list; a restart that keeps the files
        // still has the edited entry.
        choose(3);
        assertEquals(3, menuState());
        tap(SOFT_RIGHT);
        assertEquals(2, menuState());
        start(true);
        assertEquals(9999, App.highScores[0]);
        assertEquals("XYZ", App.highScoreNames[0]);
    }

    @Test
    void optionsChangeMusicSoundControlsProgressAndAreKept() throws Exception {
        toMenu();
        App.unlockedLevels = 5;
        choose(2);
        // In options, 9 toggles music, 10 sound, 11 steps controlMode, 12 resets progress to 0,
        // and 13 returns to the main list with Options (item 2) selected.
        assertEquals(9, App.menu.selected);
        tap(FIRE);
        assertFalse(App.musicOn);
        tap(DOWN);
        frames(5);
        tap(FIRE);
        assertFalse(App.soundOn);
        tap(DOWN);
        frames(5);
        tap(FIRE);
        assertEquals(1, App.controlMode);
        tap(DOWN);
        frames(5);
        tap(FIRE);
        assertEquals(0, App.unlockedLevels);
        tap(DOWN);
        frames(5);
        tap(FIRE);
        assertEquals(2, App.menu.selected);
        App.unlockedLevels = 3;
        App.saveSettings();
        start(true);
        assertFalse(App.musicOn);
        assertFalse(App.soundOn);
        assertEquals(1, App.controlMode);
        assertEquals(3, App.unlockedLevels);
    }

    @Test
    void theGalleryShowsPicturesOfUnlockedLevelsAndCoversOfLockedOnes() throws Exception {
        toMenu();
        App.unlockedLevels = 1;
        choose(4);
        // Item 4 opens the gallery (state 8) on level 0, which is unlocked and so has preview
        // sprites.
        assertEquals(8, menuState());
        Geometry preview = get(App.menu, "previewSprites");
        assertNotNull(preview.frames);
        tap(RIGHT);
        // On a locked level the preview is released and a cover image is shown instead.
        assertNull(preview.frames);
        assertNotNull(get(App.menu, "coverImage"));
        tap(FIRE);
        assertEquals(2, menuState());
    }

    @Test
    void helpScrollsWithEasingAndAboutScrollsByItself() throws Exception {
        toMenu();
        choose(5);
        assertEquals(4, menuState());
        hold(DOWN, 3);
        int scroll = num(App.menu, "scrollY");
        // Holding DOWN scrolls up (negative y), and the scroll eases on for a few frames after
        // release before it stops.
        assertTrue(scroll < 0);
        frames(2);
        assertTrue(num(App.menu, "scrollY") < scroll);
        frames(10);
        scroll = num(App.menu, "scrollY");
        frames(2);
        assertEquals(scroll, num(App.menu, "scrollY"));
        tap(SOFT_RIGHT);
        assertEquals(2, menuState());
        // One DOWN from Help reaches About (state 5), which scrolls by itself one pixel a frame.
        choose(1);
        assertEquals(5, menuState());
        scroll = num(App.menu, "scrollY");
        frames(3);
        assertEquals(scroll - 3, num(App.menu, "scrollY"));
        tap(SOFT_RIGHT);
        assertEquals(2, menuState());
    }

    @Test
    void exitSavesTheSettingsAndClosesTheWindow() throws Exception {
        toMenu();
        App.controlMode = 2;
        assertTrue(Window.getWindows()[Window.getWindows().length - 1].isDisplayable());
        // UP from New game wraps to the last item, Exit.
        tap(UP);
        frames(5);
        tap(FIRE);
        // Exit stops the frame loop, leaves no window displayable and writes settings.dat.
        assertFalse(GameCore.core.running);
        for (Window window : Window.getWindows()) assertFalse(window.isDisplayable());
        assertTrue(new File("settings.dat").exists());
        start(true);
        assertEquals(2, App.controlMode);
    }

    @Test
    void musicAndEffectsPlayOrTheGameGoesOnSilent() throws Exception {
        // Each listed music and effect resource decodes with the standard Java sound APIs and is
        // not empty.
        for (String name : new String[] {"/title", "/play1", "/play2", "/play3", "/play4", "/play5", "/end1", "/end2", "/end3", "/end4", "/end5"}) {
            assertTrue(javax.sound.midi.MidiSystem.getSequence(App.class.getResource(name + ".mid")).getTickLength() > 0);
        }
        for (int n = 0; n < 6; n++) {
            assertTrue(javax.sound.sampled.AudioSystem.getAudioInputStream(App.class.getResource("/s" + n + ".wav")).getFrameLength() > 0);
        }
        GameScene game = toPlay();
        hold(RIGHT, 3);
        tap(FIRE);
        hold(RIGHT, 20);
        frames(20);
        assertEquals(3, playState());
    }

    @Test
    void iconifyingPausesPlayUntilAKeyAndStopsAndRestartsMenuMusic() throws Exception {
        GameScene game = toPlay();
        // Hiding and showing during play sets musicPending, and frameCount holds still while it is
        // set.
        GameCore.core.hideNotify();
        GameCore.core.showNotify();
        int frame = GameScene.frameCount;
        frames(10);
        assertTrue(GameCore.core.musicPending);
        assertEquals(frame, GameScene.frameCount);
        // The first key clears it and that same frame advances play by one.
        tap(DOWN);
        assertFalse(GameCore.core.musicPending);
        assertEquals(frame + 1, GameScene.frameCount);
        tap(SOFT_RIGHT);
        frames(3);
        // In the menu, hiding sets musicPending and showing clears it at once.
        GameCore.core.hideNotify();
        assertTrue(GameCore.core.musicPending);
        GameCore.core.showNotify();
        assertFalse(GameCore.core.musicPending);
    }
}
