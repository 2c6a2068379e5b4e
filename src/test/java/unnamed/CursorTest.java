package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Harness.*;
import static unnamed.JobsTest.hold;

import java.util.Arrays;

import app.App;
import org.junit.jupiter.api.Test;

/**
 * The cursor's rules in play on level 1-1: it starts at 0,149 on the left border of the 176 x 300
 * field, fleeing (on the border), at 3 px a frame.
 */
class CursorTest {
    /** Play, repeatable, with the enemies frozen once the paints (which move sprites) are done. */
    static Cursor frozen() throws Exception {
        Cursor c = toPlay().player;
        App.random.setSeed(1);
        c.setCommand((byte) 3, 10000);
        Thread.sleep(200);
        return c;
    }

    @Test
    void fireTogglesHoldsOrAlwaysDrawsByTheControlMode() throws Exception {
        Cursor c = frozen();
        // 0, toggle: fire switches between running on the border and drawing
        hold(RIGHT, 2);
        assertFalse(c.extending);
        hold(FIRE, 2);
        assertFalse(c.fleeing, "a held fire toggles once");
        hold(RIGHT, 2);
        assertTrue(c.extending);
        tap(FIRE);
        assertTrue(c.fleeing);

        // 1, hold: draws while fire is held, and a release pulls the line back
        App.controlMode = 1;
        frames(2);
        GameCore.core.keyPressed(FIRE);
        hold(RIGHT, 2);
        assertTrue(c.extending);
        assertFalse(c.fleeing);
        GameCore.core.keyReleased(FIRE);
        frames(1);
        assertTrue(c.fleeing);
        assertFalse(c.extending);
        hold(RIGHT, 2);
        assertFalse(c.extending);

        // 2, always: fire never stops the drawing
        App.controlMode = 2;
        tap(FIRE);
        tap(FIRE);
        assertFalse(c.fleeing);
        hold(RIGHT, 2);
        assertTrue(c.extending);
        tap(FIRE);
        assertFalse(c.fleeing);
        assertTrue(c.extending);
        assertEquals(6, c.getX());
    }

    @Test
    void fleeingPullsTheLineBackAndTheBorderEndsDrawing() throws Exception {
        Cursor c = frozen();
        tap(FIRE);
        hold(RIGHT, 4);
        hold(DOWN, 4);
        assertEquals(3, c.route.pointCount);
        // (0,149) (12,149) (12,161): back 6 px a frame, each corner reached is dropped
        tap(FIRE);
        assertEquals(155, c.getY());
        frames(1);
        assertEquals(2, c.route.pointCount);
        assertEquals(149, c.getY());
        frames(1);
        assertEquals(6, c.getX());
        frames(1);
        assertEquals(1, c.route.pointCount);
        assertFalse(c.extending);
        assertTrue(c.fleeing);
        frames(1);
        assertEquals(0, c.getX());
        // walking back along the line to the border also ends the drawing
        tap(FIRE);
        hold(RIGHT, 4);
        hold(LEFT, 4);
        assertFalse(c.extending);
        assertTrue(c.fleeing);
        assertEquals(0, c.getX());
    }

    @Test
    void crossingTheLineCostsALifeAndTheLastLifeStaysAtZero() throws Exception {
        Cursor c = frozen();
        tap(FIRE);
        hold(RIGHT, 8);
        hold(DOWN, 4);
        hold(LEFT, 4);
        // up across the first segment
        hold(UP, 8);
        assertTrue(c.finished);
        frames(60);
        assertFalse(c.finished);
        assertEquals(2, c.lives);
        assertEquals("x2", App.game.livesText);
        assertEquals(0, c.getX());
        assertEquals(149, c.getY());

        c.lives = 1;
        c.die();
        frames(60);
        assertEquals(0, c.lives);
        frames(60);
        assertEquals(0, c.lives);
        assertTrue(c.finished);
        assertEquals("x0", App.game.livesText);
    }

    @Test
    void aBlockerPushesTheCursorBack() throws Exception {
        Cursor c = frozen();
        Actor blocker = GameScene.unitGroups[0].actors[0];
        assertEquals(40, blocker.kind);
        blocker.xPos = 10 << 8;
        blocker.yPos = 149 << 8;
        // a step from the border: back onto it, and the drawing ends
        tap(FIRE);
        hold(RIGHT, 3);
        assertEquals(0, c.getX());
        assertEquals(1, c.route.pointCount);
        assertFalse(c.extending);
        // further in: pushed back a step each frame, still drawing
        blocker.xPos = 30 << 8;
        hold(RIGHT, 10);
        assertEquals(21, c.getX());
        assertTrue(c.extending);
        assertFalse(c.finished);
    }

    @Test
    void closingKeepsTheEnemysSideAndScoresMinionsCaughtInTheOther() throws Exception {
        Cursor c = frozen();
        GameScene game = App.game;
        Enemy enemy = game.enemy;
        // the enemy above a line at y 140, on the smaller side; a minion below it
        for (Actor a : GameScene.unitGroups[3].actors) a.yPos -= 100 << 8;
        short minion = GameScene.unitGroups[2].spawn(enemy.animations, -1, 300, 100, 200, 0, 21, 3);
        enemy.activeCount = 1;
        hold(UP, 3);
        tap(FIRE);
        hold(RIGHT, 60);
        assertFalse(c.extending);
        assertTrue(game.map.containsPoint(88, 50));
        assertFalse(game.map.containsPoint(88, 200));
        int gain = game.percent;
        assertTrue(gain > 50 && gain < 60);
        assertEquals(0, enemy.activeCount);
        assertNotEquals(21, GameScene.unitGroups[2].actors[minion].kind);
        assertTrue(Arrays.asList((String[]) get(game, "labels")).contains("200"));
        // the fill score, 50 for the blocker and 200 for the minion caught below the line
        assertEquals((10 + gain / 2) * gain + 250, num(game, "score"));
    }

    @Test
    void commandsChangeTheSpeedForATimeAndAddLivesUpToNine() throws Exception {
        Cursor c = toPlay().player;
        c.setCommand((byte) 1, 2);
        hold(UP, 1);
        assertEquals(144, c.getY());
        hold(UP, 1);
        assertEquals(141, c.getY());
        assertEquals(0, c.command);
        c.setCommand((byte) 2, 2);
        hold(UP, 1);
        assertEquals(140, c.getY());
        hold(UP, 1);
        assertEquals(137, c.getY());
        c.setCommand((byte) 4, 0);
        assertEquals(4, c.lives);
        assertEquals("x4", App.game.livesText);
        assertEquals(0, c.command);
        c.lives = 9;
        c.setCommand((byte) 4, 0);
        assertEquals(9, c.lives);
    }
}
