package unnamed;

import java.io.IOException;

import org.briviro.plugin.device.MIDPDevice;

public final class FileOpener {

    public static final int READ = 1;
    public static final int READ_WRITE = 3;
    public static final int WRITE = 2;

    /**
     * The path is opened READ_WRITE, whatever the caller needs.
     */
    public static Connection open(final String path) throws IOException {
        return MIDPDevice.open(path, READ_WRITE, true);
    }
}
