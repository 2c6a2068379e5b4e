/*
 * Plays the first level through Harness, then forces GameScene fields by reflection to check stage
 * targets and times, label slots, the roamer, the move to the next world and continue versus new
 * game. complete ends a stage and starts the next, roamer waits for one to spawn, look samples the
 * background and level pictures, and has searches the label slots.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Harness.*;

import java.util.Arrays;

import app.App;
import org.junit.jupiter.api.Test;

/**
 * Rules of play: targets, time, labels, the roamer, world change, suspension.
 */
class GameSceneTest {
    /**
     * Forcing 100% ends the stage; once phase reaches 2 the first FIRE counts the bonus and the
     * second starts the next stage.
     */
    static void complete(GameScene game) throws Exception {
        game.percent = 100;
        for (int f = 0; f < 300 && num(game, "phase") < 2; f++) frames(1);
        tap(FIRE);
        tap(FIRE);
        frames(3);
    }

    static Actor roamer(GameScene game) {
        for (int f = 0; f < 200 && game.roamerIndex == -1; f++) frames(1);
        return GameScene.unitGroups[2].actors[game.roamerIndex];
    }

    static int[] look(GameScene game) throws Exception {
        Geometry picture = get(game, "background");
        return new int[] {pixel(picture.frames[0].image, 88, 150), pixel(game.levelImage, 88, 150)};
    }

    static boolean has(GameScene game, String label) throws Exception {
        return Arrays.asList((String[]) get(game, "labels")).contains(label);
    }

    @Test
    void eachStageHasItsTargetAndEachWorldItsTime() throws Exception {
        GameScene game = toPlay();
        // Each case is world, stage, target percent and seconds: the target changes from stage to
        // stage while the time follows the world.
        int[][] cases = {{1, 1, 70, 300}, {1, 2, 80, 300}, {3, 4, 85, 240}};
        for (int[] c : cases) {
            Arrays.fill((String[]) get(game, "labels"), null);
            game.level = (byte) c[0];
            game.subLevel = (byte) c[1];
            set(game, "state", (byte) 6);
            frames(2);
            assertEquals(c[3], num(game, "timeLeft"));
            assertTrue(has(game, App.texts[5] + c[2] + "%"));
            tap(FIRE);
            // One point under the target keeps play going (state 3); reaching it ends the stage
            // (state 4).
            game.percent = c[2] - 1;
            frames(1);
            assertEquals(3, JobsTest.playState());
            game.percent = c[2];
            frames(1);
            assertEquals(4, JobsTest.playState());
        }
    }

    @Test
    void labelsTakeTheHighestFreeSlotRiseAndLiveDurationPlusOneUpdates() throws Exception {
        GameScene game = toPlay();
        game.player.setCommand((byte) 3, 10000);
        String[] labels = get(game, "labels");
        short[] at = get(game, "labelPositions");
        Arrays.fill(labels, null);
        // Free slots are taken from 9 downward; slot 9 gets a life of 2 and the others 50.
        for (int i = 9; i >= 0; i--) assertEquals(i, game.addLabel(10, 20, "L" + i, i == 9 ? 2 : 50, 0));
        String[] full = labels.clone();
        // With all ten slots taken the label is refused with -1 and nothing is overwritten.
        assertEquals(-1, game.addLabel(10, 20, "more", 5, 0));
        assertArrayEquals(full, labels);
        frames(2);
        assertEquals("L9", labels[9]);
        // Each label has four shorts, so slot 9's y is at 37; it rose from 20 to 18 in two
        // updates.
        assertEquals(18, at[37]);
        frames(1);
        // Gone on the third update: a life of 2 lasts 3 updates.
        assertNull(labels[9]);
        int w = App.font.stringWidth("+5%");
        int right = game.levelImage.getWidth();
        assertEquals(9, game.addLabel(right, 0, "+5%", 20, 3));
        // At the right edge the label is pulled in to the right edge minus its width minus 5, and
        // its y becomes 5.
        assertEquals(right - w - 5, at[36]);
        assertEquals(5, at[37]);
    }

