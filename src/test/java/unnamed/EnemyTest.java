/*
 * Checks the enemy's level values, minion limits, wall turns, phase timers, world-3 jumps and shot
 * handling. The tests set Enemy fields by reflection through the harness and call update()
 * themselves, so each step's effect can be read directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Harness.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import app.App;
import org.junit.jupiter.api.Test;

/**
 * The enemy's rules, on level 1-1 (kind 1, level 1) unless told: update() is called directly once
 * the frames' paints are done, so positions stay where the test puts them.
 */
class EnemyTest {
    /**
     * Enters play, reseeds App.random so random choices repeat, and waits for the running frames
     * to settle.
     */
    static Enemy enemy() throws Exception {
        GameScene game = toPlay();
        App.random.setSeed(1);
        Thread.sleep(200);
        return game.enemy;
    }

    @Test
    void setLevelClampsTheLevelAndGivesEachKindItsValues() throws Exception {
        // A fresh Enemy, outside play, takes each kind and level. range shrinks 3 percent of the
        // width per level above 1. For a width of 176 at level 4 this is 176 - 1584 / 100 = 161.
        int w = toPlay().viewWidth;
        Enemy e = new Enemy();
        // kind, level asked, level kept, stepSize, attackChance, attackInterval
        int[][] cases = {{1, 0, 1, 2, 50, 280}, {1, 4, 4, 3, 50, 220}, {1, 11, 10, 4, 50, 100},
            {2, 10, 10, 4, 50, 20}, {3, 1, 1, 2, 100, 280}, {4, 1, 1, 2, 40, 280}, {5, 1, 1, 2, 40, 10}};
        // Each case's array is the failure message, so a failing row names itself.
        for (int[] t : cases) {
            e.kind = (byte) t[0];
            e.setLevel(t[1]);
            String s = Arrays.toString(t);
            assertEquals(t[2], e.level, s);
            assertEquals(t[3], num(e, "stepSize"), s);
            assertEquals(t[4], num(e, "attackChance"), s);
            assertEquals(t[5], num(e, "attackInterval"), s);
            assertEquals(w - (t[2] - 1) * 3 * w / 100, num(e, "range"), s);
        }
    }

    /**
     * Three kind-21 minions move 1 px a tick (256 in 8.8). Difficulty 1 keeps one, the last
     * spawned, and retires the other two by changing their kind and stopping them. Difficulty 0
     * then retires the last.
     */
    @Test
    void setDifficultyKeepsAtMostMaxCountMinionsAndRetiresTheRest() throws Exception {
        Enemy e = enemy();
        SpriteList minions = GameScene.unitGroups[2];
        int[] slot = new int[3];
        for (int i = 0; i < 3; i++) {
            slot[i] = minions.spawn(e.animations, -1, 300, 60 + 20 * i, 100, 0, 21, 3);
            minions.setVelocity(slot[i], 256, 0);
        }
        e.activeCount = 3;
        e.setDifficulty(1);
        assertEquals(1, num(e, "maxCount"));
        assertEquals(1, e.activeCount);
        assertEquals(21, minions.actors[slot[2]].kind);
        for (int i = 0; i < 2; i++) {
            assertNotEquals(21, minions.actors[slot[i]].kind);
            assertEquals(0, minions.actors[slot[i]].velocityX);
        }
        e.setDifficulty(0);
        assertEquals(0, e.activeCount);
        assertNotEquals(21, minions.actors[slot[2]].kind);
    }

    @Test
    void anEnemyMovingIntoTheBorderTurnsBack() throws Exception {
        // Velocities of -768 are 3 px a tick toward the top left. At 88 nothing turns and
        // waitTimer just counts down from 50 to 49. At 16 both axes and both targets flip to +768,
        // and waitTimer becomes 5.
        Enemy e = enemy();
        Actor a = GameScene.unitGroups[3].actors[e.spriteIndex];
        // free in the middle, then into the top left corner: each axis turns
        for (int x : new int[] {88, 16}) {
            a.xPos = a.yPos = x << 8;
            a.velocityX = a.velocityY = -768;
            set(e, "targetVx", -768);
            set(e, "targetVy", -768);
            set(e, "waitTimer", 50);
            e.update();
            int v = x == 16 ? 768 : -768;
            assertEquals(v, a.velocityX, "x " + x);
            assertEquals(v, a.velocityY, "x " + x);
            assertEquals(v, num(e, "targetVx"));
            assertEquals(v, num(e, "targetVy"));
            assertEquals(x == 16 ? 5 : 49, num(e, "waitTimer"));
        }
        assertEquals(20, num(e, "alertness"));
    }

