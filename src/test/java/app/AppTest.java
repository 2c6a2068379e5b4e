/*
 * Checks App's static helpers, text loading, saved files, audio calls and sine table, mostly by
 * calling App's static members directly and reading its static fields. All tests share those
 * fields, so a test that depends on saved state deletes or writes the files first. The start
 * helper runs a fresh App the way the host would, which makes it read settings and records. It
 * then ends the game loop, so the test inspects fields while no frames are running.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.ses.j2em.Emulator;
import org.junit.jupiter.api.Test;
import unnamed.BitmapFont;
import unnamed.GameCore;

/**
 * App's own rules: the number helpers, texts, saved files, sound and the sine table.
 */
class AppTest {
    /** Starts the MIDlet as the host does, then stops its loop and closes its window. */
    static void start() {
        // Releases the emulator's resources from any earlier start and zeroes App.score, so each
        // start begins from the same state. The exit(true) call on GameCore.core then ends the
        // loop that start began.
        Emulator.getInstance().releaseResources();
        App.score = 0;
        new App().start();
        GameCore.core.exit(true);
    }

    /**
     * Joining the lines with spaces and splitting on runs of spaces gives the word sequence
     * whatever the line breaks. For example, an empty line between "a" and "b" gives "a  b", which
     * splits to a, b. A leading space yields one "" entry, and remove("") drops only that first
     * one.
     */
    static List<String> words(String[] lines) {
        List<String> words = new ArrayList<>(Arrays.asList(String.join(" ", lines).split(" +")));
        words.remove("");
        return words;
    }

    /**
     * The first two clamps show the bounds work in either order. approach(8, 9, 2) gives 9, not
     * 10, and approach(1, 0, 2) gives 0, because a step never passes the target.
     */
    @Test
    void clampTakesBoundsInEitherOrderApproachStopsAtTheTargetSignIsThreeWay() {
        assertEquals(5, App.clamp(9, 0, 5));
        assertEquals(5, App.clamp(9, 5, 0));
        assertEquals(0, App.clamp(-3, 5, 0));
        assertEquals(3, App.clamp(3, 5, 0));
        assertEquals(7, App.approach(5, 9, 2));
        assertEquals(9, App.approach(8, 9, 2));
        assertEquals(3, App.approach(5, 0, 2));
        assertEquals(0, App.approach(1, 0, 2));
        assertEquals(4, App.approach(4, 4, 2));
        assertEquals(1, App.sign(7));
        assertEquals(-1, App.sign(-7));
        assertEquals(0, App.sign(0));
    }

    @Test
    void randomRangeIncludesBothBoundsGivenInEitherOrder() {
        // A fixed seed makes the 300 draws repeatable. Each draw asks for 7 to 9 in both orders,
        // and all three values must turn up.
        App.random = new Random(1);
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 300; i++) {
            int v = App.random(7, 9), w = App.random(9, 7);
            assertTrue(v >= 7 && v <= 9 && w >= 7 && w <= 9);
            seen[v - 7] = true;
            seen[w - 7] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true}, seen);
        assertEquals(4, App.random(4, 4));
    }

    @Test
    void loadTextWrapsWholeWordsToTheWidthAndKeepsEmptyLines() {
        BitmapFont font = new BitmapFont("/font");
        // A null font with width 0 gives the lines unwrapped, which is the reference for the word
        // list and the count of empty lines.
        String[] raw = App.loadText("/help.txt", null, 0);
        int empty = Collections.frequency(Arrays.asList(raw), "");
        // Width 1 puts every word on its own line, so the only lines allowed past the width are
        // single words, which have no space.
        for (int width : new int[] {235, 1}) {
            String[] lines = App.loadText("/help.txt", font, width);
            assertTrue(lines.length > raw.length);
            assertEquals(words(raw), words(lines));
            assertEquals(empty, Collections.frequency(Arrays.asList(lines), ""));
            for (String line : lines) {
                assertTrue(font.stringWidth(line) <= width || !line.contains(" "), line);
            }
        }
        assertEquals("Enter your name", App.loadText("/texts.txt", null, 0)[10]);
        // A missing resource yields an empty array rather than an exception.
        assertEquals(0, App.loadText("/missing.txt", font, 100).length);
    }

    @Test
    void settingsAndRecordsAreWrittenInTheWorkingDirectoryAndReadAtStart() throws Exception {
        // With both files gone, start must fall back to the defaults checked next.
        new File("settings.dat").delete();
        new File("records.dat").delete();
        start();
        assertTrue(App.musicOn && App.soundOn);
        assertEquals(0, App.controlMode);
        assertEquals(0, App.unlockedLevels);
        assertArrayEquals(new int[] {3000, 2000, 1000}, App.highScores);
        App.musicOn = false;
        App.controlMode = 2;
        App.unlockedLevels = 29;
        App.highScores = new int[] {9, 8, 7};
        App.highScoreNames = new String[] {"ABC", "DEF", "GHI"};
        App.saveSettings();
        App.saveRecords();
        assertTrue(new File("settings.dat").isFile() && new File("records.dat").isFile());
        start();
        assertFalse(App.musicOn);
        assertTrue(App.soundOn);
        assertEquals(2, App.controlMode);
        assertEquals(29, App.unlockedLevels);
        assertArrayEquals(new int[] {9, 8, 7}, App.highScores);
        assertArrayEquals(new String[] {"ABC", "DEF", "GHI"}, App.highScoreNames);
        // Overwriting records.dat with these seven bytes makes the next start fall back to the
        // default scores, with AAA for each name.
        try (FileOutputStream out = new FileOutputStream("records.dat")) {
            out.write(new byte[] {0, 0, 0, 9, 0, 3, 'A'});
        }
        start();
        assertArrayEquals(new int[] {3000, 2000, 1000}, App.highScores);
        assertArrayEquals(new String[] {"AAA", "AAA", "AAA"}, App.highScoreNames);
        // Removing the files again lets later starts read the defaults.
        new File("settings.dat").delete();
        new File("records.dat").delete();
    }

    @Test
    void musicAndSoundWithoutAnAudioDeviceFailSilently() {
        App.musicOn = true;
        App.soundOn = true;
        // Playing twice, playing a missing file, stopping twice and every sound 0 to 5 must all
        // return without throwing.
        assertDoesNotThrow(() -> {
            App.playMusic("/title.mid", 1);
            App.playMusic("/title.mid", 1);
            App.playMusic("/missing.mid", 0);
            App.stopMusic();
            App.stopMusic();
            for (int n = 0; n < 6; n++) App.playSound(n);
            App.playSound(0);
        });
    }

    @Test
    void theSineTableGives256AtNinetyAndTheCosineNinetyFurther() {
        // The table has 360 plus 90 entries, so the cosine of any angle 0 to 359 is sin[angle +
        // 90]. Values are scaled by 256, so sin 30 = 0.5 reads as 128.
        start();
        int[] sin = App.sinTable;
        assertEquals(450, sin.length);
        assertEquals(0, sin[0]);
        assertEquals(256, sin[90]);
        assertEquals(0, sin[180]);
        assertEquals(-256, sin[270]);
        assertEquals(128, sin[30]);
        assertEquals(128, sin[60 + 90]);
        assertEquals(256, sin[359 + 90]);
    }
}
