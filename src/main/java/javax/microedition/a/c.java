package javax.microedition.a;

import java.awt.Component;

public abstract class c {
    // kept for the canvas's life and never cleared: screens draw only what changed
    final f buffer = f.a(240, 320);
    // the window's component showing this canvas; set by b while the canvas is shown
    volatile Component view;

    public static int i() {
        return 240;
    }

    public static int h() {
        return 320;
    }

    protected abstract void paint(e g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    public final void repaint() {
        // b paints the window under the same lock, so it never shows a half drawn frame
        synchronized (this.buffer) {
            e g = this.buffer.a();
            try {
                this.paint(g);
            }
            finally {
                g.graphics.dispose();
            }
        }
        Component view = this.view;
        if (view != null) {
            view.repaint();
        }
    }
}
