package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.androidbox.g4lzgjxcbcn.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.midlet.MIDlet;

import org.briviro.plugin.device.MIDPDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android would (Robolectric builds and resumes the launcher Activity), drives
 * it, and writes the 360x640 device screen to PNG files. Run:
 * mvn -B test -Dtest=Launch -Dframes=N -Dkeys=K1,K2,... -Dout=DIR
 * frames: frames of 50 ms run after start and after each key (default 20). keys: Android key
 * names without KEYCODE_ (DPAD_UP, DPAD_CENTER, SOFT_LEFT, SOFT_RIGHT, 0..9, STAR, POUND), tap:X:Y
 * in device coordinates, pause, resume; NAME*N holds key NAME down for N frames. out: folder for 00.png (after start), 01.png (after the
 * first key), ... (default target/screens). The tests use the same steps.
 */
@RunWith(AppTestRunner.class)
public class Launch {
    /**
     * Shared by start, the input methods and stop, so one app runs at a time.
     */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        ShadowLog.stream = System.out;
        // Before the Activity is built, so players created during start-up find their media info.
        rawMedia();
        Launch.controller = Robolectric.buildActivity(MainActivity.class).setup();
        frames(1);
        return Launch.controller.get();
    }

    /**
     * Tells Robolectric's media player about the app's raw resources (WAV files) and their length,
     * as a device knows the files that MediaPlayer.create(context, id) plays.
     */
    static void rawMedia() {
        final Context context = RuntimeEnvironment.getApplication();
        try {
            for (final Field field : R.raw.class.getFields()) {
                final int id = field.getInt(null);
                // The 44-byte header of a plain PCM WAV file, whose data length is at offset 40
                // and byte rate at 28.
                final byte[] header = new byte[44];
                try (InputStream in = context.getResources().openRawResource(id)) {
                    new DataInputStream(in).readFully(header);
                }
                final ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                // data bytes (at 40) over bytes per second (at 28)
                final int millis = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
                final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
                // Robolectric's end event restarts a looping player, scheduling its next end, and then its
                // handler schedules that end once more, so pending ends double with every loop. This one
                // only rewinds a looping player to 0 and lets the handler schedule the next end, once.
                final ShadowMediaPlayer.MediaEvent end = info.events.remove(millis);
                info.scheduleEventAtOffset(millis, (player, shadow) -> {
                    if (player.isLooping()) {
                        // the position is the offset plus the time since start: an offset of minus that time is 0
                        shadow.setCurrentPosition(0);
                        shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
                    }
                    else {
                        end.run(player, shadow);
                    }
                });
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id), info);
            }
        }
        catch (IllegalAccessException | IOException e) {
            // A resource that can't be read or measured stops the start.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for n frames of 50 ms while the app's threads run.
     */
    public static void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            // Runs messages that are due before the clock moves on.
            shadowOf(Looper.getMainLooper()).idle();
            // the looper's clock and the app's threads both move on by 50 ms
            SystemClock.sleep(50);
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The last idle runs messages that fell due at the final step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs frames until the condition holds, at most max frames; returns the condition.
     */
    public static boolean until(final java.util.function.BooleanSupplier condition, final int max) {
        // The condition is checked before each frame, so one that already holds costs no frame.
        for (int i = 0; i < max && !condition.getAsBoolean(); ++i) {
            frames(1);
        }
        return condition.getAsBoolean();
    }

    /**
     * Presses and releases an Android key, as the handset's keypad would.
     */
    public static void key(final String name) {
        hold(name, 1);
    }

    /**
     * Holds an Android key down for n frames, then releases it.
     */
    public static void hold(final String name, final int n) {
        key(name, KeyEvent.ACTION_DOWN);
        frames(n);
        key(name, KeyEvent.ACTION_UP);
        // Runs what the key up queued before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one key event (down or up) for an Android key name.
     */
    public static void key(final String name, final int action) {
        Launch.controller.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + name)));
    }

    /**
     * Taps the screen at (x, y) in device coordinates.
     */
    public static void tap(final int x, final int y) {
        touch(x, y, MotionEvent.ACTION_DOWN);
        frames(1);
        touch(x, y, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one touch event (down or up) at (x, y) in device coordinates.
     */
    public static void touch(final int x, final int y, final int action) {
        final View view = GraphicsManager.surfaceView;
        final int[] origin = new int[2];
        view.getLocationInWindow(origin);
        // Scales device to view coordinates; x 180 on a 720-pixel-wide view gives 360 plus the
        // view's left.
        final float viewX = origin[0] + x * view.getWidth() / (float) MIDPDevice.WIDTH;
        final float viewY = origin[1] + y * view.getHeight() / (float) MIDPDevice.HEIGHT;
        // Down and event time are the same, as for a single event.
        final long time = SystemClock.uptimeMillis();
        Launch.controller.get().dispatchTouchEvent(MotionEvent.obtain(time, time, action, viewX, viewY, 0));
    }

    public static void input(final String token) {
        // Tokens are checked in this order, so "tap:" and the named commands win over a "*" in the
        // token.
        if (token.startsWith("tap:")) {
            final String[] xy = token.split(":");
            tap(Integer.parseInt(xy[1]), Integer.parseInt(xy[2]));
        }
        else if (token.equals("pause")) {
            Launch.controller.pause();
        }
        else if (token.equals("resume")) {
            Launch.controller.resume();
        }
        else if (token.contains("*")) {
            // "DPAD_RIGHT*30" holds DPAD_RIGHT down for 30 frames.
            final String[] held = token.split("\\*");
            hold(held[0], Integer.parseInt(held[1]));
        }
        else {
            key(token);
        }
    }

    public static void png(final File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            final Bitmap frame = MIDPDevice.getFrame();
            // Compresses under the bitmap's lock, so a writer holding the same lock can't change
            // it midway.
            synchronized (frame) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * The running MIDlet.
     */
    public static MIDlet midlet() {
        return (MIDlet) ApplicationManager.currentApplication;
    }

    public static void stop() {
        // The Activity goes through pause, stop and destroy in the order Android uses.
        Launch.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws IOException {
        final int frames = Integer.getInteger("frames", 20);
        final String keys = System.getProperty("keys", "");
        final File out = new File(System.getProperty("out", "target/screens"));
        start();
        frames(frames);
        png(new File(out, "00.png"));
        int shot = 1;
        for (final String token : keys.split(",")) {
            // An empty keys property splits to one empty token, which is skipped so no extra PNG
            // is written.
            if (!token.trim().isEmpty()) {
                input(token.trim());
                frames(frames);
                // Shots are numbered 01, 02, ... after 00.png from start.
                png(new File(out, String.format("%02d.png", shot++)));
            }
        }
        stop();
    }
}
