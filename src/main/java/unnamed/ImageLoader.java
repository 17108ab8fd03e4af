package unnamed;

import android.media.MediaPlayer;

import com.androidbox.g4lzgjxcbcn.R;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Loads the game's images, sprites, map objects and UI labels, and plays its music.
 * Sprites 0..2 of every map are the three heroes; the map's objects follow from index 3.
 */
public final class ImageLoader {
    public static MapSprite[] spriteList = new MapSprite[0];
    public static int spriteCount = 0;
    public static int[] visibleIds = new int[0];
    public static MapSprite hero;
    public static MapSprite[] heroes = new MapSprite[3];
    public static MapSprite dialogSprite;
    public static MapSprite effectSprite;
    public static MapSprite hudTop;
    public static MapSprite hudMiddle;
    public static MapSprite hudBottom;
    public static Image[] icons = new Image[4];
    public static Image markerImage;
    public static Image arrowIcon;
    public static short[][] textBitmaps;
    public static byte[] fontData;
    public static int volume = 4; // 0..8
    public static int currentTune = 0;
    private static final int[] tunes = {R.raw.bgm0};
    private static MediaPlayer player;
    private static int playingTune = -1;
    private static Image blank;

    // Placeholder glyphs, each one filled rectangle {left, top, right, bottom} in a 12x12 cell.
    private static final byte[][] glyphShapes = {
            {1, 1, 10, 10}, {1, 1, 10, 5}, {1, 6, 10, 10}, {1, 1, 5, 10},
            {6, 1, 10, 10}, {3, 3, 8, 8}, {1, 5, 10, 6}, {5, 1, 6, 10}};
    private static final int labelCount = 160;

    private ImageLoader() {
    }

    /**
     * Once at start: labels and font, digit strips, arrows, the heroes and the effect sprites.
     */
    public static void init() {
        // Each glyph takes 24 bytes: 12 rows of one 16-bit word, high byte first. The top bit is
        // column 0, so columns 0..11 use the top 12 bits.
        fontData = new byte[glyphShapes.length * 24];
        for (int i = 0; i < glyphShapes.length; i++) {
            for (int row = glyphShapes[i][1]; row <= glyphShapes[i][3]; row++) {
                int bits = 0;
                for (int col = glyphShapes[i][0]; col <= glyphShapes[i][2]; col++) {
                    // For shape {1, 1, 10, 10}, columns 1..10 set bits 0x4000 down to 0x0020, so
                    // each row gives 0x7FE0, stored as bytes 0x7F and 0xE0.
                    bits |= 0x8000 >> col;
                }
                fontData[i * 24 + row * 2] = (byte) (bits >> 8);
                fontData[i * 24 + row * 2 + 1] = (byte) bits;
            }
        }
        // Label i shows two shapes, so labels can be told apart; no text is stored.
        textBitmaps = new short[labelCount][];
        for (int i = 0; i < labelCount; i++) {
            // Label 19 shows shapes 3 and 2. The pairs repeat every 64 labels, so labels 0 and 64
            // look alike.
            textBitmaps[i] = new short[]{(short) (i % 8), (short) (i / 8 % 8)};
        }
        for (int i = 0; i < icons.length; i++) {
            icons[i] = loadImage("/u/n" + i);
        }
        arrowIcon = loadImage("/u/arrow");
        // The marker and the arrow are the same Image object.
        markerImage = arrowIcon;
        for (int i = 0; i < 3; i++) {
            heroes[i] = loadSprite(i);
            heroes[i].setActive(false);
        }
        hero = loadSprite(3);
        hero.setActive(false);
        dialogSprite = loadSprite(4);
        dialogSprite.setActive(false);
        effectSprite = loadSprite(5);
        effectSprite.setActive(false);
        // These are aliases of the same three sprite objects, so a change to the hero also changes
        // hudTop.
        hudTop = hero;
        hudMiddle = effectSprite;
        hudBottom = dialogSprite;
        // Before any map loads, the list holds only the heroes, at indices 0..2.
        spriteList = new MapSprite[]{heroes[0], heroes[1], heroes[2]};
        visibleIds = new int[]{0, 1, 2};
        spriteCount = 3;
    }

