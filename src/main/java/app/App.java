package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.GameCore;
import unnamed.GameMenu;
import unnamed.GameScene;

/**
 * The MIDlet: starts the game and holds the state every screen shares.
 */
public final class App extends javax.microedition.midlet.MIDlet {

    public static GameScene game;
    public static GameMenu menu;
    public static BitmapFont font;
    public static String[] texts;
    public static Random random;
    public static int score;
    public static int rank = -1;
    public static int[] highScores = new int[3];
    public static String[] highScoreNames = new String[3];
    public static byte unlockedLevels;
    // Control mode: 0 toggle, 1 hold fire to draw, 2 always draw.
    public static byte controlMode;
    public static boolean loading;
    public static boolean dialogVisible;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean vibrationEnabled = true;
    public static int textLines;
    // sin of 0..449 degrees x 256, so sinTable[a + 90] is the cosine.
    public static int[] sinTable;

    private static String[] pageLines = new String[0];
    private static int pageWidth;
    private static int pageHeight;
    // One player per music file, made once: the player has no close, so new ones would pile up.
    private static HashMap<String, javax.microedition.media.MidiPlayer> musicPlayers = new HashMap<>();
    private static javax.microedition.media.MidiPlayer music;
    private static javax.microedition.media.WavPlayer[] sounds = new javax.microedition.media.WavPlayer[6];

    protected void startApp() {
        new GameCore(this);
        GameCore.device = display;
        random = new Random();
        font = new BitmapFont("/font");
        texts = loadText("/texts.txt", null, 0);
        sinTable = new int[450];
        for (int i = 0; i < 450; i++) {
            sinTable[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 256);
        }

        musicOn = true;
        soundOn = true;
        controlMode = 0;
        unlockedLevels = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream("settings.dat"))) {
            musicOn = in.readBoolean();
            soundOn = in.readBoolean();
            controlMode = in.readByte();
            unlockedLevels = in.readByte();
        } catch (Exception ex) {
        }

        int[] scores = {3000, 2000, 1000};
        String[] names = {"AAA", "AAA", "AAA"};
        try (DataInputStream in = new DataInputStream(new FileInputStream("records.dat"))) {
            int[] sc = new int[3];
            String[] nm = new String[3];
            for (int i = 0; i < 3; i++) {
                sc[i] = in.readInt();
                nm[i] = in.readUTF();
            }
            scores = sc;
            names = nm;
        } catch (Exception ex) {
        }
        highScores = scores;
        highScoreNames = names;

        menu = new GameMenu();
        game = new GameScene();
        display.setCurrent(GameCore.core);
        GameCore.core.setScreen(menu);
        GameCore.core.start();
    }

    protected void destroyApp() {
        stopMusic();
    }

    public static int approach(int v, int target, int step) {
        if (v < target) {
            return Math.min(v + step, target);
        }
        return Math.max(v - step, target);
    }

    // v kept between the two bounds, given in either order (track segments run both ways).
    public static int clamp(int v, int a, int b) {
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), v));
    }

    public static int sign(int v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    public static int random(int n) {
        return random.nextInt(n);
    }

    // a..b inclusive; a narrow map can give a > b, then the bounds are swapped.
    public static int random(int a, int b) {
        if (a > b) {
            int t = a;
            a = b;
            b = t;
        }
        return a + random.nextInt(b - a + 1);
    }

    public static synchronized void playMusic(String name, int loop) {
        stopMusic();
        if (!musicOn) {
            return;
        }
        try {
            javax.microedition.media.MidiPlayer p = musicPlayers.get(name);
            if (p == null) {
                p = new javax.microedition.media.MidiPlayer(App.class.getResourceAsStream(name));
                musicPlayers.put(name, p);
                if (loop == 1) {
                    p.setLoopCount(-1);
                }
            }
            music = p;
            p.start();
        } catch (Throwable ex) {
            // No audio device (or a bad file): the game goes on silent.
        }
    }

    public static synchronized void stopMusic() {
        if (music != null) {
            try {
                // Stops and marks it not ready, so the next start() begins at the start.
                music.deallocate();
            } catch (Throwable ex) {
            }
            music = null;
        }
    }

    public static void playSound(int n) {
        if (!soundOn) {
            return;
        }
        try {
            if (sounds[n] == null) {
                sounds[n] = new javax.microedition.media.WavPlayer(App.class.getResourceAsStream("/s" + n + ".wav"));
            }
            // deallocate() stops and marks it not ready, then start() rewinds and starts:
            // prefetch() alone does not rewind a player still marked as playing after its clip
            // ended.
            sounds[n].deallocate();
            sounds[n].start();
        } catch (Throwable ex) {
        }
    }

    public static String[] loadText(String name, BitmapFont font, int width) {
        ArrayList<String> out = new ArrayList<>();
        try (InputStream in = App.class.getResourceAsStream(name)) {
            String all = new String(in.readAllBytes(), "ISO-8859-1").replace("\r", "");
            if (all.endsWith("\n")) {
                all = all.substring(0, all.length() - 1);
            }
            for (String line : all.split("\n", -1)) {
                if (font == null || font.stringWidth(line) <= width) {
                    out.add(line);
                    continue;
                }
                // Word wrap: a word that does not fit starts the next line.
                String current = "";
                for (String word : line.split(" ")) {
                    String joined = current.isEmpty() ? word : current + " " + word;
                    if (!current.isEmpty() && font.stringWidth(joined) > width) {
                        out.add(current);
                        joined = word;
                    }
                    current = joined;
                }
                out.add(current);
            }
        } catch (Exception ex) {
        }
        return out.toArray(new String[0]);
    }

    public static void setText(String[] lines, int w, int h) {
        pageLines = lines;
        pageWidth = w;
        pageHeight = h;
        textLines = lines.length;
    }

    public static void drawPage(Graphics g, int x, int y, int scroll, int colour) {
        g.setColor(colour);
        g.fillRect(x, y, pageWidth, pageHeight);
        int lineY = y + scroll;
        for (int i = 0; i < pageLines.length; i++, lineY += font.maxHeight) {
            // Only the lines that reach into the page.
            if (lineY + font.maxHeight > y && lineY < y + pageHeight) {
                font.drawString(g, pageLines[i], x + (pageWidth >> 1), lineY, 1);
            }
        }
    }

    public static void drawLoading(Graphics g) {
        int w = javax.microedition.lcdui.Canvas.getWidth();
        int h = javax.microedition.lcdui.Canvas.getHeight();
        g.setColor(3485569);
        g.fillRect(0, 0, w, h);
        font.drawString(g, texts[1], w >> 1, h >> 1, 17);
    }

    // No dialog exists in this game.
    public static void drawForeground(Graphics g) {
    }

    public static void closeDialog() {
        dialogVisible = false;
    }

    // The last world is won; the progress GameScene recorded is kept.
    public static void endGame() {
        saveSettings();
    }

    public static void saveSettings() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("settings.dat"))) {
            out.writeBoolean(musicOn);
            out.writeBoolean(soundOn);
            out.writeByte(controlMode);
            out.writeByte(unlockedLevels);
        } catch (Exception ex) {
        }
    }

    public static void saveRecords() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("records.dat"))) {
            for (int i = 0; i < 3; i++) {
                out.writeInt(highScores[i]);
                out.writeUTF(highScoreNames[i]);
            }
        } catch (Exception ex) {
        }
    }
}
