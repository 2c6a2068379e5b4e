/*
 * Drives the menu screen and GameCore frame by frame through Harness, pressing keys on the core
 * and reading private menu fields by reflection. Probe is a minimal Screen that appends each
 * callback, with the key bits or whether it is still the core's screen, to a list two probes can
 * share, so one ordered log shows how the core calls screens.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Harness.*;
import static unnamed.JobsTest.*;

import java.util.ArrayList;
import java.util.List;

import app.App;
import org.junit.jupiter.api.Test;

/**
 * Rules of the menu screens, and of GameCore's keys and screen switch beneath them.
 */
class GameMenuTest {
    /**
     * A tap followed by five idle frames, which these tests put between cursor moves before the
     * next key or check.
     */
    static void step(int code) {
        tap(code);
        frames(5);
    }

    /**
     * Index of the name-entry letter under the cursor; the tests show it runs from 0 to 35 and
     * wraps.
     */
    static int col() throws Exception {
        return num(App.menu, "letter");
    }

    /** A screen that logs GameCore's calls into a shared list. */
    static final class Probe extends Screen {
        final String name;
        final List<String> log;
        /**
         * When set, the next update asks the core to switch to this screen.
         */
        Screen next;
        int seen;

        Probe(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        public void load() { log.add("load " + name); }
        public void unload() { log.add("unload " + name); }
        public boolean enter() { log.add("enter " + name); return true; }
        public void exit() { log.add("exit " + name); }
        /**
         * Runs inside the core's keyPressed, so the logged bits already include the key even when
         * it is released before the next frame.
         */
        public void keyPressed() { log.add("key " + GameCore.core.keys); }
        public void paint(javax.microedition.lcdui.Graphics g) {}

        public void update() {
            seen = GameCore.core.keys;
            if (next != null) GameCore.core.setScreen(next);
            // Records whether the core still shows this screen right after setScreen; the tests
            // expect true.
            log.add("update " + name + " " + (GameCore.core.screen == this));
        }
    }

    @Test
    void theOptionsListWrapsBothWaysAndControlsCycle() throws Exception {
        toMenu();
        choose(2);
        // Options open on item 9 and UP wraps to 13, so the list spans 9 to 13.
        assertEquals(9, App.menu.selected);
        step(UP);
        assertEquals(13, App.menu.selected);
        step(DOWN);
        assertEquals(9, App.menu.selected);
        step(DOWN);
        step(DOWN);
        // Two DOWNs from 9 reach item 11, where each FIRE steps controlMode 0, 1, 2, 0.
        for (int mode : new int[] {1, 2, 0}) {
            tap(FIRE);
            assertEquals(mode, App.controlMode);
        }
    }

    @Test
    void nameEntryWrapsLettersKeepsTheFirstSlotOnBackAndRanksTiesBelow() throws Exception {
        toMenu();
        App.score = 2000;
        GameCore.core.setScreen(App.menu);
        frames(1);
        // A score of 2000 ties the lowest entries of the table 3000, 2000, 2000 and ranks below
        // them, at index 2, so name entry (state 7) opens.
        assertEquals(7, menuState());
        assertEquals(2, App.rank);
        // Held RIGHT moves once after five frames and again on the next frame, so auto-repeat runs
        // before the release.
        GameCore.core.keyPressed(RIGHT);
        frames(5);
        assertEquals(1, col());
        frames(1);
        assertEquals(2, col());
        GameCore.core.keyReleased(RIGHT);
        tap(RIGHT);
        assertEquals(3, col());
        // Four LEFTs from 3 go 2, 1, 0, then wrap to 35.
        for (int i = 0; i < 4; i++) tap(LEFT);
        assertEquals(35, col());
        // Back on the first slot keeps name entry open.
        tap(SOFT_RIGHT);
        assertEquals(7, menuState());
        assertEquals(0, num(App.menu, "nameSlot"));
        tap(FIRE);
        tap(RIGHT);
        assertEquals(0, col());
        // The name ends as 9AA, so letter 35 is stored as '9' and letter 0 as 'A'.
        tap(FIRE);
        tap(FIRE);
        assertEquals(3, menuState());
        assertArrayEquals(new int[] {3000, 2000, 2000}, App.highScores);
        assertArrayEquals(new String[] {"AAA", "AAA", "9AA"}, App.highScoreNames);
        tap(FIRE);
        App.score = 1000;
        GameCore.core.setScreen(App.menu);
        frames(1);
        // 1000 does not reach the table, so the menu goes straight to the main list (state 2) and
        // the scores stay.
        assertEquals(2, menuState());
        assertArrayEquals(new int[] {3000, 2000, 2000}, App.highScores);
    }

