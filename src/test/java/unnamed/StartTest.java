/*
 * Starts the launch chain under Robolectric and checks what it leaves behind. The test expects the
 * activity registered with App and the surface view placed in its window. It also expects a
 * MIDPDevice, the Midlet running, and that Midlet's static loop field as the active display. Title
 * music must start at half volume and keep looping for a minute of looper time without a growing
 * queue of messages. tearDown calls Launch.stop() after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.briviro.plugin.device.MIDPDevice;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(AppTestRunner.class)
public class StartTest {
    /**
     * Set by the MediaPlayer create listener to the shadow of the last player made, so the test
     * can follow the music's state.
     */
    private static ShadowMediaPlayer music;

    @After
    public void tearDown() {
        Launch.stop();
    }

    @Test
    public void launcherRunsTheChainUpToTheStartedMidletAndTheTitleMusic() throws Exception {
        // as in a new process: no music left from an earlier test's start, the default volume
        ImageLoader.volume = 0;
        ImageLoader.playTune(0);
        ImageLoader.volume = 4;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = shadow);
        final MainActivity activity = Launch.start();
        assertSame(activity, App.getActivity());
        assertSame(GraphicsManager.surfaceView, activity.getWindow().getDecorView().findViewById(268049792));
        assertTrue(DeviceManager.currentDevice instanceof MIDPDevice);
        assertEquals("unnamed.Midlet", ApplicationManager.currentApplication.getClass().getName());
        assertEquals(ApplicationManager.ManagedApplication.RUN, ApplicationManager.currentApplication.getState());
        assertSame(Class.forName("unnamed.Midlet").getField("loop").get(null), DisplayManager.getActive());
        // Playback starts only after the looper runs, so the test waits until the captured player
        // reports STARTED.
        Launch.until(() -> music != null && music.getState() == ShadowMediaPlayer.State.STARTED, 20);
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertEquals(0.5f, music.getLeftVolume(), 0f);
        // the looping tune (1 s) plays on for a minute of the looper's clock with no pile of pending events
        final ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        // The queue's size at this point is the baseline for the check that follows.
        final int queued = queue.internalGetSize();
        for (int second = 0; second < 60; ++second) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            // Each one-second step may add at most two messages beyond the baseline, so repeated
            // loops of the tune must not leave events behind.
            assertTrue(queue.internalGetSize() <= queued + 2);
        }
        assertTrue(music.isReallyPlaying());
        // A position still below the duration after sixty seconds of a one-second tune means
        // playback went back to the start rather than running past the end.
        assertTrue(music.getCurrentPositionRaw() < music.getDurationRaw());
    }
}
