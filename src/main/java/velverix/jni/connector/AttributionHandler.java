/*
 * Supplies app, locale, telephony, network, install-time and device-derived values as strings,
 * records attribution progress in preferences, and drives a native attribution routine.
 * start3rdPartyAttributionProcess reads the stored channel JSON, keeps the channels not yet marked
 * done, and hands them to collectAdvertiserIdAndProcess. That method looks up the advertising id
 * on a background thread, caches it in advertiserIdData and then calls the native
 * processUserAttribution. makeServerRequest runs an HTTP GET or POST in the background and reports
 * the status and body through the native apiResponseUserAttribution, clearing the
 * attributionInProgress flag that blocks a second start. Every static helper reads the shared
 * static appContext, so the constructor must run before any of them.
 */
package velverix.jni.connector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.connection.http.HttpRequester;
import velverix.context.utility.PreferenceUtility;

public class AttributionHandler {
    /////////////////////
    private static Context appContext = null;
    /**
     * Stores the context in a static field that every static method uses; a later construction
     * replaces it for all callers.
     */
    public AttributionHandler(Context context) {
        appContext = context;
    }

    /////////////////////
    //region JNI calls
    public native static void processUserAttribution(Object context, Object[] channelNames, Object[] channelValues);
    /**
     * Receives the HTTP status and body from makeServerRequest, with networkTag and requestId
     * passed back unchanged from the call that started the request.
     */
    public native static void apiResponseUserAttribution(Object context, int responseCode, String response, String networkTag, int requestId);
    public native static int getVersion();
    //endregion

    /////////////////////
    //region common data info
    public static String getAppVersion() {
        String retVal;
        try {
            retVal = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            retVal = "";
        }
        return retVal;
    }

