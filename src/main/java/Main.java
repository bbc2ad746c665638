/*
 * The constructor stores this MIDlet and its Display in statics and builds the GameCanvas.
 * startApp shows that canvas, and exit ends the app through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public static Main instance;

    public static Display display;

    private GameCanvas canvas;

    public Main() {
        Main.instance = this;
        Main.display = Display.getDisplay(this);
        this.canvas = new GameCanvas();
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        display.setCurrent(this.canvas);
    }

    public final void destroyApp(final boolean unconditional) {
    }

    public final void exit() {
        Main.instance.notifyDestroyed();
    }
}
