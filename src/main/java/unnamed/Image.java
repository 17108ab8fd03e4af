/*
 * An image that wraps an Android Bitmap. It is either decoded from a resource and immutable, or
 * created blank and mutable. Only mutable images hand out a Graphics, which is created once per
 * image over its bitmap and prepared again on each getGraphics call.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import org.briviro.plugin.device.MIDPDevice;

public class Image {
    private static final Matrix MATRIX;
    public Bitmap bitmap;
    private Graphics graphics;
    public int height;
    public boolean mutable;
    public int width;

    static {
        MATRIX = new Matrix();
    }

    /**
     * Width and height are taken from the bitmap; a null bitmap leaves both at 0.
     */
    private Image(final Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
    }

    public static Image createMutable(final int width, final int height) {
        // New mutable images start filled with opaque black.
        final Image image = new Image(GraphicsManager.createBitmap(width, height, false, Color.BLACK));
        image.mutable = true;
        return image;
    }

    /**
     * A resource that fails to decode gives a null bitmap, which becomes an IOException.
     */
    public static Image createImage(final String name) throws IOException {
        final Bitmap decodeBitmap = GraphicsManager.decodeBitmap(MIDPHelper.getResourceAsStream(name));
        if (decodeBitmap == null) {
            throw new IOException();
        }
        final Image image = new Image(decodeBitmap);
        image.mutable = false;
        return image;
    }

    public final Graphics getGraphics() {
        if (this.mutable) {
            if (this.graphics == null) {
                this.graphics = new MIDPDevice.BitmapGraphics(this.bitmap);
            }
            this.graphics.prepare();
            return this.graphics;
        }
        // Immutable images, such as those from createImage, refuse to give a Graphics.
        throw new IllegalStateException("Image is immutable");
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final boolean isMutable() {
        return this.mutable;
    }
}
