/*
 * Shows one Canvas at a time in a fixed-size desktop window and feeds it input. The window is
 * built lazily by open() on the first setCurrent; after that, setCurrent only re-points which
 * Canvas the window draws. The AWT component paints the shown Canvas's off-screen buffer. Key
 * events are mapped to phone key codes and passed on once per press and once per release.
 * Minimising and restoring the window become hideNotify and showNotify, and closing it destroys
 * the app through the emulator.
 */
package javax.microedition.lcdui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;

import com.ses.j2em.Emulator;

public final class Display {
    private java.awt.Canvas view;
    private volatile Canvas shown;
    // phone keys held down: the desktop's auto-repeat presses are not passed on
    private final HashSet<Integer> held = new HashSet<>();

    public final void setCurrent(Canvas canvas) {
        if (this.view == null) {
            this.open();
        }
        // The old canvas loses its view, so its later repaint() calls stop repainting the window;
        // only the shown canvas points at it.
        Canvas old = this.shown;
        if (old != null) {
            old.view = null;
        }
        this.shown = canvas;
        canvas.view = this.view;
        // Repaints at once, so the new canvas's buffer replaces the old picture before its next
        // repaint().
        this.view.repaint();
    }

    public final void vibrate(int ms) {
        Emulator.getInstance().vibrate(ms);
    }

    private void open() {
        this.view = new java.awt.Canvas() {
            @Override
            public void paint(Graphics g) {
                Canvas canvas = Display.this.shown;
                if (canvas != null) {
                    // Takes the same lock Canvas.repaint holds while painting, so a half-drawn
                    // frame is never copied.
                    synchronized (canvas.buffer) {
                        g.drawImage(canvas.buffer.image, 0, 0, null);
                    }
                }
            }

            // the buffer covers the whole component: no clearing first
            @Override
            public void update(Graphics g) {
                this.paint(g);
            }
        };
        this.view.setPreferredSize(new Dimension(Canvas.getWidth(), Canvas.getHeight()));
        this.view.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                int code = Display.phoneKey(event.getKeyCode());
                Canvas canvas = Display.this.shown;
                // add returns false while the key is already held. Holding Up gives auto-repeat
                // presses with no release between them: the first adds -1 and is passed on, and
                // the rest are dropped.
                if (code != 0 && canvas != null && Display.this.held.add(code)) {
                    canvas.keyPressed(code);
                }
            }

            @Override
            public void keyReleased(KeyEvent event) {
                int code = Display.phoneKey(event.getKeyCode());
                Canvas canvas = Display.this.shown;
                // remove returns true only for a held key, so a release whose press was never
                // passed on is dropped too.
                if (code != 0 && canvas != null && Display.this.held.remove(code)) {
                    canvas.keyReleased(code);
                }
            }
        });
        Frame frame = new Frame();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent event) {
                Canvas canvas = Display.this.shown;
                if (canvas != null) {
                    canvas.hideNotify();
                }
            }

            @Override
            public void windowDeiconified(WindowEvent event) {
                Canvas canvas = Display.this.shown;
                if (canvas != null) {
                    canvas.showNotify();
                }
            }

            @Override
            public void windowClosing(WindowEvent event) {
                Emulator.getInstance().destroyApp();
            }
        });
        frame.add(this.view);
        // Not resizable and packed to the 240x320 preferred size, so the buffer maps onto the
        // window pixel for pixel.
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
        // Key events go to the focused component, so the view takes focus.
        this.view.requestFocus();
    }

    // the phone key code of an AWT key, 0 for keys the phone lacks
    private static int phoneKey(int key) {
        // These codes are the ones GameCore.keyBit turns into key bits.
        switch (key) {
            case KeyEvent.VK_UP: {
                return -1;
            }
            case KeyEvent.VK_DOWN: {
                return -2;
            }
            case KeyEvent.VK_LEFT: {
                return -3;
            }
            case KeyEvent.VK_RIGHT: {
                return -4;
            }
            case KeyEvent.VK_ENTER: {
                return -5;
            }
            case KeyEvent.VK_F1: {
                return -6;
            }
            case KeyEvent.VK_F2:
            case KeyEvent.VK_ESCAPE: {
                return -7;
            }
        }
        // VK_0..VK_9 are '0'..'9'
        if (key >= KeyEvent.VK_0 && key <= KeyEvent.VK_9) {
            return key;
        }
        if (key >= KeyEvent.VK_NUMPAD0 && key <= KeyEvent.VK_NUMPAD9) {
            // NUMPAD3 gives '0' + 3, the same code as the main-row 3 key.
            return '0' + key - KeyEvent.VK_NUMPAD0;
        }
        return 0;
    }
}
