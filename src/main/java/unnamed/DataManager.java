package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public final class DataManager {
  private static final String DATA_STORE_FILE = ".dat";
  private static final String LOG_TAG = "DataManager";

  /**
   * Replaces path separators so the name stays a single file in the app's private storage.
   */
  public static String sanitizeFileName(String dataName) {
    return dataName.replace(File.separator, "_");
  }

  public static boolean exists(String family) {
    // Sanitizing a second time changes nothing, so njKey and ks are equal.
    final String njKey = sanitizeFileName(family);
    String ks = sanitizeFileName(njKey);
    String[] files = App.getActivity().fileList();
    ArrayList<String> hasKeys = new ArrayList<String>();

    if (files != null && files.length > 0) {
      for (int i = 0; i < files.length; i++)
        if ((files[i].endsWith(DATA_STORE_FILE)) && ((ks != null) && (files[i].indexOf(ks) != -1) || (ks == null))) {
          hasKeys.add(files[i].substring(0, files[i].length() - DATA_STORE_FILE.length()));
        }
    }

    for (String key : hasKeys) {
      if (key.equals(njKey)) {
        return true;
      }
    }
    return false;
  }

  public static InputStream openInput(String family)
    throws FileNotFoundException
  {
    String nKey = sanitizeFileName(family);
    return App.getActivity().openFileInput(nKey + DATA_STORE_FILE);
  }
}
