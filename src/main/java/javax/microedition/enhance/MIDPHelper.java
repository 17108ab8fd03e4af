package javax.microedition.enhance;

import java.io.IOException;
import java.io.InputStream;

import unnamed.App;

/**
 * Resources of the game, packaged as the app's assets: "/d/i.hy" is the asset "d/i.hy".
 */
public final class MIDPHelper {
    /**
     * A missing resource throws FileNotFoundException.
     */
    public static InputStream getResourceAsStream(final String path) throws IOException {
        // Asset paths take no leading slash, so one is dropped; "d/i.hy" passes unchanged.
        return App.getActivity().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
    }
}
