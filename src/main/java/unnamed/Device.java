package unnamed;

/**
 * The emulated handset; DeviceManager creates it by class name.
 */
public interface Device {
    void onCreate();

    /**
     * In device pixels, the size Display paints at; MIDPDevice gives 360 by 640.
     */
    int getWidth();

    int getHeight();
}
