package unnamed;

import java.io.IOException;

import org.briviro.plugin.device.MIDPDevice;

public final class FileOpener {

    public static final int READ = 1;
    public static final int READ_WRITE = 3;
    public static final int WRITE = 2;

    /**
     * The path is opened with mode 3, READ_WRITE, whatever the caller needs; device is fetched but
     * unused.
     */
    public static Connection open(final String path) throws IOException {
        Device device = DeviceManager.currentDevice;
        return MIDPDevice.a(path, 3, true);
    }
}