    @Test
    void aRoamerCaughtInAClaimScoresAndRespawnsAfter200Frames() throws Exception {
        GameScene game = toPlay();
        Actor roamer = roamer(game);
        assertEquals(41, roamer.kind);
        game.player.setCommand((byte) 3, 10000);
        // Positions are in 1/256 pixel, so this puts the roamer at pixel (5, 5), inside the corner
        // claimTopLeft encloses.
        roamer.xPos = 5 << 8;
        roamer.yPos = 5 << 8;
        JobsTest.claimTopLeft(game);
        assertEquals(-1, game.roamerIndex);
        // The capture shows 150 as a label and starts a 200-frame cooldown.
        assertTrue(has(game, "150"));
        assertEquals(200, num(game, "cooldown"));
        game.player.setCommand((byte) 0, 0);
        frames(199);
        assertEquals(1, num(game, "cooldown"));
        // An alive kind 13 appears in group 2 only on the frame the cooldown runs out.
        assertFalse(Arrays.stream(GameScene.unitGroups[2].actors).anyMatch(a -> a.state == 2 && a.kind == 13));
        frames(1);
        assertTrue(Arrays.stream(GameScene.unitGroups[2].actors).anyMatch(a -> a.state == 2 && a.kind == 13));
    }

    @Test
    void theRoamerTouchingTheCursorShowsTheAlternatePictureUntilTheStageEnds() throws Exception {
        GameScene game = toPlay();
        Actor roamer = roamer(game);
        int[] normal = look(game);
        roamer.xPos = 0;
        roamer.yPos = (game.player.getY() + 3) << 8;
        game.updateTarget(true);
        frames(1);
        assertTrue((Boolean) get(game, "alternate"));
        assertEquals(-1, game.roamerIndex);
        int[] alternate = look(game);
        // Both the background frame and the level picture change.
        assertNotEquals(normal[0], alternate[0]);
        assertNotEquals(normal[1], alternate[1]);
        complete(game);
        assertFalse((Boolean) get(game, "alternate"));
        assertArrayEquals(normal, look(game));
    }

    @Test
    void theLastStageOfAWorldStartsTheNextWorldAndProgressOnlyGrows() throws Exception {
        GameScene game = toPlay();
        // Stage 6 is the last of a world, so finishing it moves to world 2, stage 1, with enemy
        // kind 2 and six levels unlocked.
        game.subLevel = 6;
        complete(game);
        assertEquals(2, game.level);
        assertEquals(1, game.subLevel);
        assertEquals(2, game.enemy.kind);
        assertEquals(6, App.unlockedLevels);
        // With more already unlocked, finishing a stage leaves the count at 20.
        App.unlockedLevels = 20;
        tap(FIRE);
        complete(game);
        assertEquals(2, game.subLevel);
        assertEquals(20, App.unlockedLevels);
    }

    @Test
    void continueKeepsUnitsAndScoreWhileANewGameStartsAfresh() throws Exception {
        GameScene game = toPlay();
        JobsTest.claimTopLeft(game);
        int score = num(game, "score");
        int points = game.map.pointCount;
        Actor enemy = GameScene.unitGroups[3].actors[game.enemy.spriteIndex];
        int x = enemy.xPos, y = enemy.yPos;
        // Back suspends to the menu, and FIRE on the preselected Continue returns to the same
        // GameScene.
        tap(SOFT_RIGHT);
        frames(3);
        assertEquals(2, JobsTest.menuState());
        tap(FIRE);
        frames(3);
        assertSame(game, GameCore.core.screen);
        assertEquals(score, num(game, "score"));
        assertEquals(points, game.map.pointCount);
        // The same enemy object survives, alive (state 2) at its old position.
        assertSame(enemy, GameScene.unitGroups[3].actors[game.enemy.spriteIndex]);
        assertEquals(2, enemy.state);
        assertEquals(x, enemy.xPos);
        assertEquals(y, enemy.yPos);
        // FIRE ends the pause, back suspends again, UP moves to New game and two FIREs start the
        // first level anew: score 0, five map points, three lives.
        tap(FIRE);
        tap(SOFT_RIGHT);
        frames(3);
        tap(UP);
        frames(5);
        tap(FIRE);
        tap(FIRE);
        frames(4);
        assertSame(game, GameCore.core.screen);
        assertEquals(0, num(game, "score"));
        assertEquals(5, game.map.pointCount);
        assertEquals(3, game.player.lives);
    }
}
