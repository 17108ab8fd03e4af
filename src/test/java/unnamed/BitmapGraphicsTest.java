/*
 * Checks the bitmap-backed Graphics pixel by pixel on a 40x40 mutable image whose untouched pixels
 * read black. Each test draws in white, then reads single pixels back to pin down exact edges,
 * clipping and transformed region drawing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class BitmapGraphicsTest {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final Image image = Image.createMutable(40, 40);
    private final Graphics g = this.image.getGraphics();

    private int at(final int x, final int y) {
        return this.image.bitmap.getPixel(x, y);
    }

    @Test
    public void fillRectFillsTheRectXYWidthHeight() {
        this.g.setColor(0xFFFFFF);
        // With x 2, y 3, width 4 and height 5, the filled pixels run x 2..5 and y 3..7: width and
        // height count pixels, and the far edges are exclusive.
        this.g.fillRect(2, 3, 4, 5);
        assertEquals(WHITE, at(2, 3));
        assertEquals(WHITE, at(5, 7));
        assertEquals(BLACK, at(6, 7));
        assertEquals(BLACK, at(5, 8));
    }

    @Test
    public void drawLineDrawsALineAndPlotsAPoint() {
        this.g.setColor(0xFFFFFF);
        // Unlike fillRect, both end points are drawn: (30,10) is white and (31,10) is not. A
        // zero-length line still plots its single point.
        this.g.drawLine(1, 10, 30, 10);
        this.g.drawLine(35, 35, 35, 35);
        assertEquals(WHITE, at(1, 10));
        assertEquals(WHITE, at(30, 10));
        assertEquals(BLACK, at(31, 10));
        assertEquals(BLACK, at(15, 11));
        assertEquals(WHITE, at(35, 35));
    }

    @Test
    public void drawRectOutlinesAndLeavesTheInside() {
        this.g.setColor(0xFFFFFF);
        // The outline covers x and y 5..15, one pixel beyond what fillRect would cover for width
        // 10, while the centre stays black.
        this.g.drawRect(5, 5, 10, 10);
        assertEquals(WHITE, at(5, 5));
        assertEquals(WHITE, at(15, 15));
        assertEquals(WHITE, at(15, 9));
        assertEquals(BLACK, at(10, 10));
    }

    @Test
    public void fillTriangleFillsTheTriangle() {
        this.g.setColor(0xFFFFFF);
        this.g.fillTriangle(20, 0, 0, 30, 39, 30);
        assertEquals(WHITE, at(20, 20));
        assertEquals(BLACK, at(2, 2));
        assertEquals(BLACK, at(20, 35));
    }

    @Test
    public void setClipClipsLaterDrawingUntilPrepare() {
        this.g.setClip(10, 10, 5, 5);
        this.g.setColor(0xFFFFFF);
        this.g.fillRect(0, 0, 40, 40);
        assertEquals(WHITE, at(12, 12));
        assertEquals(BLACK, at(9, 12));
        // A fresh getGraphics drops the earlier clip, so this fill reaches (9,12), which the
        // clipped fill missed.
        this.image.getGraphics().fillRect(0, 0, 40, 40);
        assertEquals(WHITE, at(9, 12));
    }

    @Test
    public void drawImageRegionMirrorsAndRotatesAroundTheAnchor() {
        final Image strip = Image.createMutable(2, 1);
        strip.bitmap.setPixel(0, 0, WHITE);
        // Transform 2 mirrors the 2x1 strip, moving its white left pixel to (11,10). Transform 5
        // with a bottom-right anchor at (20,20) turns the strip into a 1x2 column ending at the
        // anchor: white at (19,18), black at (19,19).
        this.g.drawImageRegion(strip, 0, 0, 2, 1, 2, 10, 10, Graphics.TOP | Graphics.LEFT);
        assertEquals(BLACK, at(10, 10));
        assertEquals(WHITE, at(11, 10));
        this.g.drawImageRegion(strip, 0, 0, 2, 1, 5, 20, 20, Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(WHITE, at(19, 18));
        assertEquals(BLACK, at(19, 19));
    }
}
