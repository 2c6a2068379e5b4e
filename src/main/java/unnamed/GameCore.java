package unnamed;

import app.App;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game loop on the phone canvas: every frameTime ms the current screen's update() runs and
 * the screen is painted. Keys are kept as held bits in keys.
 */
public final class GameCore extends javax.microedition.lcdui.Canvas implements Runnable {
    public static GameCore core;
    public static javax.microedition.lcdui.Display device;
    public int keys;
    public boolean musicPending;
    public int frameTime = 50;
    Screen screen;
    /**
     * The screen set during an update; the switch waits for the end of that update, so the
     * caller never runs on resources that were unloaded under it.
     */
    private Screen next;
    volatile boolean running;
    /**
     * Keys pressed since the last update, and those of them already released: a tap shorter
     * than a frame still reaches one update.
     */
    private int fresh, released;
    private final javax.microedition.midlet.MIDlet midlet;

    public GameCore(javax.microedition.midlet.MIDlet midlet) {
        this.midlet = midlet;
        core = this;
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            long rest = frameTime - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ex) {}
            }
        }
    }

    final synchronized void frame() {
        if (next != null) {
            if (screen != null) {
                screen.exit();
                screen.unload();
            }
            screen = next;
            next = null;
            screen.load();
            screen.enter();
        }
        screen.update();
        keys &= ~released;
        fresh = released = 0;
        repaint();
    }

    public final void setScreen(Screen screen) {
        next = screen;
    }

    protected final void paint(javax.microedition.lcdui.Graphics g) {
        if (screen != null) screen.paint(g);
    }

    protected final synchronized void keyPressed(int keyCode) {
        keys |= keyBit(keyCode);
        fresh |= keyBit(keyCode);
        if (screen != null) screen.keyPressed();
    }

    protected final synchronized void keyReleased(int keyCode) {
        if ((fresh & keyBit(keyCode)) != 0) released |= keyBit(keyCode);
        else keys &= ~keyBit(keyCode);
    }

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case -1: return 0x1;
            case -2: return 0x2;
            case -3: return 0x4;
            case -4: return 0x8;
            case -5: return 0x10;
            case '2': return 0x100;
            case '8': return 0x200;
            case '4': return 0x400;
            case '6': return 0x800;
            case '5': return 0x1000;
            case -6: return 0x2000;
            case -7: return 0x4000;
        }
        return 0;
    }

    protected final synchronized void hideNotify() {
        App.stopMusic();
        musicPending = true;
        if (screen != null) screen.visibilityChanged(false);
    }

    protected final synchronized void showNotify() {
        if (screen != null) screen.visibilityChanged(true);
    }

    /**
     * Stops the loop and destroys the MIDlet.
     */
    public final void exit(boolean unconditional) {
        running = false;
        midlet.destroy(unconditional);
        javax.microedition.midlet.MIDlet.notifyDestroyed();
    }

    public final byte[] loadBytes(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            byte[] data = in.readAllBytes();
            in.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void readFully(InputStream in, byte[] data, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(data, off, len);
            if (n < 0) throw new EOFException();
            off += n;
            len -= n;
        }
    }
}
