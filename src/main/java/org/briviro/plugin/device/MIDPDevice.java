/*
 * Emulates a fixed 360x640 handset on Android. onCreate allocates, once per process, a back buffer
 * that game code paints through getGraphics() and a frame bitmap that holds the last published
 * image, then registers this object as renderer, key listener and touch listener on every call.
 * flushGraphics() copies the back buffer into the frame, and onDraw scales the frame over the
 * whole surface canvas; both hold the frame's lock, so a copy in progress is never shown half
 * done. Key events are turned into MIDP key codes and touches are scaled into device coordinates
 * before they reach Display. Static helpers also map rects for overlays, open sms connections and
 * measure fonts.
 */
package org.briviro.plugin.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InterruptedIOException;

import unnamed.Addressable;
import unnamed.Connection;
import unnamed.Device;
import unnamed.Display;
import unnamed.Font;
import unnamed.Graphics;
import unnamed.GraphicsManager;
import unnamed.Image;
import unnamed.InputManager;
import unnamed.MapNamed;
import unnamed.MessageConnection;

/**
 * The 360x640 handset: a screen buffer that Display paints into, the renderer that scales each
 * flushed frame onto the surface view, and the key and touch listeners that feed Display in device
 * coordinates.
 */
public class MIDPDevice implements Device, GraphicsManager.Renderer, InputManager.KeyListener, InputManager.TouchListener {
    /**
     * All scaling between view space and device space multiplies or divides by these two sizes.
     */
    public static final int WIDTH = 360;
    public static final int HEIGHT = 640;
    /**
     * One screen per process: the back buffer Display paints into and the last flushed frame.
     */
    private static Bitmap screen;
    /**
     * Besides holding the published image, frame is the lock object shared by flushGraphics and
     * onDraw.
     */
    private static Bitmap frame;
    /**
     * A single BitmapGraphics over screen, handed out by every getGraphics call.
     */
    private static BitmapGraphics graphics;
    /**
     * Writes into frame; only flushGraphics draws through it.
     */
    private static Canvas frameCanvas;
    /**
     * Bitmap filtering smooths the frame when it is stretched to a view that is not exactly
     * 360x640.
     */
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    @Override
    public void onCreate() {
        // The null check lets the bitmaps survive a second onCreate, so painting keeps targeting
        // the same buffers; the three registrations below still run on every call.
        if (MIDPDevice.screen == null) {
            MIDPDevice.screen = GraphicsManager.createBitmap(WIDTH, HEIGHT, false, 0);
            MIDPDevice.frame = GraphicsManager.createBitmap(WIDTH, HEIGHT, false, 0);
            MIDPDevice.graphics = new BitmapGraphics(MIDPDevice.screen);
            MIDPDevice.frameCanvas = new Canvas(MIDPDevice.frame);
        }
        GraphicsManager.addRenderer(this);
        InputManager.addKeyListener(this);
        InputManager.addTouchListener(this);
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    public Graphics getGraphics() {
        // The shared object is reset to no translation and a full-screen clip on each request, so
        // offsets or clips left by the previous painter do not carry over.
        MIDPDevice.graphics.prepare();
        return MIDPDevice.graphics;
    }

    /**
     * Publishes the painted screen as the frame the renderer shows.
     */
    public void flushGraphics() {
        // Copying under the frame lock keeps onDraw from reading the frame while it is being
        // overwritten.
        synchronized (MIDPDevice.frame) {
            MIDPDevice.frameCanvas.drawBitmap(MIDPDevice.screen, 0, 0, null);
        }
    }

    /**
     * The last flushed frame.
     */
    public static Bitmap getFrame() {
        return MIDPDevice.frame;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        synchronized (MIDPDevice.frame) {
            // A null source rect takes the whole frame and the destination is the whole canvas, so
            // each axis scales on its own: a 1080x1920 canvas scales both by 3, while a 1080x1800
            // canvas stretches x by 3 and y by about 2.81.
            canvas.drawBitmap(MIDPDevice.frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), this.framePaint);
        }
    }

