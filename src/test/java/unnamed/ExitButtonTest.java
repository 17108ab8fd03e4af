/*
 * Starts the full app and taps device point 340,20, where the exit button sits. It expects the
 * Activity to be finishing and the managed application to be in its EXIT state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ExitButtonTest {
    @Test
    public void tapOnTheExitButtonEndsTheApp() {
        final MainActivity activity = Launch.start();
        Launch.tap(340, 20);
        assertTrue(activity.isFinishing());
        assertEquals(ApplicationManager.ManagedApplication.EXIT, ApplicationManager.currentApplication.getState());
        Launch.stop();
    }
}
