/*
 * A font descriptor whose metrics all come from MIDPDevice.TextMetrics, which receives the font
 * itself. Fonts obtained through getFont come from a Hashtable cache, so all those callers share
 * one instance. DEFAULT is a separate system, plain, medium font created when the class loads.
 */
package unnamed;

import java.util.Hashtable;

import org.briviro.plugin.device.MIDPDevice;

public final class Font {
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int FACE_SYSTEM = 0;
    public static final int FONT_INPUT_TEXT = 1;
    public static final int FONT_STATIC_TEXT = 0;
    public static final int SIZE_LARGE = 16;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_SMALL = 8;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_UNDERLINED = 4;
    private static final Font DEFAULT;
    /**
     * Two entries, both DEFAULT.
     */
    private static Font[] DEFAULT_FONTS;
    private static final Hashtable CACHE;
    private int face;
    private int size;
    private int style;

    static {
        DEFAULT = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
        Font.DEFAULT_FONTS = new Font[] {
                Font.DEFAULT, Font.DEFAULT
        };
        CACHE = new Hashtable();
    }

    private Font(final int face, final int style, final int size) {
        // Face must be FACE_SYSTEM, FACE_MONOSPACE or FACE_PROPORTIONAL and size SIZE_SMALL,
        // SIZE_MEDIUM or SIZE_LARGE; other values throw IllegalArgumentException.
        if (face == FACE_SYSTEM || face == FACE_MONOSPACE || face == FACE_PROPORTIONAL) {
            if (((this.style == STYLE_PLAIN) ? 1 : 0) == 0 && (((this.style & STYLE_BOLD) != 0x0) ? 1 : 0) == 0 && (((this.style & STYLE_ITALIC) != 0x0) ? 1 : 0) == 0 && (((this.style & STYLE_UNDERLINED) != 0x0) ? 1 : 0) == 0) {
                throw new IllegalArgumentException();
            }
            if (size == SIZE_SMALL || size == SIZE_MEDIUM || size == SIZE_LARGE) {
                this.face = face;
                this.style = style;
                this.size = size;
                return;
            }
            throw new IllegalArgumentException();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Called once before the first getFont (GameText's static init): creates the one cached font,
     * whose metrics come from MIDPDevice.TextMetrics.
     */
    public static void initialize() {
        getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL);
    }

    public static Font getDefaultFont() {
        return Font.DEFAULT;
    }

    /**
     * The key is always 8, and a cache miss builds a system, plain, small font, so the face, style
     * and size arguments do not change the result. The first call stores the font and later calls
     * return that same instance.
     */
    public static Font getFont(final int face, final int style, final int size) {
        final Integer key = new Integer(8);
        Font font = (Font) Font.CACHE.get(key);
        if (font == null) {
            font = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL);
            Font.CACHE.put(key, font);
        }
        return font;
    }

    /**
     * Width of length chars starting at offset, as the device measures it.
     */
    public final int charsWidth(final char[] chars, final int offset, final int length) {
        return MIDPDevice.TextMetrics.charsWidth(this, chars, offset, length);
    }

    public final int getFace() {
        return this.face;
    }

    public final int charWidth(final char c) {
        return MIDPDevice.TextMetrics.charWidth(this, c);
    }

    public final int getHeight() {
        return MIDPDevice.TextMetrics.getFontHeight(this);
    }

    public final int getSize() {
        return this.size;
    }

    public final int getStyle() {
        return this.style;
    }

    /**
     * Sums the three fields: system, plain, small gives 0 + 0 + 8 = 8. Different combinations can
     * give the same sum.
     */
    @Override
    public final int hashCode() {
        return this.style + this.size + this.face;
    }

    public final int stringWidth(final String s) {
        return MIDPDevice.TextMetrics.stringWidth(this, s);
    }
}
