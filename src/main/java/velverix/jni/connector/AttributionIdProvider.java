package velverix.jni.connector;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

class AttributionIdProvider {
    /**
     * This install's AppsFlyer id, from the AppsFlyer SDK.
     */
    static String getAppsFlyerId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }
}