    @Test
    void thePhaseChangesWhenItsTimeRunsOut() throws Exception {
        // With idleTimer 2 the first update only counts down, and the second picks phase 1 or 2
        // from attackChance. After that, idleTimer 1 sends it back to phase 0 with a fresh
        // idleTimer of at least 280.
        Enemy e = enemy();
        // 0 to 1 (attackChance 100) or 2 (0) when idleTimer runs out, then back to 0
        for (int chance : new int[] {100, 0}) {
            set(e, "attackChance", chance);
            set(e, "idleTimer", 2);
            e.update();
            assertEquals(0, num(e, "phase"));
            e.update();
            assertEquals(chance == 100 ? 1 : 2, num(e, "phase"));
            assertEquals(0, num(e, "waitTimer"));
            assertTrue(num(e, "idleTimer") >= 40);
            set(e, "idleTimer", 1);
            e.update();
            assertEquals(0, num(e, "phase"));
            assertTrue(num(e, "idleTimer") >= 280);
        }
        assertTrue(Arrays.asList((String[]) get(App.game, "labels")).contains(App.texts[3]));
    }

    @Test
    void world3JumpsThroughWallsAndItsLandingShakesAndHitsInsideTheImpactBox() throws Exception {
        GameScene game = toPlay();
        // Level 3 with state 6, two frames and a fire press start the level with a kind-3 enemy,
        // as the next assert checks.
        game.level = 3;
        set(game, "state", (byte) 6);
        frames(2);
        tap(FIRE);
        App.random.setSeed(1);
        Thread.sleep(200);
        Enemy e = game.enemy;
        assertEquals(3, e.kind);
        Actor a = GameScene.unitGroups[3].actors[e.spriteIndex];
        a.xPos = 5 << 8;
        a.velocityX = -768;
        set(e, "targetVx", -768);
        set(e, "waitTimer", 50);
        e.update();
        assertEquals(-768, a.velocityX, "kind 3 goes through the border");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            // the cursor is at 0,149: a landing at the centre misses it, one at 10,149 hits it
            for (int x : new int[] {88, 10}) {
                // Lift 1 and dropSpeed -1 make this update the landing, which sets lift to 0,
                // starts a 10-tick recoil and asks for a 400 ms vibration. Only the landing at
                // 10,149, next to the cursor at 0,149, finishes the player.
                a.xPos = x << 8;
                a.yPos = 149 << 8;
                set(e, "lift", (short) 1);
                set(e, "dropSpeed", (short) -1);
                err.reset();
                e.update();
                assertEquals(0, e.lift);
                assertEquals(10, num(e, "recoilTimer"));
                assertTrue(err.toString().contains("vibrate 400 ms"));
                assertEquals(x == 10, game.player.finished, "x " + x);
            }
        } finally {
            // Restores the real error stream, so later output is not swallowed by the buffer.
            System.setErr(old);
        }
        // a jump started on the last tick of phase 1 lands, recoils, and only then goes back to 0
        set(e, "phase", (byte) 1);
        set(e, "idleTimer", 2);
        set(e, "recoilTimer", (short) 0);
        e.update();
        e.update();
        assertEquals(1, num(e, "phase"));
        assertTrue(e.lift > 0);
        // Runs at most 100 updates, so a jump that never lands fails the assert instead of hanging
        // the test.
        for (int i = 0; i < 100 && num(e, "phase") == 1; i++) e.update();
        assertEquals(0, num(e, "phase"));
    }

    @Test
    void shotsStopAtTheBorderAndTurnToTheirHitAnimation() throws Exception {
        Enemy e = enemy();
        SpriteList shots = GameScene.unitGroups[2];
        // x, y, kind, kind after
        int[][] cases = {{88, 100, 22, 22}, {88, -3, 22, 23}, {180, 100, 24, 0}};
        int[] slot = new int[3];
        for (int i = 0; i < 3; i++) {
            slot[i] = shots.spawn(GameScene.loader, -1, 21, cases[i][0], cases[i][1], 0, cases[i][2], 2);
            shots.setVelocity(slot[i], 256, 256);
        }
        e.update();
        for (int i = 0; i < 3; i++) {
            Actor shot = shots.actors[slot[i]];
            assertEquals(cases[i][3], shot.kind, "shot " + i);
            assertEquals(i == 0 ? 256 : 0, shot.velocityX, "shot " + i);
            assertEquals(i == 0 ? 256 : 0, shot.velocityY, "shot " + i);
        }
    }
}
