package javax.microedition.midlet;

import com.ses.j2em.Emulator;

/**
 * Subclasses supply startApp() and destroyApp(); start() and destroy(boolean) are final and only
 * forward to them.
 */
public abstract class MIDlet {
    public javax.microedition.lcdui.Display display = new javax.microedition.lcdui.Display();

    public static void notifyDestroyed() {
        Emulator.getInstance().releaseResources();
    }

    protected abstract void startApp();

    protected abstract void destroyApp();

    public final void start() {
        this.startApp();
    }

    /**
     * destroyApp() runs before display is cleared, so destroyApp() can still use display.
     */
    public final void destroy(boolean force) {
        this.destroyApp();
        this.display = null;
    }
}
