/*
 * Drives the provider activity and HeartBeatService under Robolectric and prints what they ask of
 * Android. The first form launches provider, gets the bridge secret through the web view's chrome
 * client and sends each ACTION ARGS_JSON pair as a Cordova exec prompt. The second form stores a
 * session, fakes a GPS fix and runs the service for the given seconds. report runs after every
 * step: it drains and starts the services and activities the shadow application recorded, and
 * prints changes to the notification and stored session. Finally every launch is paused, stopped
 * and destroyed.
 */
package com.belravo.providerapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.evsarix.activity.plugin.HeartBeatService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric plays the phone that hosts the app. It launches provider, hands the web
 * page's plug-in calls to Cordova's bridge as cordova.exec does, starts what the app asks Android to
 * start, and prints what the app did.
 *
 *   AppExample ACTION ARGS_JSON [ACTION ARGS_JSON ...]
 *   AppExample service SESSION_JSON LATITUDE LONGITUDE SECONDS
 *
 * The second form plays Android restarting HeartBeatService after the app was reaped.
 */
public class AppExample {

    public static void main(String[] args) {
        System.getProperties().put("example.args", args);
        JUnitCore.main(Host.class.getName());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        private final Application app = RuntimeEnvironment.getApplication();
        /**
         * Every provider activity built, in launch order. report appends more when the app starts
         * provider again, so the teardown loop closes them all.
         */
        private final List<ActivityController<provider>> launches = new ArrayList<>();
        /**
         * Built on the first start only; later starts reuse it, so each started Intent reaches
         * onStartCommand of the same instance instead of creating another.
         */
        private ServiceController<HeartBeatService> service;
        /**
         * Last values printed, so report prints only changes. Starting at null makes the first
         * report print the notification, even "(none)", while the session is printed only once one
         * is stored.
         */
        private String notification = null;
        private String session = null;

        @Test
        public void run() throws Exception {
            String[] args = (String[]) System.getProperties().get("example.args");
            if (args.length > 0 && args[0].equals("service")) {
                runReapedService(args[1], Double.parseDouble(args[2]), Double.parseDouble(args[3]), Integer.parseInt(args[4]));
            } else {
                runApp(args);
            }
            for (ActivityController<provider> launch : launches) {
                launch.pause();
                report();
                launch.stop();
                report();
                launch.destroy();
                report();
            }
            if (service != null) {
                service.destroy();
            }
        }

        private void runApp(String[] args) throws Exception {
            launch(new Intent(app, provider.class));
            WebView webView = (WebView) launches.get(0).get().findViewById(100);
            // The bridge answers the gap_init prompt with its secret, which is parsed as an int
            // and carried first by each exec call below.
            String secret = prompt(webView, "", "gap_init:0");
            // Walks the arguments in pairs, and an odd last action with no arguments is skipped:
            // five arguments make two calls.
            for (int i = 0; i + 1 < args.length; i += 2) {
                String callbackId = "ProviderActivity" + (i / 2 + 1);
                // The exec call is the array [secret, service name, action, callback id] after the
                // gap: prefix; the action's arguments travel as the prompt's message.
                String call = new JSONArray().put(Integer.parseInt(secret)).put("ProviderActivity")
                        .put(args[i]).put(callbackId).toString();
                System.out.println("exec " + args[i] + " " + args[i + 1]);
                System.out.println("  callback: " + prompt(webView, args[i + 1], "gap:" + call));
                report();
            }
        }

        private void runReapedService(String json, double latitude, double longitude, int seconds) throws Exception {
            // commit writes synchronously, so the session is stored before the service is created.
            app.getSharedPreferences(provider.PREF_FILE, Context.MODE_PRIVATE).edit().putString("session", json).commit();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Shadows.shadowOf(locationManager).simulateLocation(fix);
            report();
            startService(new Intent(app, HeartBeatService.class));
            // Runs for the given seconds of real time in 100 ms steps, each also advancing the
            // looper 100 ms. The long multiply keeps a large seconds value from overflowing int.
            for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                report();
            }
        }

        private void launch(Intent intent) {
            // create, start and resume run in that order, as a launch does. The report after it
            // handles whatever the activity asked for while starting, and that may launch again.
            ActivityController<provider> launch = Robolectric.buildActivity(provider.class, intent).create().start().resume();
            launches.add(launch);
            WebView webView = (WebView) launch.get().findViewById(100);
            System.out.println("launch loads " + Shadows.shadowOf(webView).getLastLoadedUrl());
            report();
        }

        private void startService(Intent intent) {
            if (service == null) {
                service = Robolectric.buildService(HeartBeatService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }

        /** Prints what the app asked of Android since the last report, and starts it. */
        private void report() {
            // Idling first runs the work the app posted, so its requests are in the shadow's
            // queues before they are read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
                System.out.println("service started: " + describe(intent));
                startService(intent);
            }
            // Every started activity is printed, but only one aimed at provider is launched;
            // nothing here runs the others.
            while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("activity started: " + describe(intent));
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(provider.class.getName())) {
                    launch(intent);
                }
            }
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification posted = Shadows.shadowOf(manager).getNotification(provider.NOTIFICATION_ID);
            String now = posted == null ? "(none)" : posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!now.equals(notification)) {
                System.out.println("notification " + now);
                notification = now;
            }
            String stored = app.getSharedPreferences(provider.PREF_FILE, Context.MODE_PRIVATE).getString("session", null);
            // The null-safe comparison prints when the stored session appears, changes or is
            // removed, the last as "stored session: null".
            if (stored == null ? session != null : !stored.equals(session)) {
                System.out.println("stored session: " + stored);
                session = stored;
            }
        }

        private static String describe(Intent intent) {
            return "action=" + intent.getAction() + " data=" + intent.getData() + " flags=0x" + Integer.toHexString(intent.getFlags())
                    + " component=" + (intent.getComponent() == null ? null : intent.getComponent().getClassName());
        }

        /** The page's prompt(), which Cordova's chrome client answers for its bridge. */
        private static String prompt(WebView webView, String message, String defaultValue) {
            // A one-element array is used because the lambda cannot assign a local. The answer is
            // read as soon as onJsPrompt returns, so it stays null unless the chrome client
            // confirmed the result during that call.
            final String[] answer = new String[1];
            JsPromptResult result = new JsPromptResult(done -> answer[0] = ((JsPromptResult) done).getStringResult());
            Shadows.shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", message, defaultValue, result);
            return answer[0];
        }
    }
}
