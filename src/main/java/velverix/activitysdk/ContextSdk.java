package velverix.activitysdk;

import android.content.Context;

import velverix.context.utility.PreferenceUtility;

public class ContextSdk {
    /**
     * Keeps the variable under its key, where PreferenceUtility.getString reads it back.
     */
    public static void setCustomVariable(String key, String value, Context context) {
        PreferenceUtility.setString(key, value, context);
    }
}
