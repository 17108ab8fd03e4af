package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Holds the running Activity and a main-looper Handler, and ends the application.
 */
public final class App {
    private static Activity activity;
    private static Handler handler;
    /**
     * Set by the first exit, so the teardown runs once even when MIDlet.onDestroy leads back here.
     */
    private static boolean exiting;

    static void init(final Activity activity) {
        App.activity = activity;
        App.handler = new Handler(Looper.getMainLooper());
        // Clears exiting, so an app started again in the same process can exit again.
        App.exiting = false;
    }

    public static Activity getActivity() {
        return App.activity;
    }

    public static Handler getHandler() {
        return App.handler;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void exit() {
        if (App.exiting) {
            return;
        }
        App.exiting = true;
        // Managers are torn down before the activity finishes and the process is killed.
        ApplicationManager.onDestroy();
        FeatureManager.onDestroy();
        GraphicsManager.onDestroy();
        InputManager.onDestroy();
        App.activity.finish();
        // Static state (bus listeners, Midlet.loop, caches) lives as long as the process.
        Process.killProcess(Process.myPid());
    }
}
