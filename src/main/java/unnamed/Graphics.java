/*
 * A base drawing surface whose drawing methods have empty bodies in this class, so a plain
 * Graphics keeps only its color and translation. translate adds to the offsets: calling
 * translate(5, 3) twice leaves translateX at 10 and translateY at 6.
 */
package unnamed;

public class Graphics {
    public static final int BASELINE = 64;
    public static final int BOTTOM = 32;
    public static final int DOTTED = 1;
    public static final int HCENTER = 1;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int SOLID = 0;
    public static final int TOP = 16;
    public static final int VCENTER = 2;
    /**
     * Shared by all instances; drawChars clears it and refills it on each call.
     */
    private static final StringBuffer textBuffer;
    private int color;
    public int translateX;
    public int translateY;

    static {
        textBuffer = new StringBuffer();
    }

    public Graphics() {
        this.translateX = 0;
        this.translateY = 0;
    }

    public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
    }

    public void setFont(final Font font) {
    }

    public void drawImage(final Image image, final int x, final int y, final int anchor) {
    }

    public void drawImageRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int anchor) {
    }

    public void drawString(final String s, final int x, final int y, final int anchor) {
    }

    /**
     * Copies length chars from offset into the shared buffer and draws them as a string, so a
     * subclass that overrides drawString also covers drawChars.
     */
    public final void drawChars(final char[] chars, final int offset, final int length, final int x, final int y, final int anchor) {
        Graphics.textBuffer.delete(0, Graphics.textBuffer.length());
        Graphics.textBuffer.append(chars, offset, length);
        this.drawString(Graphics.textBuffer.toString(), x, y, anchor);
    }

    public void drawRGB(final int[] rgbData, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
    }

    /**
     * Empty here; Image.getGraphics calls it each time before returning its graphics.
     */
    public void prepare() {
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
    }

    public void drawRect(final int x, final int y, final int width, final int height) {
    }

    public void fillRect(final int x, final int y, final int width, final int height) {
    }

    public void setClip(final int x, final int y, final int width, final int height) {
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public void translate(final int dx, final int dy) {
        this.translateX += dx;
        this.translateY += dy;
    }
}
