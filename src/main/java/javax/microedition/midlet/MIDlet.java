package javax.microedition.midlet;

import android.util.Log;

import java.io.IOException;

import unnamed.App;
import unnamed.ApplicationManager;

/**
 * The application ApplicationManager runs: INIT on load, RUN on start and resume (startApp() starts
 * or continues the game), PAUSE on pause, EXIT on destroy (destroyApp()).
 */
public abstract class MIDlet implements ApplicationManager.ManagedApplication {
    /**
     * Starts at INIT, so getState() has a value before the manager calls onLoad().
     */
    private int state;

    protected MIDlet() {
        this.state = INIT;
    }

    public abstract void startApp() throws IOException;

    public abstract void destroyApp();

    /**
     * Called by the application when it has finished: ends the app.
     */
    public static void notifyDestroyed() {
        App.exit();
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public void onLoad() {
        this.state = INIT;
    }

    @Override
    public void onStart() {
        // RUN comes first so the first paints of startApp() are not queued.
        this.state = RUN;
        this.callStartApp();
    }

    @Override
    public void onPause() {
        this.state = PAUSE;
    }

    @Override
    public void onResume() {
        this.state = RUN;
        // Each resume calls startApp() again, so startApp() must cope with being called more than
        // once.
        this.callStartApp();
    }

    @Override
    public void onDestroy() {
        // EXIT comes first, so an exit requested from destroyApp() does not destroy a second time.
        this.state = EXIT;
        this.destroyApp();
    }

    /**
     * An I/O failure in startApp() is logged and not thrown, so the lifecycle callback always
     * returns normally.
     */
    private void callStartApp() {
        try {
            this.startApp();
        }
        catch (IOException e) {
            Log.w("MIDlet", e);
        }
    }
}
