// Stand-in for the de.adorsys secure storage library: a small replacement for the SecurePreferences members
// that the app calls; not the vendor's code. Values are kept in memory only, so no Context is needed.
package de.adorsys.android.securestoragelibrary;

import java.util.HashMap;
import java.util.Map;

public class SecurePreferences {

    private static final Map<String, String> values = new HashMap<>();

    public static synchronized void setValue(String key, String value) {
        values.put(key, value);
    }

    public static synchronized String getStringValue(String key, String defValue) {
        String value = values.get(key);
        return value != null ? value : defValue;
    }

    public static synchronized void removeValue(String key) {
        values.remove(key);
    }
}
