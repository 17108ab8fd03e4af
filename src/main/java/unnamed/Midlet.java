package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * Entry point that creates the game loop once and shows it; the static fields hold the single
 * running instance.
 */
public class Midlet extends MIDlet {
    public static Midlet instance;
    public static GameMain loop;
    public static Display display;

    /**
     * Registers this MIDlet with the shared Display so its state gates painting and input.
     */
    public Midlet() {
        instance = this;
        display = Display.getInstance(this);
    }

    @Override
    public final void startApp() throws IOException {
        // Guard makes repeated calls start only one loop thread.
        if (loop == null) {
            loop = new GameMain();
            display.show(loop);
            new Thread(loop).start();
        }
    }

    @Override
    public final void destroyApp() {
        // Order matters: the display is cleared and notifyDestroyed called before the loop reference
        // is dropped, so a later call creates a fresh loop.
        display.show(null);
        MIDlet.notifyDestroyed();
        loop = null;
    }
}
