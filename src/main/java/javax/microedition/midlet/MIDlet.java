package javax.microedition.midlet;

import android.util.Log;

import java.io.IOException;

import unnamed.App;
import unnamed.ApplicationManager;

/**
 * The application ApplicationManager runs: INIT on load, RUN on start and resume (a() starts or
 * continues the game), PAUSE on pause, EXIT on destroy (b()).
 */
public abstract class MIDlet implements ApplicationManager.ManagedApplication {
    private int state;

    protected MIDlet() {
        this.state = INIT;
    }

    public abstract void a() throws IOException;

    public abstract void b();

    /**
     * Called by the application when it has finished: ends the app.
     */
    public static void ai() {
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
        // RUN comes first so the first paints of a() are not queued.
        this.state = RUN;
        this.startApp();
    }

    @Override
    public void onPause() {
        this.state = PAUSE;
    }

    @Override
    public void onResume() {
        this.state = RUN;
        this.startApp();
    }

    @Override
    public void onDestroy() {
        // EXIT comes first, so an exit requested from b() does not destroy a second time.
        this.state = EXIT;
        this.b();
    }

    private void startApp() {
        try {
            this.a();
        }
        catch (IOException e) {
            Log.w("MIDlet", e);
        }
    }
}
