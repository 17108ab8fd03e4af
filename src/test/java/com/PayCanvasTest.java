/*
 * Drives PayCanvas on the emulated MIDP device. Before each test it shows a pay screen for a stub
 * game canvas and waits until text in the canvas's colour is painted. Tests then read the private
 * dialog text by reflection, press keys and count text-coloured pixels in the device frame. After
 * each test it sets PayCanvas's static exit flag by reflection, then stops the launch.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.briviro.plugin.device.MIDPDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Display;
import unnamed.Graphics;
import unnamed.AppTestRunner;
import unnamed.Launch;

@RunWith(AppTestRunner.class)
public class PayCanvasTest {
    /**
     * The game canvas PayCanvas returns to.
     */
    static class Game extends SmsPay {
        /**
         * A value of -1 means no pay result was reported; the refused-SMS test expects it to stay
         * -1.
         */
        volatile int result = -1;

        @Override
        public void setPayResult(final int result) {
            this.result = result;
        }

        @Override
        protected void paint(final Graphics g) {
        }
    }

    private final Game game = new Game();

    @Before
    public void showPayCanvas() {
        Launch.start();
        final MIDlet midlet = Launch.midlet();
        final PayCanvas pay = new PayCanvas(midlet, this.game, "player", "1", "2", "pay", 360, 640, false);
        pay.configure(false, 0, "item", "", 4, 0, 0, '#', "p1", "m1", false, "");
        Display.getInstance(midlet).show(pay);
        // Polls until more than 500 text-coloured pixels show or Launch.until reaches its limit of
        // 40, so each test starts from a painted pay screen.
        Launch.until(() -> textPixels() > 500, 40);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PayCanvas.class, "exitRequested", true);
        Launch.stop();
    }

    /**
     * Pixels of PayCanvas's text colour 0x91CBB9 in the shown frame.
     */
    private static int textPixels() {
        final Bitmap frame = MIDPDevice.getFrame();
        int count = 0;
        for (int y = 0; y < frame.getHeight(); ++y) {
            for (int x = 0; x < frame.getWidth(); ++x) {
                final int p = frame.getPixel(x, y);
                // Each channel may be off by up to 7 from 0x91, 0xCB, 0xB9, so nearby shades still
                // count. For example, 0x8BCFB2 counts (differences 6, 4, 7), but 0x89CBB9 does not
                // (difference 8).
                if (Math.abs((p >> 16 & 0xFF) - 0x91) < 8 && Math.abs((p >> 8 & 0xFF) - 0xCB) < 8 && Math.abs((p & 0xFF) - 0xB9) < 8) {
                    ++count;
                }
            }
        }
        return count;
    }

    private static String dialogText() {
        return ReflectionHelpers.getStaticField(PayCanvas.class, "dialogText");
    }

    private static boolean shows(final String text) {
        // String.valueOf turns a null field into "null", so the check just fails instead of
        // throwing until the text is set.
        return Launch.until(() -> String.valueOf(dialogText()).contains(text), 40);
    }

    @Test
    public void paintsItsPayTextIntoTheDeviceScreen() throws Exception {
        assertTrue(shows("发送短信以确认购买"));
        assertTrue(textPixels() > 500);
        Launch.png(new File("target/screens/pay.png"));
    }

    @Test
    public void leftSoftKeySendsTheSmsWhichIsRefused() throws Exception {
        Launch.key("SOFT_LEFT");
        assertTrue(shows("操作失败"));
        assertTrue(Launch.until(() -> textPixels() > 50, 40));
        Launch.png(new File("target/screens/pay-refused.png"));
        // A refused send must leave the game without any pay result.
        assertEquals(-1, this.game.result);
    }

    @Test
    public void pauseStopsPaintingAndInputResumeBringsThemBack() throws Exception {
        Launch.controller.pause();
        Launch.frames(1);
        // The frame is blackened after the pause, so any text pixel counted after the key press
        // could only come from painting while paused.
        MIDPDevice.getFrame().eraseColor(0xFF000000);
        Launch.key("SOFT_LEFT");
        Launch.frames(5);
        assertEquals(0, textPixels());
        Launch.controller.resume();
        // Resuming alone must repaint the prompt, and the same soft key must then work again.
        assertTrue(Launch.until(() -> textPixels() > 500, 40));
        assertTrue(dialogText().contains("发送短信以确认购买"));
        Launch.key("SOFT_LEFT");
        assertTrue(shows("操作失败"));
    }
}
