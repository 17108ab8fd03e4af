package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.briviro.plugin.device.MIDPDevice;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Launch.stop();
    }

    @Test
    public void launcherRunsTheChainUpToTheStartedMidlet() throws Exception {
        final MainActivity activity = Launch.start();
        assertSame(activity, App.getActivity());
        assertSame(GraphicsManager.surfaceView, activity.getWindow().getDecorView().findViewById(268049792));
        assertTrue(DeviceManager.currentDevice instanceof MIDPDevice);
        assertEquals("unnamed.Midlet", ApplicationManager.currentApplication.getClass().getName());
        assertEquals(ApplicationManager.ManagedApplication.RUN, ApplicationManager.currentApplication.getState());
        assertSame(Class.forName("unnamed.Midlet").getField("loop").get(null), DisplayManager.getActive());
    }
}
