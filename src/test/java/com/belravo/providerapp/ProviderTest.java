/*
 * Robolectric tests of the provider activity and of the Cordova plug-in it registers as
 * "ProviderActivity". Each test builds a fresh activity, seeds or reads the same SharedPreferences
 * file the activity uses, and checks the start URL, the started services and activities, and the
 * posted notification. Plug-in actions run through the activity's own PluginManager with a
 * callback that captures the result, and the main looper is idled so work the plug-in posts
 * finishes before the assertions run. The two static state fields are reset before every test,
 * because values left by one test would otherwise change what the next launch does.
 */
package com.belravo.providerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.evsarix.activity.plugin.HeartBeatService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Opening the file under provider.PREF_FILE lets tests write the "session" entry before a
     * launch and check it afterwards; commit() is used so the write is on disk before the activity
     * reads it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(provider.PREF_FILE, Context.MODE_PRIVATE);

    @Before
    public void appNotStarted() {
        // Both fields are static and outlive a single activity or test, so each test starts from
        // 0. Later tests show the activity setting appState to 2 after a pause that comes before
        // resume, and HeartBeatService setting serviceState to 1 once started.
        provider.appState = 0;
        HeartBeatService.serviceState = 0;
    }

    private static String loadedUrl(provider activity) {
        // The WebView is found under view id 100, the same view exec casts to
        // CordovaWebViewEngine.EngineView, and the shadow records the last URL passed to loadUrl.
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    private String notification() {
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(provider.NOTIFICATION_ID);
        // Gives null when nothing is posted under NOTIFICATION_ID, so tests can assert that a
        // notification was cancelled.
        return posted == null ? null : posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Calls the plug-in that config.xml names, through the activity's PluginManager, and returns its callback's result. */
    private static PluginResult exec(provider activity, String action, String args) throws Exception {
        CordovaWebView webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        // A one-element array, because the anonymous callback can only capture an effectively
        // final local but must still hand its result back.
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callback = new CallbackContext("ProviderActivity1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // Overriding sendPluginResult keeps the result here instead of passing it on to
                // the web view's JavaScript side.
                result[0] = pluginResult;
            }
        };
        // args is JSON array text, so callers write string arguments with escaped quotes, such as
        // "[\"tel:5551234\"]".
        webView.getPluginManager().getPlugin("ProviderActivity").execute(action, new JSONArray(args), callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null when the plug-in never calls back, which the startService check relies on.
        return result[0];
    }

    private static void assertError(String message, PluginResult result) {
        // getStatus returns an int, so the expected enum is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void launchLoadsTheStartPageAndStartsTheService() {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();

        // setup() runs create, start and resume. With no session stored, the start page loads
        // without a route.
        assertEquals("file:///android_asset/www/index.html", loadedUrl(activity));
        assertEquals(new ComponentName(app, HeartBeatService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void launchOpensTheAppRouteOnlyWithASessionWhileTheServiceRuns() {
        prefs.edit().putString("session", "{\"url\":\"http://127.0.0.1:8080\"}").commit();
        assertEquals("file:///android_asset/www/index.html", loadedUrl(Robolectric.buildActivity(provider.class).setup().get()));

        HeartBeatService.serviceState = 1;
        assertEquals("file:///android_asset/www/index.html#/app", loadedUrl(Robolectric.buildActivity(provider.class).setup().get()));

        prefs.edit().remove("session").commit();
        assertEquals("file:///android_asset/www/index.html", loadedUrl(Robolectric.buildActivity(provider.class).setup().get()));
    }

    @Test
    public void lifecyclePostsAndCancelsTheNotification() {
        // Any stored session, even the empty object "{}", is enough for the launch to post the
        // "Has Successfully Started" text.
        prefs.edit().putString("session", "{}").commit();
        ActivityController<provider> controller = Robolectric.buildActivity(provider.class).setup();
        assertEquals("Has Successfully Started", notification());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // A raw id of 1 is read here while the helper reads NOTIFICATION_ID, and both must find
        // the same posted notification.
        assertEquals(R.drawable.icon_provider_logo, posted.getSmallIcon().getResId());

        controller.pause();
        assertEquals("Is Running In Background.", notification());
        controller.stop();
        assertEquals("Is Running In Background.", notification());
        // The background text survives stop. Only a resume after restart switches it to the
        // foreground text.
        controller.restart().resume();
        assertEquals("Is In Foreground.", notification());

        // A full pause, stop and destroy both cancels the notification and deletes the stored
        // session.
        controller.pause().stop().destroy();
        assertNull(notification());
        assertNull(prefs.getString("session", null));
    }

    @Test
    public void pauseBeforeRunningCountsAsExitingAndStopCancels() {
        ActivityController<provider> controller = Robolectric.buildActivity(provider.class).create().start();
        // A notification is posted by hand, since no session is stored and the launch itself posts
        // none; this lets the test see that stop cancels it.
        app.getSystemService(NotificationManager.class).notify(provider.NOTIFICATION_ID, new Notification());

        controller.pause();
        // The activity was started but never resumed, and the pause sets appState to 2.
        assertEquals(2, provider.appState);
        controller.stop();
        assertNull(notification());
    }

    @Test
    public void openDialerDialsTheNumberOrReportsNoDialer() throws Exception {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();

        assertEquals(PluginResult.Status.OK.ordinal(), exec(activity, "openDialer", "[\"tel:5551234\"]").getStatus());
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // With the phone type set to none, the plug-in reports the error and starts nothing. The
        // earlier dial intent was already taken off the queue by getNextStartedActivity, so null
        // here means no second start.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertError("Dialer support not available", exec(activity, "openDialer", "[\"tel:5551234\"]"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bringAppToForegroundLaunchesProvider() throws Exception {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();

        exec(activity, "bringAppToForeground", "[]");
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, provider.class), launch.getComponent());
        // The flags are compared with assertEquals, so no flag beyond CLEAR_TOP and NEW_TASK may
        // be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void startAndStopServiceDriveHeartBeatService() throws Exception {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();
        // Clearing the service started at launch means the start checked below can only come from
        // the plug-in's startService.
        shadowOf(app).clearStartedServices();

        // The service started at launch, not by this plug-in.
        assertEquals(PluginResult.Status.OK.ordinal(), exec(activity, "stopService", "[]").getStatus());
        assertEquals(new ComponentName(app, HeartBeatService.class), shadowOf(app).getNextStoppedService().getComponent());
        // startService sends no plug-in result at all, so exec returns null.
        assertNull(exec(activity, "startService", "[]"));
        assertEquals(new ComponentName(app, HeartBeatService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void setSessionStoresItAndRemoveSessionRemovesIt() throws Exception {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();

        String session = "{\"url\":\"http://127.0.0.1:8080\",\"application\":\"provider\"}";
        // The session goes in as the single string element of the argument array and is stored
        // exactly as given.
        assertEquals(PluginResult.Status.OK.ordinal(), exec(activity, "setSession", new JSONArray().put(session).toString()).getStatus());
        assertEquals(session, prefs.getString("session", null));
        assertTrue(CookieManager.getInstance().acceptCookie());

        assertEquals(PluginResult.Status.OK.ordinal(), exec(activity, "removeSession", "[]").getStatus());
        assertNull(prefs.getString("session", null));
    }

    @Test
    public void setSessionWithMalformedJsonReportsAnErrorAndStoresNothing() throws Exception {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();

        // The element "{url" is not valid JSON, so setSession reports ERROR and the key stays
        // absent.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec(activity, "setSession", "[\"{url\"]").getStatus());
        assertNull(prefs.getString("session", null));
    }

    @Test
    public void showDirectionsOpensMapsOnlyWhenInstalled() throws Exception {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();
        // Four strings: origin latitude and longitude, then destination latitude and longitude.
        // They reach the maps URL as saddr=45.5,-73.6&daddr=45.4,-73.7.
        String args = "[\"45.5\",\"-73.6\",\"45.4\",\"-73.7\"]";

        assertError("To use this feature you must have Google Maps installed on your device. Please install the app and try again.",
                exec(activity, "showDirectionsOnGoogleMap", args));
        assertNull(shadowOf(app).getNextStartedActivity());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // The check depends only on this package being installed. A bare PackageInfo with just the
        // package name is enough to turn the error into OK.
        shadowOf(app.getPackageManager()).installPackage(maps);
        assertEquals(PluginResult.Status.OK.ordinal(), exec(activity, "showDirectionsOnGoogleMap", args).getStatus());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://maps.google.com/maps?f=d&hl=en&saddr=45.5,-73.6&daddr=45.4,-73.7", view.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", view.getComponent().getClassName());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        provider activity = Robolectric.buildActivity(provider.class).setup().get();

        // "fly" is not a known action and gets the "Invalid action" error.
        assertError("Invalid action", exec(activity, "fly", "[]"));
    }
}
