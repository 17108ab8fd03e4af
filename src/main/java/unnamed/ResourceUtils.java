/*
 * Finds bundled drawables and raw files by name through reflection on the generated R classes,
 * decodes drawables into bitmaps kept in a static cache, and parses rect strings and path pieces.
 * Any lookup failure is rethrown as an IOException that carries the name. Bitmaps are decoded with
 * the resources of the activity returned by App.getActivity().
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.androidbox.g4lzgjxcbcn.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class ResourceUtils {
    /**
     * Maps the caller's bitmap string, exactly as passed, to its decoded bitmap; this class never
     * removes entries.
     */
    private static final HashMap bitmapCache = new HashMap();
    public static final String LOG_TAG = "ResourceUtils";

    public static final String getAbResourcePath(String filename) {
        // With Android's "/" separator, "map.png" becomes "abresource/map.png".
        return "abresource" + File.separator + filename;
    }

    private static int getDrawableId(String name) throws IOException {
        try {
            return getResourceId(R.drawable.class, name);
        } catch (Exception e) {
            throw new IOException("Fail to get resource id:" + name);
        }
    }

    public static int getRawId(String name) throws IOException {
        try {
            return getResourceId(R.raw.class, name);
        } catch (Exception e) {
            throw new IOException("Fail to get raw id:" + name);
        }
    }

    public static Rect parseRect(String rectString) {
        if (rectString == null) {
            Log.w("ResourceUtils", "Rect string couldn't be null.");
            return null;
        }
        String[] parts = rectString.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid rect string:" + rectString);
        }
        int x = Integer.parseInt(parts[0].trim());
        int y = Integer.parseInt(parts[1].trim());
        int width = Integer.parseInt(parts[2].trim());
        int height = Integer.parseInt(parts[3].trim());
        // The string holds x, y, width and height, which are turned into Rect edges: "10, 20, 30,
        // 40" gives left 10, top 20, right 40 and bottom 60. Non-numeric parts throw
        // NumberFormatException.
        return new Rect(x, y, x + width, y + height);
    }

    public static Bitmap loadBitmap(String bitmapString) throws IOException {
        if (bitmapString == null) {
            Log.e("ResourceUtils", "Bitmap string couldn't be null.");
            return null;
        }
        if (bitmapString.trim().length() == 0) {
            return null;
        }
        // The key is the untrimmed string, so "bg" and " bg" are decoded and cached separately
        // even though they name the same drawable.
        if (bitmapCache.containsKey(bitmapString)) {
            return (Bitmap) bitmapCache.get(bitmapString);
        }
        Resources resources = App.getActivity().getResources();
        try {
            // The trimmed name must equal a public field name of R.drawable.
            Bitmap bitmap = BitmapFactory.decodeResource(resources, getDrawableId(bitmapString.trim()));
            bitmapCache.put(bitmapString, bitmap);
            return bitmap;
        } catch (Exception e) {
            throw new IOException("Fail to load bitmap " + bitmapString + ":" + e.toString());
        }
    }

    public static Bitmap[] loadBitmaps(String bitmapStrings) throws IOException {
        if (bitmapStrings == null) {
            Log.e("ResourceUtils", "Bitmap string couldn't be null.");
            return null;
        }
        String[] names = bitmapStrings.split(",");
        // Empty names inside the list give null elements, so "a,,b" yields a bitmap, null and a
        // bitmap. A string of only commas splits into nothing and returns null.
        if (names.length > 0) {
            Bitmap[] bitmaps = new Bitmap[names.length];
            for (int i = 0; i < names.length; i++) {
                bitmaps[i] = loadBitmap(names[i].trim());
            }
            return bitmaps;
        }
        return null;
    }

    public static final String getParentDirectory(String filePath) {
        int offset = filePath.lastIndexOf(File.separator);
        if (offset == -1) {
            return "";
        }
        // The trailing separator is kept: "img/ui/bg.png" gives "img/ui/".
        return filePath.substring(0, offset + 1);
    }

    public static final String getFileName(String filePath) {
        int offset = filePath.lastIndexOf(File.separator);
        if (offset == -1) {
            return filePath;
        }
        // "img/ui/bg.png" gives "bg.png", and a path ending in a separator gives an empty name.
        return filePath.substring(offset + 1);
    }

    private static int getResourceId(Class resourceClass, String name) throws IllegalAccessException, NoSuchFieldException {
        // Reads the static int field with that name; getField sees only public fields and throws
        // NoSuchFieldException when none matches.
        return resourceClass.getField(name).getInt(null);
    }
}
