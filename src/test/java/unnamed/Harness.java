package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import app.App;
import com.ses.j2em.Emulator;

/**
 * Starts the game as the host does (App -> GameCore -> screens), then stops the frame thread so
 * a test steps the frames itself and sends key events to the canvas.
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCore start(boolean keepFiles) throws Exception {
        Emulator.getInstance().releaseResources();
        if (!keepFiles) {
            new File("settings.dat").delete();
            new File("records.dat").delete();
        }
        App.score = 0;
        new App().start();
        GameCore core = GameCore.core;
        core.running = false;
        Thread.sleep(200);
        return core;
    }

    static void frames(int n) {
        while (n-- > 0) GameCore.core.frame();
    }

    static void tap(int code) {
        GameCore.core.keyPressed(code);
        GameCore.core.keyReleased(code);
        frames(1);
    }

    /** From the start to the main menu: logos, title, menu. */
    static GameCore toMenu() throws Exception {
        GameCore core = start(false);
        frames(2);
        tap(FIRE);
        tap(FIRE);
        frames(2);
        return core;
    }

    /** From the menu's New game to play on the first level, seeded the same once the game screen is in. */
    static GameScene toPlay() throws Exception {
        toMenu();
        tap(FIRE);
        tap(FIRE);
        frames(3);
        App.random.setSeed(0);
        frames(1);
        tap(FIRE);
        frames(1);
        return App.game;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static int pixel(javax.microedition.lcdui.Image image, int x, int y) throws Exception {
        return ((java.awt.image.BufferedImage) get(image, "image")).getRGB(x, y);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
