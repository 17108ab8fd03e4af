/*
 * Parses a comma-separated key:value string once, in the constructor, into a map that getValue
 * reads; getValue gives null for unknown keys.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

public final class Configuration {
    private HashMap values;

    public Configuration(String configurationString) {
        this.values = new HashMap();
        if (configurationString == null || configurationString.length() <= 0) return;

        String[] entries = configurationString.split(",");
        for (int k = 0; k < entries.length; k++) {
            int colon = entries[k].indexOf(":");
            if (colon != -1) {
                // Splits at the first colon, so values may contain colons. Keys are trimmed but
                // values are not, and a repeated key keeps its last value. For example, "a:
                // 1,b:x:y" gives a=" 1" and b="x:y".
                this.values.put(entries[k].substring(0, colon).trim(), entries[k].substring(colon + 1));
            } else {
                Log.w("Configuration", "Unkown args for configuration." + entries[k]);
            }
        }
    }

    public final String getValue(String key) {
        return (String) this.values.get(key);
    }
}
