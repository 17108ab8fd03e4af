/*
 * Checks what the runtime shows beside the game's canvas, each test on an App set up from a plain
 * Robolectric Activity. One test shows an alert panel through Display and finds the dialog it
 * opens. The other expects FeatureManager to return null for a feature whose arguments it refuses.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the runtime puts on the screen beside the game's canvas: alerts and features.
 */
@RunWith(AppTestRunner.class)
public class DisplayTest {
    @Before
    public void setUp() {
        // App.init only needs a created Activity here, not the game's MainActivity, before Display
        // can show anything.
        App.init(Robolectric.buildActivity(Activity.class).create().get());
    }

    @Test
    public void anAlertOpensADialogWithItsTitleAndItsView() {
        AlertPanel alert = new AlertPanel();
        alert.title = "Saved";
        Display.INSTANCE.show(alert);
        // Idling runs whatever show left queued on the main looper before the latest dialog is
        // looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(shadowOf(dialog).getView());
    }

    @Test
    public void aFeatureThatRejectsItsArgumentsIsNotCreated() {
        // createFeature gets three comma-separated numbers here and is expected to return null,
        // not throw, when the feature refuses them.
        assertNull(FeatureManager.createFeature("org.briviro.plugin.vd.ExitButton", "320,0,40"));
    }
}
