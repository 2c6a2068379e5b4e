package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game (menu or play). GameCore calls load and enter when it becomes current,
 * exit and unload when it is left, then update and paint every frame.
 */
public abstract class Screen {
    public void load() {}

    public void unload() {}

    public boolean enter() {
        return true;
    }

    public void exit() {}

    /**
     * Called with false when the window is hidden and with true when it is shown again.
     */
    public void visibilityChanged(boolean shown) {}

    /**
     * Called on every key press, after the key's bit is set in GameCore.keys.
     */
    public void keyPressed() {}

    public abstract void update();

    public abstract void paint(Graphics g);
}
