/*
 * Robolectric tests for AttributionHandler's static getters, its server request path and its
 * third-party attribution run. ShadowAttributionHandler stands in for the native methods and
 * records each call in the static lists processed and responses. setUp binds the stub advertising
 * id service and empties both lists. Work that finishes on other threads is awaited with waitFor,
 * which keeps running the main looper until a list holds the expected number of calls. endRun runs
 * after every test, so each test starts with no attribution run open.
 */
package velverix.jni.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static velverix.jni.connector.AttributionHandler.*;
import static velverix.jni.connector.ShadowAttributionHandler.processed;
import static velverix.jni.connector.ShadowAttributionHandler.responses;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import velverix.context.utility.PreferenceUtility;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAttributionHandler.class)
public class AttributionHandlerTest {
    /**
     * Preference key for the channel map, a JSON object from channel name to channel value, which
     * start3rdPartyAttributionProcess reads.
     */
    private static final String CHANNELS = "profile3rdAttrChannels";
    private Application app;
    private AttributionHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        handler = new AttributionHandler(app);
        // Any bind to the Play services advertising id service gets this in-process binder, so
        // AdvertisingIdReader reads the id "ad-id" and a limit flag of false.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService("ad-id", false));
        // Both lists are static, so calls left over from an earlier test would otherwise count
        // toward this test's waitFor.
        processed.clear();
        responses.clear();
    }

    /** Any server answer ends a run that a test left waiting, as the flag outlives the test. */
    @After
    public void endRun() throws InterruptedException {
        // Nothing is expected to listen on loopback port 1, so the request fails and is reported
        // with code 0 and an empty body, like the "down" case below.
        makeServerRequest(true, "http://127.0.0.1:1/", "", "end", 0);
        waitFor(responses, responses.size() + 1);
    }

    /**
     * Waits for up to 1000 rounds of 10 ms, about ten seconds. Idling the main looper lets
     * callbacks posted there run. The assert needs the exact count, so extra calls also fail the
     * test.
     */
    private static void waitFor(List<?> calls, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, calls.size());
    }

    private PackageInfo packageInfo() {
        // Robolectric's mutable package info: edits to it are seen by later lookups of this
        // package, which the install, version and system-flag tests rely on.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    @Test
    public void appVersionAndCode() {
        packageInfo().versionName = "2.5";
        packageInfo().versionCode = 7;
        assertEquals("2.5", getAppVersion());
        assertEquals("7", getAppCode());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void languageAndCountry() {
        // The language is given by its own name, taken from the fr-rFR qualifier set on this test.
        assertEquals("français", getLanguage());
        assertEquals("fr", getLanguageCode());
        assertEquals("FR", getCountry());
    }

    @Test
    public void operatorCarrierAndNetwork() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimOperatorName("SimCo");
        telephony.setNetworkOperatorName("NetCo");
        // The operator comes from the SIM operator name and the carrier from the network operator
        // name.
        assertEquals("SimCo", getOperator());
        assertEquals("NetCo", getCarrier());
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET};
        // Wi-Fi and mobile are named, while any other type, such as ethernet, gives "unknown".
        String[] names = {"WIFI", "MOBILE", "unknown"};
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        for (int i = 0; i < types.length; i++) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(names[i], getNetwork());
        }
        // No active network also gives "unknown" rather than null.
        connectivity.setActiveNetworkInfo(null);
        assertEquals("unknown", getNetwork());
    }

    @Test
    public void facebookAttributionId() {
        // Before any provider is registered under the Facebook authority, the id is null.
        assertNull(getFbAttributionId());
        // Registers the stub provider under the authority the handler queries, then sets the aid
        // value its one row returns.
        Robolectric.buildContentProvider(FacebookAttributionIdProvider.class)
                .create("com.facebook.katana.provider.AttributionIdProvider").get().aid = "fb-aid";
        assertEquals("fb-aid", getFbAttributionId());
    }

    @Test
    public void preInstalledApp() {
        // The result is a string, "false" or "true", set by ApplicationInfo.FLAG_SYSTEM.
        assertEquals("false", isPreInstalledApp());
        packageInfo().applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertEquals("true", isPreInstalledApp());
    }

    @Test
    public void platformAndClasses() {
        assertEquals("android_native", checkPlatform());
        assertEquals("1", checkClassExists("android.app.Activity"));
        assertEquals("0", checkClassExists("no.such.Type"));
    }

    @Test
    public void installDatesInFormat() {
        packageInfo().firstInstallTime = 1593600000000L; // 2020-07-01
        packageInfo().lastUpdateTime = 1625140000000L; // 2021-07-01
        assertEquals("2020", getInstallDate("yyyy"));
        assertEquals("2020", getPkgInstallTime("yyyy"));
        assertEquals("2021", getPkgUpdateTime("yyyy"));
        assertEquals("2020", getFirstInstallDate("yyyy"));
        // A pattern that cannot be used gives "" instead of throwing.
        assertEquals("", getPkgInstallTime("qq"));
    }

    @Test
    public void installerAndDeviceFingerPrint() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", getInstallerName());
        String id = getDeviceFingerPrintId();
        // The round trip through UUID.fromString proves the id is a canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, getDeviceFingerPrintId());
        ShadowBuild.setModel(Build.MODEL + "x");
        // The id depends on Build.MODEL, so a different model gives a different id.
        assertNotEquals(id, getDeviceFingerPrintId());
    }

    @Test
    public void storeAttributionInfoKeepsValue() {
        assertEquals("", storeAttributionInfo("campaign", "summer"));
        // The value is stored under the key with the prefix "Attribution_jni_".
        assertEquals("summer", PreferenceUtility.getString("Attribution_jni_campaign", app));
    }

    @Test
    public void attributionKeyAndId() {
        // The key lookup accepts "AppsFlyer" and returns a fixed value. Unknown channels give "".
        assertEquals("YOUR_APPSFLYER_DEV_KEY", getAttributionKey("AppsFlyer"));
        assertEquals("", getAttributionKey("other"));
        String id = getAttributionId("appsflyer");
        // The id must equal the AppsFlyer SDK's UID for this app.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), id);
        assertFalse(id.isEmpty());
        assertEquals("", getAttributionId("other"));
    }

    @Test
    public void afValue() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", getAF_Val("a#b#c"));
        // The value needs three "#"-separated parts. With two parts it gives "".
        assertEquals("", getAF_Val("a#b"));
    }

    @Test
    public void serverRequestsReachNativeCode() throws Exception {
        HttpServer server = AttributionServer.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The "get" request returns "" at once, and its result reaches native code later. The stub
        // server echoes the method, the query and the body, so GET with query a=1 and no body
        // gives "GET a=1 ".
        assertEquals("", makeServerRequest(true, url + "/200", "a=1", "get", 1));
        waitFor(responses, 1);
        makeServerRequest(false, url + "/404", "b=2", "post", 2);
        waitFor(responses, 2);
        server.stop(0);
        makeServerRequest(true, url + "/200", "", "down", 3);
        waitFor(responses, 3);
        assertArrayEquals(new Object[] {app, 200, "GET a=1 ", "get", 1}, responses.get(0));
        // The POST has no query string, so the echoed query is "null".
        assertArrayEquals(new Object[] {app, 404, "POST null b=2", "post", 2}, responses.get(1));
        // Once the server is stopped, the request fails and is reported with code 0 and an empty
        // body.
        assertArrayEquals(new Object[] {app, 0, "", "down", 3}, responses.get(2));
    }

    @Test
    public void attributionRunSkipsMarkedChannelsAndWaitsForServer() throws Exception {
        PreferenceUtility.setString(CHANNELS, "{\"appsflyer\":\"k1\",\"facebook\":\"k2\"}", app);
        // Marks facebook as done, so the run should only pass appsflyer to native code.
        assertEquals("done", storeAttributionState("facebook"));
        handler.start3rdPartyAttributionProcess();
        waitFor(processed, 1);
        assertArrayEquals(new Object[] {"appsflyer", null}, (Object[]) processed.get(0)[0]);
        assertArrayEquals(new Object[] {"k1", null}, (Object[]) processed.get(0)[1]);
        // The advertiser data that was current when the native call happened, holding the stub's
        // "ad-id".
        assertEquals("-1: GooglePlayServicesNotAvailableException#ad-id#true#false#", processed.get(0)[2]);

        // A run is open until a server answer arrives, so this start is ignored. endRun sends that
        // answer, the count stays at 1, and the start after it runs again.
        handler.start3rdPartyAttributionProcess();
        endRun();
        assertEquals(1, processed.size());
        handler.start3rdPartyAttributionProcess();
        waitFor(processed, 2);
    }

    @Test
    public void missingMalformedOrFinishedChannelsStartNothing() throws Exception {
        // No channel key, a value that is not JSON, and a map with every channel already done all
        // start nothing. Only the last start, with facebook, reaches native code.
        handler.start3rdPartyAttributionProcess();
        PreferenceUtility.setString(CHANNELS, "not json", app);
        handler.start3rdPartyAttributionProcess();
        PreferenceUtility.setString(CHANNELS, "{\"appsflyer\":\"k1\"}", app);
        storeAttributionState("appsflyer");
        handler.start3rdPartyAttributionProcess();
        PreferenceUtility.setString(CHANNELS, "{\"facebook\":\"k2\"}", app);
        handler.start3rdPartyAttributionProcess();
        waitFor(processed, 1);
        assertArrayEquals(new Object[] {"facebook"}, (Object[]) processed.get(0)[0]);
    }
}