    public static String getAppCode() {
        String retVal;
        try {
            // versionCode is the integer build number rendered in decimal; a failed package lookup
            // yields an empty string instead.
            retVal = Integer.toString(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            retVal = "";
        }
        return retVal;
    }

    public static String getLanguage() {
        String retVal;
        try {
            // For an English US default locale this gives the display name "English", while
            // getLanguageCode gives "en" and getCountry gives "US".
            retVal = Locale.getDefault().getDisplayLanguage();
        } catch (Exception e) {
            retVal = "";
        }
        return retVal;
    }

    public static String getLanguageCode() {
        String retVal;
        try {
            retVal = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            retVal = "";
        }
        return retVal;
    }

    public static String getCountry() {
        String retVal;
        try {
            retVal = Locale.getDefault().getCountry();
        } catch (Exception e) {
            retVal = "";
        }
        return retVal;
    }

    public static String getOperator() {
        String retVal;
        try {
            // Name of the operator that issued the SIM, which can differ from getCarrier's
            // currently registered network name, for example when roaming.
            retVal = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
        } catch (Exception e) {
            retVal = "";
        }
        return retVal;
    }

    public static String getCarrier() {
        String retVal;
        try {
            retVal = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
            retVal = "";
        }
        return retVal;
    }

    public static String getNetwork() {
        String retVal;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // No active network gives a null info, reported as "unknown", the same as any other
            // transport type or a failing lookup.
            if(info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    retVal = "WIFI";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    retVal = "MOBILE";
                } else {
                    retVal = "unknown";
                }
            } else {
                retVal = "unknown";
            }
        } catch (Exception e) {
            retVal = "unknown";
        }
        return retVal;
    }

    public static String getImei() {
        return "";
    }

    public static String getAndroidId() {
        return "";
    }

    public static String getAdvertiserIDData() {
        // Empty until collectAdvertiserIdAndProcess finishes its lookup; afterwards holds the
        // '#'-joined record built there.
        return advertiserIdData;
    }
    public static String getFbAttributionId() {
        String retVal = "";
        Cursor c = null;
        try {
            ContentResolver contentResolver = appContext.getContentResolver();
            String[] projection = {"aid"};
            Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
            c = contentResolver.query(uri, projection, null, null, null);
            // A missing provider or a provider with no rows gives null, whereas an exception while
            // querying gives the empty string set above, so callers can see two different "no id"
            // values.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            retVal = c.getString(c.getColumnIndex("aid"));
            return retVal;
        } catch (Exception e) {
            // Do nothing
        } finally {
            // The finally block closes the cursor on every path, including the early returns
            // inside the try.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        return retVal;
    }

    public static String isPreInstalledApp() {
        boolean isSystemPackage = false;
        try {
            // FLAG_SYSTEM is set for apps installed on the system image.
            isSystemPackage =
                    (appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        // Returned as text; a missing package leaves the flag false, but a null appContext throws
        // a NullPointerException past the NameNotFoundException catch.
        return isSystemPackage ? "true" : "false";
    }
    //endregion

    /////////////////////
    //region  detect current platform
    public static String checkPlatform() {
        String retVal;
        try {
            // Any failure to load the Unity player class, not only its absence, counts as a native
            // platform.
            Class.forName("com.unity3d.player.UnityPlayer");
            retVal = "android_unity";
        } catch (ClassNotFoundException e) {
            retVal = "android_native";
        } catch(Exception e) {
            retVal = "android_native";
        }
        return retVal;
    }
    /**
     * Reports "1" when the named class loads and "0" when it is absent; only
     * ClassNotFoundException is caught, so other loading errors reach the caller.
     */
    public static String checkClassExists(String className) {
        String retVal = "0";
        try {
            Class.forName(className);
            retVal = "1";
        } catch (ClassNotFoundException e) {
            retVal = "0";
        }
        return retVal;
    }
    //endregion

    /////////////////////
    //region record config data
    public static String storeAttributionInfo(String key, String val) {
        try {
            // The prefix keeps these custom variables apart from others; the method returns the
            // empty string whether or not the store succeeded.
            ContextSdk.setCustomVariable("Attribution_jni_" + key, val, appContext);
        } catch (Exception e) { }
        return "";
    }
    public static String storeAttributionState(String key) {
        String retVal = "error";
        try {
            // Marks a channel key as finished; start3rdPartyAttributionProcess skips any key whose
            // AttrState_ flag is true, so that channel is not passed to native code again.
            PreferenceUtility.setBoolean("AttrState_" + key, true, appContext);
            retVal = "done";
        } catch (Exception e) { }
        return retVal;
    }
    public static String getFirstInstallDate(String dateFormat) {
        String retVal = "";
        try {
            // Locale.US keeps digits and month names independent of the device locale; an invalid
            // pattern throws and yields an empty string. With "yyyyMMdd" the result is eight
            // digits.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
            retVal = formatter.format(new Date(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime));
        } catch (Exception e) { }
        return retVal;
    }
    public static String getInstallDate(String dateFormat) {
        String retVal = "";
        try {
            // Below API 9 the result stays empty; otherwise it is the same value
            // getFirstInstallDate produces.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
                retVal = formatter.format(new Date(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime));
            }
        } catch (Exception e) { }
        return retVal;
    }
    public static String getPkgInstallTime(String dateFormat) {
        String retVal = "";
        try {
            long installed = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
            retVal = formatter.format(new Date(installed));
        } catch (Exception e) { }
        return retVal;
    }
    public static String getPkgUpdateTime(String dateFormat) {
        String retVal = "";
        try {
            // lastUpdateTime equals firstInstallTime until the app is updated, so comparing this
            // with getPkgInstallTime shows whether an update happened.
            long updated = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).lastUpdateTime;
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
            retVal = formatter.format(new Date(updated));
        } catch (Exception e) { }
        return retVal;
    }
    //endregion

    /////////////////////
    //region device/installation unique identifiers
    public static String getInstallerName() {
        // Unlike most helpers, this falls back to null, which is also what comes back when no
        // installer is recorded for the package.
        String retVal = null;
        try {
            retVal = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
        } catch (Exception e) { }
        return retVal;
    }
    public static String getDeviceFingerPrintId() {
        String deviceId = "";
        try {
            // Seven digits follow the fixed prefix, each the last digit of a build field's length;
            // with lengths 7, 6, 11, 5, 7, 12 and 5 the string is "357615725".
            deviceId = "35" +
                    (Build.BOARD.length() % 10)+
                    (Build.BRAND.length() % 10)+
                    (Build.CPU_ABI.length() % 10)+
                    (Build.DEVICE.length() % 10)+
                    (Build.MANUFACTURER.length() % 10)+
                    (Build.MODEL.length() % 10)+
                    (Build.PRODUCT.length() % 10);

            String serial = null;
            try {
                serial = android.os.Build.class.getField("SERIAL").get(null).toString();
                // The prefix's hash fills the UUID's high 64 bits and the serial's hash the low
                // 64, each int sign-extended, so the result depends only on build values and is
                // the same across reinstalls.
                deviceId = new UUID(deviceId.hashCode(), serial.hashCode()).toString();
            } catch (Exception exception) {
                // fall back to a fixed seed when the serial is not readable
                serial = "serial";
                // Any reflection failure, including a null SERIAL whose toString throws, hashes
                // this literal instead, so devices that differ only by serial produce the same id.
                deviceId = new UUID(deviceId.hashCode(), serial.hashCode()).toString();
            }
        } catch (Exception e) {
        }
        // If reading a build field throws before the prefix is assigned, the empty string is
        // returned.
        return deviceId;
    }
    //endregion

    //region 3rd party attribution
    /////////////////////////
    //region static methods
    public static String getAttributionKey(String attrName) {
        String retVal = "";
        // Only this one name, compared case-insensitively, maps to a key; every other name gets an
        // empty string.
        if(attrName.equalsIgnoreCase("appsflyer")) {
            retVal = "YOUR_APPSFLYER_DEV_KEY";
        }
        return retVal;
    }
    public static String getAttributionId(String attrName) {
        String retVal = "";
        try {
            if (attrName != null) {
                if(attrName.equalsIgnoreCase("appsflyer")) {
                    // Resolved through AttributionIdProvider with the shared context; a null name
                    // or any failure yields an empty string.
                    retVal = AttributionIdProvider.getAppsFlyerId(appContext);
                }
            }
        } catch (Exception e) {}
        return retVal;
    }
    /* Google Play - Advertising ID */
    private static String advertiserIdData = "";
    public static String getAF_Val(String str) {
        String retVal = "";
        try {
            // Splits on '#' and passes the first three fields to AttributionValueBuilder;
            // "a#b#c#d" builds from a, b and c, while "a#b" throws out of bounds and yields an
            // empty string.
            String first = str.split("#")[0];
            String second = str.split("#")[1];
            String third = str.split("#")[2];
            retVal = new AttributionValueBuilder().build(first, second, third);
        } catch(Exception e) {}
        return retVal;
    }
    private static void collectAdvertiserIdAndProcess(final Object context, final Object[] channelNames, final Object[] channelValues) {
        AsyncTask<Void, Void, Void> asyncTask =
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Starts empty, so if the whole block fails the cache is overwritten with
                        // an empty record rather than keeping an earlier one.
                        String holderString = "";
                        try {
                            String advertisingId = null;
                            String limitAdTrackingEnabled = null;
                            boolean gpsAdInfoFoundInfo = false;
                            String gpsAdInfoFailureReason = null;
                            int serviceAvailability = -1;
                            try {
                                // A missing Play Services library throws here and sends control to
                                // the fallback branch below.
                                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                                AdvertisingIdClient.Info gpsAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                                if (gpsAdInfo == null) {
                                    gpsAdInfoFailureReason = "gpsAdInfo-null";
                                } else {
                                    advertisingId = gpsAdInfo.getId();
                                    // The text is the negation of the limit flag, so it reads
                                    // "true" when ad tracking is allowed.
                                    limitAdTrackingEnabled = Boolean.toString(!gpsAdInfo.isLimitAdTrackingEnabled());
                                    gpsAdInfoFoundInfo = true;
                                    if (advertisingId != null && advertisingId.length() != 0) {
                                        gpsAdInfoFailureReason = null;
                                    } else {
                                        gpsAdInfoFailureReason = "emptyOrNull";
                                    }
                                }
                            } catch (Throwable clientFailure) {
                                // The availability code is used only in the failure text; it stays
                                // -1 when this check itself throws.
                                try {
                                    serviceAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
                                } catch (Throwable ignored) {
                                }
                                // The exception's simple class name becomes the reason and is kept
                                // even if the fallback reader later finds an id.
                                gpsAdInfoFailureReason = clientFailure.getClass().getSimpleName();
                                // fall back to reading the advertising id without the Play Services client
                                try {
                                    // The fallback sets the id and tracking text but never
                                    // gpsAdInfoFoundInfo, so that field reads false whenever the
                                    // id came from here.
                                    AdvertisingIdReader.AdInfo advertisingIdInfo = new AdvertisingIdReader().read(appContext);
                                    if (advertisingIdInfo != null) {
                                        advertisingId = advertisingIdInfo.getId();
                                        limitAdTrackingEnabled = Boolean.toString(!advertisingIdInfo.isLimitAdTrackingEnabled());
                                        if (advertisingId == null || advertisingId.length() == 0) {
                                            gpsAdInfoFailureReason = "emptyOrNull (bypass)";
                                        }
                                    } else {
                                        gpsAdInfoFailureReason = "gpsAdInfo-null (bypass)";
                                    }
                                } catch (Throwable ignored) {
                                }
                            }

                            // The record is four '#'-terminated fields: failure text, id,
                            // tracking-allowed text, and whether the Play Services client
                            // answered. A client success gives "#<id>#true#true#"; a missing
                            // library, a throwing availability check and a working fallback give
                            // "-1: ClassNotFoundException#<id>#true#false#".
                            if (gpsAdInfoFailureReason != null) {
                                holderString += serviceAvailability + ": " + gpsAdInfoFailureReason + "#";
                            } else {
                                holderString += "#";
                            }
                            // Id fields are written only when both the id and the tracking text
                            // exist; otherwise three empty fields keep the record at four fields.
                            if (advertisingId != null && limitAdTrackingEnabled != null) {
                                holderString += advertisingId + "#";
                                holderString += limitAdTrackingEnabled + "#";
                                holderString += gpsAdInfoFoundInfo + "#";
                            } else {
                                holderString += "###";
                            }

                        } catch (Exception e) {
                        }
                        // The cache is written before the native call, so any getAdvertiserIDData
                        // call made during processing already sees this record.
                        advertiserIdData = holderString;
                        // Runs on the background thread, not on the main thread.
                        processUserAttribution(context, channelNames, channelValues);
                        return null;
                    }
                };
        // Before Honeycomb, execute already ran tasks in parallel; later versions run execute
        // serially, so the thread-pool executor keeps this task from queuing behind other
        // AsyncTasks.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.execute();
        } else {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /////////////////////////
    //region http server interaction
    private static boolean attributionInProgress = false;
    /**
     * Returns the empty string at once; the outcome arrives later through
     * apiResponseUserAttribution on the main thread, with responseCode 0 and an empty body if the
     * request itself threw.
     */
    public static String makeServerRequest(final boolean isGet, final String requestUrl, final String params, final String networkTag, final int requestId) {
        AsyncTask<String, Void, Void > asyncTask =
                new AsyncTask< String, Void, Void >() {
                    int responseCode = 0;
                    String responseString = "";
                    @Override
                    protected Void doInBackground(String... params2) {
                        try {
                            HttpRequester http = new HttpRequester(appContext);
                            if (isGet) {
                                responseString = http.get(requestUrl, params, "", true);
                            } else {
                                responseString = http.post(requestUrl, params, true);
                            }
                            // Get response code
                            responseCode = http.getResponseCode();
                            return null;
                        } catch(Exception e) {
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        try {
                            // Any finished request, successful or not, clears the flag, which lets
                            // start3rdPartyAttributionProcess begin a new round.
                            attributionInProgress = false;
                            apiResponseUserAttribution(appContext, responseCode, responseString, networkTag, requestId);
                        } catch(Exception e) { }
                    }
                };
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.execute(requestUrl, params);
        } else {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl, params);
        }
        return "";
    }
    public void start3rdPartyAttributionProcess() {
        try {
            // A missing or malformed stored string makes the JSONObject constructor throw, and the
            // catch below ends the method with nothing started.
            String profile3rdAttributionChannelsString = PreferenceUtility.getString("profile3rdAttrChannels", appContext);
            JSONObject profile3rdAttributionChannels = new JSONObject(profile3rdAttributionChannelsString);
            if (profile3rdAttributionChannels != null) {
                if(profile3rdAttributionChannels.length() > 0) {
                    Iterator<String> keys = profile3rdAttributionChannels.keys();
                    if(keys != null) {
                        // Both arrays have one slot per channel, but only pending channels fill
                        // them from index 0. With three channels and one marked done, channelNames
                        // is [k1, k3, null], so native code must stop at the first null.
                        Object[] channelNames = new String[profile3rdAttributionChannels.length()];
                        Object[] channelValues = new String[profile3rdAttributionChannels.length()];
                        int lastChannelIndex = -1;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key != null) {
                                if (key.length() > 0) {
                                    // Channels already marked by storeAttributionState are
                                    // skipped, so only pending ones are packed toward index 0.
                                    if (!PreferenceUtility.getBoolean("AttrState_" + key, appContext)) {
                                        lastChannelIndex++;
                                        channelNames[lastChannelIndex] = key;
                                        channelValues[lastChannelIndex] = profile3rdAttributionChannels.getString(key);
                                    }
                                }
                            }
                        }
                        // Nothing starts when every channel is done or a round is still waiting on
                        // a server reply; the flag is set here and cleared only in
                        // makeServerRequest's completion callback.
                        if (lastChannelIndex > -1 && !attributionInProgress) {
                            attributionInProgress = true;
                            collectAdvertiserIdAndProcess(appContext, channelNames, channelValues);
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }
    //endregion
    //endregion
    //endregion
}
