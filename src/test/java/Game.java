import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real program once in the headless emulator and drives it as a player would, with key
 * presses that the game loop reads on its next tick.
 */
final class Game {
    static GameCanvas canvas;
    /** The first menu the program showed. */
    static ListMenu startMenu;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Main"});
            waitUntil(() -> Main.display != null && Main.display.getCurrent() instanceof GameCanvas
                    && !((GameCanvas) Main.display.getCurrent()).menus.isEmpty());
            canvas = (GameCanvas) Main.display.getCurrent();
            startMenu = top();
        }
        return canvas;
    }

    static ListMenu top() {
        return (ListMenu) canvas.menus.lastElement();
    }

    /** Presses the key of a game action, or a soft key by its code, and waits for the tick that reads it. */
    static void press(int action) {
        canvas.keyPressed(action < 0 ? action : canvas.getKeyCode(action));
        int ticks = canvas.ticks;
        waitUntil(() -> canvas.ticks > ticks);
    }

    static void press(int action, int times) {
        for (int i = 0; i < times; ++i) {
            press(action);
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Back at the title with no script running, as after a lost battle. */
    static GameCanvas title() {
        start();
        synchronized (canvas) {
            canvas.showTitle();
        }
        waitUntil(() -> !canvas.runner.running);
        return canvas;
    }

    /** New journey at a difficulty, until start.s has built the village. */
    static GameCanvas newJourney(int difficulty) {
        title();
        press(Canvas.FIRE);
        press(Canvas.DOWN, difficulty);
        press(Canvas.FIRE);
        waitUntil(() -> !canvas.runner.running && canvas.actors[4] != null);
        return canvas;
    }

    /** Walks the player one tile and waits until the step ends. */
    static void step(int action) {
        press(action);
        waitUntil(() -> canvas.mover == null);
    }

    /** The player's tile. */
    static String playerTile() {
        return tile(canvas.actors[0]);
    }

    static String tile(Actor actor) {
        return actor.x / 16 + "," + (actor.y - 1) / 16;
    }
}