    @Test
    void levelSelectionWrapsAtTheUnlockedMaximumAndBackNeverStartsAGame() throws Exception {
        toMenu();
        App.unlockedLevels = 36;
        tap(FIRE);
        assertEquals(0, num(App.menu, "levelIndex"));
        tap(LEFT);
        // With 36 unlocked, LEFT from 0 wraps to 29, so browsing stops at index 29.
        assertEquals(29, num(App.menu, "levelIndex"));
        tap(RIGHT);
        assertEquals(0, num(App.menu, "levelIndex"));
        tap(SOFT_RIGHT);
        frames(5);
        assertEquals(2, menuState());
        assertSame(App.menu, GameCore.core.screen);
    }

    @Test
    void theLogosRestTwoSecondsOfFramesBeforeTheTitle() throws Exception {
        start(false);
        frames(1);
        assertEquals(40, num(App.menu, "logoRest"));
        // Waits for the rest count to start dropping; 38 more frames leave the logos up and the
        // next one shows the title (state 1).
        for (int f = 0; f < 100 && num(App.menu, "logoRest") == 40; f++) frames(1);
        frames(38);
        assertEquals(6, menuState());
        frames(1);
        assertEquals(1, menuState());
        GameCore.core.frameTime = 100;
        set(App.menu, "state", (byte) 0);
        frames(1);
        // The rest is two seconds of frames, so a frameTime of 100 gives 20.
        assertEquals(20, num(App.menu, "logoRest"));
    }

    @Test
    void coreKeysTapsReachOneUpdateHeldKeysStayAndPhoneCodesMapToBits() throws Exception {
        GameCore core = start(false);
        Probe probe = new Probe("p", new ArrayList<>());
        core.setScreen(probe);
        frames(1);
        core.keyPressed(FIRE);
        core.keyReleased(FIRE);
        assertEquals("key 16", probe.log.get(probe.log.size() - 1));
        frames(1);
        assertEquals(0x10, probe.seen);
        frames(1);
        // A tap reaches exactly one update; the bit is gone on the next.
        assertEquals(0, probe.seen);
        core.keyPressed(LEFT);
        frames(2);
        assertEquals(0x4, probe.seen);
        core.keyReleased(LEFT);
        // Release clears a held bit at once, without waiting for a frame.
        assertEquals(0, core.keys);
        int[] codes = {UP, DOWN, RIGHT, '2', '8', '4', '6', '5', SOFT_LEFT, SOFT_RIGHT, '1'};
        // A key with no bit, such as '1', leaves keys at 0.
        int[] bits = {0x1, 0x2, 0x8, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0};
        for (int i = 0; i < codes.length; i++) {
            core.keyPressed(codes[i]);
            assertEquals(bits[i], core.keys);
            core.keyReleased(codes[i]);
            frames(1);
        }
    }

    @Test
    void coreSwitchesTheScreenSetDuringAnUpdateOnlyAfterIt() throws Exception {
        GameCore core = start(false);
        List<String> log = new ArrayList<>();
        Probe a = new Probe("a", log), b = new Probe("b", log);
        core.setScreen(a);
        frames(1);
        assertEquals(List.of("load a", "enter a", "update a true"), log);
        log.clear();
        a.next = b;
        frames(2);
        // The switch waits until a's update returns; a's exit and unload then run before b's load
        // and enter.
        assertEquals(List.of("update a true", "exit a", "unload a", "load b", "enter b", "update b true"), log);
        assertSame(b, core.screen);
    }
}
