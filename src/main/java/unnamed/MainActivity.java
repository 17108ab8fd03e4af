/*
 * Android entry point for the MIDlet runtime. onCreate binds the app context, registers message
 * handlers, sets up input and graphics, shows the graphics surface and creates the device plus an
 * exit-button feature, then loads the MIDlet class by name and starts it. Pause and resume reach
 * the runtime only as message codes posted on MessageBus, and onDestroy shuts the app down through
 * App.exit before the platform teardown.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Launcher: wires the runtime together in onCreate and starts the MIDlet.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.init(this);
        ApplicationManager.registerMessageHandlers();
        InputManager.initialize(this);
        GraphicsManager.initialize(this);
        // GraphicsManager.initialize has to run first, because it sets up the surface that becomes
        // the content view here and then takes focus.
        this.setContentView(GraphicsManager.surfaceView);
        GraphicsManager.surfaceView.requestFocus();
        DeviceManager.createDevice("org.briviro.plugin.device.MIDPDevice");
        FeatureManager.init();
        FeatureManager.createFeature("org.briviro.plugin.vd.ExitButton", "320,0,40,40");
        ApplicationManager.loadApplication("unnamed.Midlet");
        ApplicationManager.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The code is queued on the main looper rather than handled here, so listeners see the
        // pause only after this callback returns.
        MessageBus.sendEmpty(47873);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessageBus.sendEmpty(47874);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        return InputManager.onTrackballEvent(event);
    }

    @Override
    protected void onDestroy() {
        App.exit();
        super.onDestroy();
    }
}
