package unnamed;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a device for threads other than the main one: they wait for real and
 * leave the clock alone. Robolectric's own sleep moves the main looper's clock on instead, so the
 * render thread, which polls every 200 ms while it has no surface, would run the clock, and every
 * timed message such as the music player's, ahead without end. Registered in robolectric.properties.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(final long millis) {
        // Only the main thread moves the looper's clock, so Launch.frames, which sleeps there,
        // still steps the game's timed messages by 50 ms.
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the sleeping thread's own loop can see it; the wait
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
