package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {
    /**
     * Reads key from the default SharedPreferences as the type of pDefault (Boolean, Integer,
     * Long, Float or String), or returns pDefault when the key is not stored.
     */
    public static Object get(Context context, String key, Object pDefault) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (pDefault instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) pDefault);
        } else if (pDefault instanceof Integer) {
            return preferences.getInt(key, (Integer) pDefault);
        } else if (pDefault instanceof Long) {
            return preferences.getLong(key, (Long) pDefault);
        } else if (pDefault instanceof Float) {
            return preferences.getFloat(key, (Float) pDefault);
        }
        return preferences.getString(key, (String) pDefault);
    }
}
