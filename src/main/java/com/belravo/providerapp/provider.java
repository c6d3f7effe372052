/*
 * Cordova activity that starts crash reporting and the web view, loads either the in-app route or
 * the configured start URL, and starts HeartBeatService. Lifecycle callbacks move a static
 * appState between starting, running, background and exiting, and show or cancel one ongoing
 * notification to match. onDestroy clears the saved session, so the next onCreate falls back to
 * the start URL.
 */
package com.belravo.providerapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.evsarix.activity.plugin.HeartBeatService;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class provider extends CordovaActivity {

    /* Global Variables */

    public static final int NOTIFICATION_ID   = 1;
    /**
     * Preferences file holding the session token read in onCreate and cleared in onDestroy.
     */
    public static final String  PREF_FILE     = "GataDriver";
    private final String TAG                  = "providerapp";
    /**
     * appState and these codes are static, so the state outlives a single activity instance within
     * the process.
     */
    private static int APP_STARTING           = 0;
    private static int APP_RUNNING            = 1;
    private static int APP_EXITING            = 2;
    private static int APP_BACKGROUND         = 3;
    public static int appState                = APP_STARTING;

    /* Activity Overrides */

    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Crashlytics.start(this);
        super.init();

        SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_APPEND);
        String authToken = settings.getString("session", null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Comes after super.init(), which sets up the web view read here; the version check
            // guards a Lollipop-only call, hence the NewApi suppression.
            CookieManager.getInstance().setAcceptThirdPartyCookies((WebView) appView.getView(), true);
        }

        // The in-app route loads only when a session token is stored and
        // HeartBeatService.serviceState equals 1; otherwise the start URL loads.
        if (authToken != null && HeartBeatService.serviceState == 1) {
            super.loadUrl("file:///android_asset/www/index.html#/app");
        }
        else{
            super.loadUrl(Config.getStartUrl());
        }

        // The service is started on every onCreate, whichever page was loaded.
        startService(new Intent(this, HeartBeatService.class));

        // The following section is for logging

        Log.i(TAG, "appState: " + appState);

        return;
    }

    @Override
    public void onPause() {

        super.onPause();

        // The APP is about to be paused.

        if (appState == APP_RUNNING) {
            // Only a running app moves to background and posts the notice; pausing from any other
            // state, such as before the first resume, marks it exiting.
            appState = APP_BACKGROUND;
            displayNotification("Fleet Companion", "Is Running In Background.");
        }
        else {
            appState = APP_EXITING;
        }

        Log.i(TAG, "appState: " + appState);

        return;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The APP is about to come into the FOREGROUND / APP is created.

        if (appState == APP_STARTING) {
            // The starting case shows the started message; any other state, including exiting,
            // shows the foreground message, and both end as running.
            displayNotification("Fleet Companion", "Has Successfully Started");
            appState = APP_RUNNING;
        }
        else {
            displayNotification("Fleet Companion", "Is In Foreground.");
            appState = APP_RUNNING;
        }

        Log.i(TAG, "appState: " + appState);

        return;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The APP is about to be Destroyed

        appState = APP_EXITING;

        Log.i(TAG, "appState: " + appState);

        /* Invalidate User Session */

        SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_APPEND);
        String authToken = settings.getString("session", null);

        // After the commit, getString for the session returns null, so a later onCreate loads the
        // start URL.
        if (authToken != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("session", null);
            editor.commit();
        }

        cancelNotification(NOTIFICATION_ID);

        return;
    }

    @Override
    public void onStop() {

        super.onStop();

        // The APP is exiting & is about to be destroyed

        if (appState == APP_EXITING) {
            // Runs only when the app is marked exiting, so a stop after moving to background keeps
            // the notification.
            Log.i(TAG, "appState: " + appState);
            cancelNotification(NOTIFICATION_ID);
        }

        return;
    }

    /* Methods */

    public void displayNotification(String title, String text) {

        NotificationManager  mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, provider.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                         notificationIntent, 0);

        // Ongoing and not auto-cancelled, so it stays until cancelNotification; tapping it reopens
        // this activity. Reusing NOTIFICATION_ID replaces the previous message.
        Notification notification = new Notification.Builder(this)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getNotificationIcon())
                .setOngoing(true)
                .build();

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    private int getNotificationIcon() {

      // Lollipop and later use the logo drawable, earlier versions the plain icon.
      boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);

      return useWhiteIcon ? R.drawable.icon_provider_logo : R.drawable.icon;

    }

    public void cancelNotification(int notificationId) {

        NotificationManager  mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);

        return;
    }

}