    /**
     * Paths come without extension. An empty path, or one naming no image, gives a plain
     * placeholder.
     */
    public static Image loadImage(String name) {
        if (name.length() > 0) {
            try {
                return Image.createImage(name + ".png");
            } catch (IOException e) {
            }
        }
        // Every fallback returns this one shared instance, so callers must not draw into it.
        if (blank == null) {
            try {
                blank = Image.createImage("/u/blank.png");
            } catch (IOException e) {
                // If blank.png is absent, a 48x48 mutable image stands in.
                blank = Image.createMutable(48, 48);
            }
        }
        return blank;
    }

    /**
     * Reads /c/[id].hy: utf image ; u8 n, n x {h, w, srcX, srcY} clips ; u8 n, n x (u8 rows,
     * rows x 4 bytes) frames ; u8 n, n x (u8 len, len frame indices) actions.
     */
    public static MapSprite loadSprite(int id) {
        try {
            DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream("/c/" + id + ".hy"));
            String name = in.readUTF();
            // An empty name gives a null image here, not the placeholder that loadImage("") gives.
            Image image = name.length() == 0 ? null : loadImage(name);
            // Each count is an unsigned byte, so it is 0..255, and 0 gives an empty table.
            byte[][] clips = new byte[in.readUnsignedByte()][4];
            for (int i = 0; i < clips.length; i++) {
                in.readFully(clips[i]);
            }
            byte[][][] frames = new byte[in.readUnsignedByte()][][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new byte[in.readUnsignedByte()][4];
                for (int j = 0; j < frames[i].length; j++) {
                    in.readFully(frames[i][j]);
                }
            }
            byte[][] actions = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new byte[in.readUnsignedByte()];
                in.readFully(actions[i]);
            }
            in.close();
            return new MapSprite(image, clips, frames, actions);
        } catch (IOException e) {
            // A missing or short file fails loudly, naming the sprite id.
            throw new IllegalStateException("sprite " + id, e);
        }
    }

    /**
     * Heroes, then the objects of /m/o[mapId].hy: u8 n, n x (s16 sprite id, s16 x, s16 y, u8 len,
     * len state bytes for MapSprite.loadState).
     */
    public static void loadMapSprites(int mapId) {
        try {
            DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream("/m/o" + mapId + ".hy"));
            // The three hero slots come first, then one slot per object in the file.
            MapSprite[] list = new MapSprite[3 + in.readUnsignedByte()];
            // The heroes are shared, not copied, so map lists and heroes refer to the same
            // objects.
            System.arraycopy(heroes, 0, list, 0, 3);
            for (int i = 3; i < list.length; i++) {
                list[i] = loadSprite(in.readShort());
                short[] pos = {in.readShort(), in.readShort()};
                byte[] state = new byte[in.readUnsignedByte()];
                in.readFully(state);
                list[i].loadState(pos, state);
            }
            in.close();
            visibleIds = new int[list.length];
            for (int i = 0; i < list.length; i++) {
                visibleIds[i] = i;
            }
            // The list is replaced only after the whole file reads. If an IOException occurs, the
            // previous map's sprites stay.
            spriteList = list;
            spriteCount = list.length;
        } catch (IOException e) {
        }
    }

    /**
     * Plays the given tune (looping) at volume/8; volume 0 stops the music.
     */
    public static void playTune(int tune) {
        // The tune is recorded even at volume 0, so a later playTune(currentTune) resumes it.
        currentTune = tune;
        if (volume <= 0) {
            stopMusic();
            return;
        }
        // The same tune already playing is not restarted, and only its volume changes.
        if (player == null || playingTune != tune) {
            stopMusic();
            // The tune number wraps modulo the table size, so with one entry every tune plays
            // bgm0.
            player = MediaPlayer.create(App.getActivity(), tunes[tune % tunes.length]);
            // If create fails, the music stays off and playingTune stays -1, so the next call
            // tries again.
            if (player == null) {
                return;
            }
            player.setLooping(true);
            player.start();
            playingTune = tune;
        }
        // Volume 2 gives 2/8 = 0.25 on both channels.
        player.setVolume(volume / 8f, volume / 8f);
    }

    private static void stopMusic() {
        if (player != null) {
            player.release();
            // The player is cleared after release so that no released player is reused.
            player = null;
            playingTune = -1;
        }
    }
}
