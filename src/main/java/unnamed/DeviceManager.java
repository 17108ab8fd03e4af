/*
 * Creates the current Device by reflection and calls its onCreate. If instantiation fails, the
 * error is logged and the device held before (or null) is returned; if onCreate throws, the new
 * device stays current.
 */
package unnamed;

import android.util.Log;

public final class DeviceManager {
  private static final String LOG_TAG = "DeviceManager";
  public static Device currentDevice;

  protected static Device createDevice(String className)
  {
    try {
      currentDevice =  (Device)Class.forName(className).newInstance();
      currentDevice.onCreate();
    } catch (Exception e) {
      Log.e("DeviceManager", "Failed to create device. " + e);
      e.printStackTrace();
    }

    return currentDevice;
  }
}
