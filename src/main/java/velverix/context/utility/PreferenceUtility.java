package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the library's values in one SharedPreferences file.
 */
public class PreferenceUtility {
    private static final String PREFERENCES_NAME = "velverix_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is unset.
     */
    public static String getString(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void setString(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns false when the key is unset.
     */
    public static boolean getBoolean(String key, Context context) {
        return preferences(context).getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
