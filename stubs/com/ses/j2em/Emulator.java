package com.ses.j2em;

import java.awt.Window;

/**
 * Stand-in for the desktop phone emulator that hosts the MIDlet, which cannot be had. It does
 * only the host's part the runtime relies on: main creates and starts the game's MIDlet,
 * destroyApp destroys it, releaseResources closes the windows (and ends the process when it was
 * started through main), and vibrate, a desktop having no vibrator, writes a line to standard
 * error.
 */
public final class Emulator {
    private static final Emulator instance = new Emulator();
    // the MIDlet started by main; null when the runtime is used without main (tests)
    private javax.microedition.midlet.MIDlet midlet;

    public static Emulator getInstance() {
        return Emulator.instance;
    }

    public void releaseResources() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        if (this.midlet != null) {
            System.exit(0);
        }
    }

    public void vibrate(int ms) {
        System.err.println("vibrate " + ms + " ms");
    }

    public void destroyApp() {
        if (this.midlet != null) {
            this.midlet.destroy(true);
        }
        javax.microedition.midlet.MIDlet.notifyDestroyed();
    }

    public static void main(String[] args) {
        Emulator.instance.midlet = new app.App();
        Emulator.instance.midlet.start();
    }
}