    /**
     * 1 is the left soft key, 2 the right one.
     */
    public static int getSoftKeyCode(final int softKey) {
        // Any value other than 1 yields the right soft key code -7.
        return (softKey == 1) ? -6 : -7;
    }

    /**
     * Digits become their character codes, for example KEYCODE_7 gives '0' + 7, which is '7'; star
     * and pound become '*' and '#', the d-pad -1 to -4, centre and enter both -5, soft left or
     * menu and soft right the soft key codes; 0 marks a key with no MIDP meaning.
     */
    private static int toKeyCode(final int androidKey) {
        if (androidKey >= KeyEvent.KEYCODE_0 && androidKey <= KeyEvent.KEYCODE_9) {
            return '0' + androidKey - KeyEvent.KEYCODE_0;
        }
        switch (androidKey) {
            case KeyEvent.KEYCODE_STAR:
                return '*';
            case KeyEvent.KEYCODE_POUND:
                return '#';
            case KeyEvent.KEYCODE_DPAD_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return -5;
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU:
                return getSoftKeyCode(1);
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return getSoftKeyCode(2);
            default:
                return 0;
        }
    }

    @Override
    public boolean onKeyEvent(final KeyEvent event) {
        final int keyCode = toKeyCode(event.getKeyCode());
        // Keys that map to 0 are not forwarded at all.
        if (keyCode != 0) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Display.INSTANCE.keyReleased(keyCode);
            }
            else if (event.getRepeatCount() > 0) {
                Display.INSTANCE.keyRepeated(keyCode);
            }
            else {
                Display.INSTANCE.keyPressed(keyCode);
            }
        }
        // As for touches, returning false leaves the event to any other key listener.
        return false;
    }

    /**
     * Other touch listeners (on-screen buttons) still see the event.
     */
    @Override
    public boolean onTouchAt(final int eventType, final int x, final int y, final int pointer) {
        // ACTION_MASK strips the pointer index, so only the primary down, up and move are
        // forwarded; extra fingers' pointer down and up and cancel fall through and do nothing
        // here.
        switch (eventType & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Display.INSTANCE.pointerPressed(toDeviceX(x), toDeviceY(y));
                break;
            case MotionEvent.ACTION_UP:
                Display.INSTANCE.pointerReleased(toDeviceX(x), toDeviceY(y));
                break;
            case MotionEvent.ACTION_MOVE:
                Display.INSTANCE.pointerDragged(toDeviceX(x), toDeviceY(y));
                break;
        }
        return false;
    }

    /**
     * Surface-view x to device x; the frame fills the whole view.
     */
    public static int toDeviceX(final int x) {
        final int width = GraphicsManager.surfaceView.getWidth();
        // Before layout the view width is 0 and x passes through unscaled instead of dividing by
        // zero; with a 1080-wide view, x 540 becomes 540 * 360 / 1080 = 180.
        return (width > 0) ? x * WIDTH / width : x;
    }

    public static int toDeviceY(final int y) {
        final int height = GraphicsManager.surfaceView.getHeight();
        // Same rule for y: with a 1920-high view, y 960 becomes 320.
        return (height > 0) ? y * HEIGHT / height : y;
    }

    /**
     * A rect in device coordinates as drawn on a view of the given size.
     */
    public static Rect toView(final Rect rect, final int width, final int height) {
        // The inverse of toDeviceX and toDeviceY, with integer division truncating: left 50 on a
        // 1000-wide view gives 50 * 1000 / 360 = 138.
        return new Rect(rect.left * width / WIDTH, rect.top * height / HEIGHT, rect.right * width / WIDTH, rect.bottom * height / HEIGHT);
    }

    /**
     * Opens "sms://<number>" connections; other schemes are not supported.
     */
    public static Connection open(final String url, final int mode, final boolean timeouts) throws IOException {
        // Only the prefix is checked; the whole url, scheme included, becomes the address of each
        // message the connection creates, and mode and timeouts do not affect the result.
        if (url.startsWith("sms://")) {
            return new SmsConnection(url);
        }
        throw new IOException("Connection not supported: " + url);
    }

    /**
     * A connection bound to one url: newMessage stamps that url on each TextMessage, send hands
     * address and text to SmsTransport, and close has nothing to release.
     */
    static final class SmsConnection implements MessageConnection {
        private final String url;

        SmsConnection(final String url) {
            this.url = url;
        }

        @Override
        public Addressable newMessage(final String type) {
            final TextMessage message = new TextMessage();
            message.setAddress(this.url);
            return message;
        }

        @Override
        public void send(final Addressable message) throws InterruptedIOException {
            // The message must also be a MapNamed, as the TextMessage from newMessage is, because
            // the text to send is read through getName.
            SmsTransport.send(message.getAddress(), ((MapNamed) message).getName());
        }

        @Override
        public void close() {
        }
    }

    /**
     * Holds an address and a payload; getName returns the text given to setPayloadText, which is
     * how send retrieves it.
     */
    static final class TextMessage implements MapNamed {
        private String address;
        private String text;

        @Override
        public String getAddress() {
            return this.address;
        }

        @Override
        public void setAddress(final String address) {
            this.address = address;
        }

        @Override
        public String getName() {
            return this.text;
        }

        @Override
        public void setPayloadText(final String text) {
            this.text = text;
        }
    }

    /**
     * Font metrics from the system typeface: SMALL 18 px, MEDIUM 22 px, LARGE 26 px.
     */
    public static class TextMetrics {
        /**
         * One Paint serves every measurement, so the methods that set its text size and then
         * measure are synchronized to keep another thread from changing the size in between;
         * charWidth and charsWidth go through stringWidth.
         */
        private static final Paint paint = new Paint();

        static float textSize(final Font font) {
            // Any size other than SMALL or LARGE, MEDIUM included, gets 22.
            switch (font.getSize()) {
                case Font.SIZE_SMALL:
                    return 18;
                case Font.SIZE_LARGE:
                    return 26;
                default:
                    return 22;
            }
        }

        public static int charWidth(final Font font, final char c) {
            return stringWidth(font, String.valueOf(c));
        }

        public static int charsWidth(final Font font, final char[] chars, final int offset, final int length) {
            return stringWidth(font, new String(chars, offset, length));
        }

        public static synchronized int stringWidth(final Font font, final String s) {
            TextMetrics.paint.setTextSize(textSize(font));
            // Rounded up, so a measured 17.2 px reports 18.
            return (int) Math.ceil(TextMetrics.paint.measureText(s));
        }

        public static synchronized int getFontHeight(final Font font) {
            TextMetrics.paint.setTextSize(textSize(font));
            // With a null argument getFontMetricsInt returns the recommended line spacing in
            // pixels.
            return TextMetrics.paint.getFontMetricsInt(null);
        }
    }

    /**
     * Draws on a bitmap.
     */
    public static class BitmapGraphics extends Graphics {
        /**
         * Canvas over the target bitmap; save count 1 is its base state, which setClip returns to
         * before applying a new clip.
         */
        private final Canvas canvas;
        private final Paint paint = new Paint();
        private final Path path = new Path();
        private final int width;
        private final int height;

        public BitmapGraphics(final Bitmap bitmap) {
            this.canvas = new Canvas(bitmap);
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            // setFont only stores the font's pixel size in paint, so text starts at the default
            // font's size.
            this.setFont(Font.getDefaultFont());
        }

        /**
         * No translation, clip on the whole bitmap.
         */
        @Override
        public void prepare() {
            this.translateX = 0;
            this.translateY = 0;
            this.setClip(0, 0, this.width, this.height);
        }

        @Override
        public void setColor(final int color) {
            super.setColor(color);
            // MIDP colours carry no alpha, so the top byte is forced to opaque: 0x336699 paints as
            // 0xFF336699.
            this.paint.setColor(0xFF000000 | color);
        }

        @Override
        public void setFont(final Font font) {
            this.paint.setTextSize(TextMetrics.textSize(font));
        }

        /**
         * Every solid shape here ends in this call, which adds the translation and fills exactly
         * width by height pixels.
         */
        private void fill(final int x, final int y, final int width, final int height) {
            this.paint.setStyle(Paint.Style.FILL);
            this.canvas.drawRect(x + this.translateX, y + this.translateY, x + this.translateX + width, y + this.translateY + height, this.paint);
        }

        /**
         * Fills the rect (x, y, width, height).
         */
        @Override
        public void fillRect(final int x, final int y, final int width, final int height) {
            // Zero or negative sizes draw nothing.
            if (width > 0 && height > 0) {
                this.fill(x, y, width, height);
            }
        }

        /**
         * Line from (x1, y1) to (x2, y2), both ends included.
         */
        @Override
        public void drawLine(final int x1, final int y1, final int x2, final int y2) {
            // Horizontal and vertical lines are filled as one-pixel-wide rects so both end pixels
            // are covered: (2, 5) to (6, 5) fills x 2 through 6, five pixels.
            if (x1 == x2 || y1 == y2) {
                this.fill(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
            }
            else {
                this.paint.setStyle(Paint.Style.STROKE);
                // Other lines are stroked with the Paint's default width 0, a hairline, offset by
                // half a pixel so the line runs through pixel centres.
                this.canvas.drawLine(x1 + this.translateX + 0.5f, y1 + this.translateY + 0.5f, x2 + this.translateX + 0.5f, y2 + this.translateY + 0.5f, this.paint);
            }
        }

        /**
         * Outline of the rect, width + 1 by height + 1 pixels.
         */
        @Override
        public void drawRect(final int x, final int y, final int width, final int height) {
            // Four one-pixel edges: with width 10 the top edge covers x to x + 10, eleven pixels,
            // and the corner pixels are filled twice.
            this.fill(x, y, width + 1, 1);
            this.fill(x, y + height, width + 1, 1);
            this.fill(x, y, 1, height + 1);
            this.fill(x + width, y, 1, height + 1);
        }

        /**
         * Sets the clip to (x, y, width, height).
         */
        @Override
        public void setClip(final int x, final int y, final int width, final int height) {
            // Restoring to count 1 drops the previous clip before saving again, so each call
            // replaces the clip rather than intersecting it; the new clip is offset by the current
            // translation.
            this.canvas.restoreToCount(1);
            this.canvas.save();
            this.canvas.clipRect(x + this.translateX, y + this.translateY, x + this.translateX + width, y + this.translateY + height);
        }

        /**
         * Fills the triangle (x1, y1), (x2, y2), (x3, y3).
         */
        @Override
        public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
            // The shared path is cleared first so the previous triangle is not filled again.
            this.path.reset();
            this.path.moveTo(x1 + this.translateX, y1 + this.translateY);
            this.path.lineTo(x2 + this.translateX, y2 + this.translateY);
            this.path.lineTo(x3 + this.translateX, y3 + this.translateY);
            this.path.close();
            this.paint.setStyle(Paint.Style.FILL);
            this.canvas.drawPath(this.path, this.paint);
        }

        @Override
        public void drawImage(final Image image, final int x, final int y, final int anchor) {
            this.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
        }

        /**
         * MIDP drawRegion: transform 0 none, 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270,
         * 5 rot90, 6 rot270, 7 mirror+rot90.
         */
        @Override
        public void drawImageRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int anchor) {
            // Transforms 4 to 7 swap axes, so a 20x30 region drawn with transform 5 occupies 30
            // wide and 20 high, and the anchor works on that swapped size.
            final int w = (transform >= 4) ? height : width;
            final int h = (transform >= 4) ? width : height;
            int x = destX + this.translateX;
            int y = destY + this.translateY;
            // HCENTER moves the top-left left by half the width and RIGHT by the whole width; with
            // neither the anchor is the left edge. The vertical checks below do the same with
            // VCENTER, BOTTOM and a top default.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= w / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                x -= w;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= h / 2;
            }
            else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= h;
            }
            // The save and restore around the transform keep the clip set by setClip, which lives
            // one save level lower.
            this.canvas.save();
            this.canvas.translate(x, y);
            // Each case maps the region back onto (0, 0)-(w, h) after the transform: for 2,
            // scale(-1, 1) mirrors x into -w..0 and the translate by w moves it to 0..w; for 4,
            // rotate then scale maps (px, py) to (py, px), a transpose, so no translate is needed;
            // 0 and unknown values draw untransformed.
            switch (transform) {
                case 1:
                    this.canvas.translate(0, h);
                    this.canvas.scale(1, -1);
                    break;
                case 2:
                    this.canvas.translate(w, 0);
                    this.canvas.scale(-1, 1);
                    break;
                case 3:
                    this.canvas.translate(w, h);
                    this.canvas.rotate(180);
                    break;
                case 4:
                    this.canvas.rotate(90);
                    this.canvas.scale(1, -1);
                    break;
                case 5:
                    this.canvas.translate(w, 0);
                    this.canvas.rotate(90);
                    break;
                case 6:
                    this.canvas.translate(0, h);
                    this.canvas.rotate(270);
                    break;
                case 7:
                    this.canvas.translate(w, h);
                    this.canvas.rotate(90);
                    this.canvas.scale(-1, 1);
                    break;
            }
            // The region is drawn at its own size with no paint, so pixels are not filtered.
            this.canvas.drawBitmap(image.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height), new Rect(0, 0, width, height), null);
            this.canvas.restore();
        }

        @Override
        public void drawString(final String s, final int x, final int y, final int anchor) {
            // HCENTER and RIGHT shift the start left by half or all of the measured text width.
            float left = x + this.translateX;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= this.paint.measureText(s) / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                left -= this.paint.measureText(s);
            }
            // Android ascents are negative, so the default top anchor moves the baseline down:
            // ascent -20 and y 100 give baseline 120. BOTTOM lifts it by the descent, BASELINE
            // keeps y, and VCENTER with ascent -20 and descent 5 subtracts -15 / 2 = -7, giving y
            // + 7.
            final Paint.FontMetricsInt metrics = this.paint.getFontMetricsInt();
            int baseline = y;
            if ((anchor & Graphics.BOTTOM) != 0) {
                baseline -= metrics.descent;
            }
            else if ((anchor & Graphics.VCENTER) != 0) {
                baseline -= (metrics.ascent + metrics.descent) / 2;
            }
            else if ((anchor & Graphics.BASELINE) == 0) {
                baseline -= metrics.ascent;
            }
            this.paint.setStyle(Paint.Style.FILL);
            this.canvas.drawText(s, left, baseline + this.translateY, this.paint);
        }

        @Override
        public void drawRGB(final int[] rgbData, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
            // Source rows are scanLength apart, so pixels are repacked into a width * height
            // array; without processAlpha each one is made opaque. With scanLength 0 every row
            // reads the same source row, letting one row fill a whole area.
            final int[] pixels = new int[width * height];
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    final int argb = rgbData[offset + row * scanLength + col];
                    pixels[row * width + col] = processAlpha ? argb : (0xFF000000 | argb);
                }
            }
            // A new bitmap is built for each call and drawn at the translated position under the
            // current clip.
            this.canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), x + this.translateX, y + this.translateY, null);
        }
    }
}
