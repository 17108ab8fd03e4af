/*
 * Instantiates features by class name and passes each its argument string through configure. Only
 * features that configured without error are kept in a set, so onDestroy can call onDestroy on
 * each of them. A failed creation is logged, returns null and adds nothing. Because the set is a
 * HashSet, the destroy order is unspecified.
 */
package unnamed;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

public final class FeatureManager {
  private static HashSet features = new HashSet();
  public static final String LOG_TAG = "FeatureManager";

  protected static void init() {
  }

  public static Feature createFeature(String className, String args) {
    Feature feature = null;
    try {
      feature = (Feature)Class.forName(className).newInstance();
      feature.configure(args);
      features.add(feature);
    } catch (Exception e) {
      Log.w("FeatureManager", e);
      feature = null;
    }
    return feature;
  }

  protected static void onDestroy() {
    if (!features.isEmpty())
      for (Iterator iterator = features.iterator(); iterator.hasNext(); ) { 
          Feature feature = (Feature)iterator.next();
          feature.onDestroy();
        }
  }
}
