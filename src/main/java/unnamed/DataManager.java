/*
 * Maps data names to private files named <name>.dat in the activity's app storage, after replacing
 * path separators in the name. exists checks whether such a file is present and openInput opens
 * it.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public final class DataManager {
  private static final String DATA_FILE_SUFFIX = ".dat";
  private static final String LOG_TAG = "DataManager";

  public static String sanitizeFileName(String dataName) {
    // On Android File.separator is "/", so "save/slot1" becomes "save_slot1"; a null name throws
    // NullPointerException.
    return dataName.replace(File.separator, "_");
  }

  public static boolean exists(String name) {
    // Sanitizing a second time changes nothing, so baseName and filter are equal.
    final String baseName = sanitizeFileName(name);
    String filter = sanitizeFileName(baseName);
    String[] files = App.getActivity().fileList();
    ArrayList<String> storedNames = new ArrayList<String>();

    if (files != null && files.length > 0) {
      for (int i = 0; i < files.length; i++)
        if ((files[i].endsWith(DATA_FILE_SUFFIX)) && ((filter != null) && (files[i].indexOf(filter) != -1) || (filter == null))) {
          storedNames.add(files[i].substring(0, files[i].length() - DATA_FILE_SUFFIX.length()));
        }
    }

    for (String storedName : storedNames) {
      if (storedName.equals(baseName)) {
        return true;
      }
    }
    return false;
  }

  public static InputStream openInput(String name)
    throws FileNotFoundException
  {
    String baseName = sanitizeFileName(name);
    // openFileInput throws FileNotFoundException when the file is absent, and callers must handle
    // it.
    return App.getActivity().openFileInput(baseName + DATA_FILE_SUFFIX);
  }
}
