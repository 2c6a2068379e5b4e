package javax.microedition.lcdui;

import java.awt.Component;

public abstract class Canvas {
    // kept for the canvas's life and never cleared: screens draw only what changed
    final Image buffer = Image.createImage(240, 320);
    // the window's component showing this canvas; set by Display while the canvas is shown
    volatile Component view;

    public static int getWidth() {
        return 240;
    }

    public static int getHeight() {
        return 320;
    }

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    public final void repaint() {
        // Display paints the window under the same lock, so it never shows a half drawn frame
        synchronized (this.buffer) {
            Graphics g = this.buffer.getGraphics();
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
