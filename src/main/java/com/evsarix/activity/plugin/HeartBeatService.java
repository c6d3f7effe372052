/*
 * Runs a background heartbeat for a signed-in provider. The session JSON that the plugin stores in
 * the shared preferences file supplies the server base URL and the application and version
 * headers, and the WebView cookie store supplies the cookie. onCreate reads the session first and,
 * unless enable_relaunch_on_reap is set, clears it. onStartCommand then starts a self-restarting
 * alarm loop and, only with relaunch enabled while provider.appState is 0, starts polling. Polling
 * runs two timers: one fetches the provider status every 11 seconds and brings the app forward on
 * "dispatching", the other sends the latest location every 30 seconds;
 * stopLocationAndStatusPolling ends both.
 */
package com.evsarix.activity.plugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belravo.providerapp.provider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HeartBeatService extends Service {

    public final static String PREF_FILE = "GataDriver";
    /**
     * Static handle set in onCreate and cleared in onDestroy, so it is null whenever no instance
     * is alive.
     */
    public static HeartBeatService instance = null;
    // set to 1 once the service has been started
    public static int serviceState = 0;

    private final String TAG = "HeartBeatService";
    private Context mContext = this;
    private Timer mTimer = null;
    private Timer mLocationTimer = null;
    private LocationManager mLocationManager = null;
    private LocationListener mLocationListener = null;
    /**
     * Guards onStartCommand so each instance starts the alarm loop and polling at most once,
     * however many start commands arrive.
     */
    private boolean isRunning = false;
    /**
     * Read from the stored session in onCreate, which runs before onStartCommand checks it to
     * decide whether polling starts.
     */
    private boolean mEnableRelaunch = false;
    /**
     * Refreshed by the heartbeat task on each run and read by the location task on another timer
     * thread, so the location task sends nothing until the heartbeat has loaded a session.
     */
    private String mSession = null;
    /**
     * Latest fix from the listener, or the best last-known fix when the listener has not delivered
     * one yet.
     */
    private Location mLocation = null;
    /**
     * Starts as GPS but is replaced by getBestProvider in doLocationAndStatusPolling, which may
     * set it to null.
     */
    private String mGpsProvider = LocationManager.GPS_PROVIDER;

    /**
     * Sends DELETE to the base URL plus "/session" with the same headers and cookie as the
     * heartbeat; reading the response code makes the request go out and waits for the reply. Any
     * failure, such as bad session JSON or a network error, ends the call with nothing reported.
     */
    public static void logout(final String session) {
        try {
            JSONObject jsSession = new JSONObject(session);
            URL url = new URL((String) jsSession.get("url") + "/session");
            CookieManager cm = CookieManager.getInstance();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("application", (String) jsSession.get("application"));
            conn.setRequestProperty("version", (String) jsSession.get("version"));
            conn.setRequestProperty("cookie", cm.getCookie((String) jsSession.get("url")));
            conn.setRequestMethod("DELETE");
            conn.connect();
            conn.getResponseCode();
        } catch(Exception e) {

        }
    }

    /**
     * Returned from onBind so a client in the same process can call getService and use the
     * instance directly.
     */
    public class LocalBinder extends Binder {
        HeartBeatService getService() {
            return HeartBeatService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "create Service: " + provider.appState);
        instance = this;
        SharedPreferences preferences = mContext.getSharedPreferences(PREF_FILE, Context.MODE_APPEND);
        String session = preferences.getString("session", null);
        if (session != null) {
            try {
                JSONObject jsSession = new JSONObject(session);
                // The flag defaults to false when the key is absent, so such a session is cleared
                // right away and onStartCommand starts no polling.
                mEnableRelaunch = jsSession.optBoolean("enable_relaunch_on_reap", false);
                Log.i(TAG, "enableRelaunch: " + mEnableRelaunch);
                if (!mEnableRelaunch) {
                    // only cancel the notification if the current state is closed. If
                    // the provider opens the application from the notification bar, then
                    // the notification is already cancelled.
                    if (provider.appState == 0) {
                        cancelNotification(provider.NOTIFICATION_ID);
                    }
                    // Putting null removes the key, so later reads of "session" return null until
                    // the plugin stores a new one.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("session", null);
                    editor.commit();
                }
            } catch (Exception e) {
                Log.i(TAG, "Exception: " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        if (mTimer != null) {
            // cancel the scheduled timer
            mTimer.cancel();
        }
        if (mLocationTimer != null) {
            // cancel the scheduled location timer
            mLocationTimer.cancel();
        }
        // Besides repeating the cancels, this unregisters the location listener and nulls the
        // fields.
        stopLocationAndStatusPolling();
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Picks, among enabled providers, the cached fix with the smallest accuracy radius; for
     * example fixes of 25 m and 8 m give the 8 m one. Returns null when no enabled provider has a
     * cached fix.
     */
    private Location getLastKnownBestLocation(LocationManager locationManager) {
        Location bestLocation = null;
        List<String> matchingProviders = locationManager.getProviders(true);
        for (String provider: matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            }
        }
        return bestLocation;
    }

    /**
     * Nulls each field after cancelling, so a second call, such as the one in onDestroy after its
     * own cancels, does nothing more.
     */
    public void stopLocationAndStatusPolling() {
        if (mTimer != null) {
            // cancel the scheduled timer
            mTimer.cancel();
            mTimer = null;
        }
        if (mLocationTimer != null) {
            // cancel the scheduled location timer
            mLocationTimer.cancel();
            mLocationTimer = null;
        }
        // The listener is removed only when both are set, which holds after
        // doLocationAndStatusPolling has run.
        if ((mLocationListener != null) && (mLocationManager != null)) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
            mLocationManager = null;
        }
    }

    /**
     * Creates both timers and the listener, then schedules work only when an enabled provider is
     * found; with none, the timers exist but run nothing and no updates are requested.
     */
    public void doLocationAndStatusPolling() {
        mTimer = new Timer();
        mLocationTimer = new Timer();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Delivered on the main thread's looper, since the request is made from
                // onStartCommand, and overwrites the field the location task reads from its timer
                // thread.
                mLocation = location;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };


        try {
            // Criteria with no requirements plus enabledOnly true returns an enabled provider or
            // null; on an exception the field keeps its previous value.
            mGpsProvider = mLocationManager.getBestProvider(new Criteria(), true);
        } catch (Exception e) {
            Log.i(TAG, "Exception Setting the gpsProvider: " + e);
        }

        if (mGpsProvider != null) {
            // Minimum time and distance of 0 ask for every update the provider produces.
            mLocationManager.requestLocationUpdates(mGpsProvider, 0, 0, mLocationListener);

            // Initialises the legacy cookie sync manager and flushes the WebView cookies before
            // the tasks read them through CookieManager.
            CookieSyncManager.createInstance(mContext);
            CookieSyncManager.getInstance().sync();

            // start location and status polling
            mTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    Log.i(TAG, "heart beat trigger");
                    SharedPreferences preferences = mContext.getSharedPreferences(PREF_FILE, Context.MODE_APPEND);
                    // Rereads the preference each tick, so setSession and removeSession from the
                    // plugin take effect within 11 seconds.
                    mSession = preferences.getString("session", null);

                    if (mSession != null) {
                        try {
                            // build the url and required header
                            JSONObject jsSession = new JSONObject(mSession);
                            URL url = new URL((String) jsSession.get("url") + "/provider/status");
                            CookieManager cm = CookieManager.getInstance();
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("application", (String) jsSession.get("application"));
                            conn.setRequestProperty("version", (String) jsSession.get("version"));
                            conn.setRequestProperty("cookie", cm.getCookie((String) jsSession.get("url")));
                            conn.setRequestMethod("GET");

                            conn.connect();

                            // get the status response
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            JSONObject responseJson = new JSONObject(sb.toString());
                            // Expects a body like {"status":{"key":"dispatching"}}; a missing key
                            // or a non-JSON body throws and is logged by the catch below, so that
                            // tick does nothing.
                            String status_key = (String) responseJson.getJSONObject("status").get("key");

                            // if the status key is dispatching, then launch the application
                            if (status_key.equals("dispatching")) {
                                // NEW_TASK is required to start an activity from a service;
                                // CLEAR_TOP removes activities above an existing provider
                                // instance.
                                Intent i = new Intent(mContext, provider.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setAction("android.intent.action.MAIN");
                                i.addCategory("android.intent.category.LAUNCHER");
                                startActivity(i);
                            }
                            // Read after the body; an error status makes getInputStream throw
                            // first, so only successful polls reach this log line.
                            Log.i(TAG, "code: " + conn.getResponseCode());
                        } catch (Exception e) {
                            Log.i(TAG, "Exception: " + e);
                        }
                    }
                }
            }, 0, 11000); // call heartbeat every 11 seconds

            mLocationTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    Log.i(TAG, "location update");
                    // Uses the session cached by the heartbeat task rather than rereading
                    // preferences.
                    if (mSession != null) {
                        try {
                            // build the url and required header
                            JSONObject jsSession = new JSONObject(mSession);
                            URL url = new URL((String) jsSession.get("url") + "/provider");
                            CookieManager cm = CookieManager.getInstance();
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                            // Falls back to cached fixes until the listener delivers one; if none
                            // exists either, mLocation stays null, the getLongitude call below
                            // throws and the catch logs it, so that tick sends nothing.
                            if (mLocation == null) {
                                mLocation = getLastKnownBestLocation(mLocationManager);
                            }

                            conn.setRequestProperty("application", (String) jsSession.get("application"));
                            conn.setRequestProperty("version", (String) jsSession.get("version"));
                            conn.setRequestProperty("cookie", cm.getCookie((String) jsSession.get("url")));

                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setRequestMethod("PUT");
                            conn.setDoOutput(true);

                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
                            // Sends a JSON Patch array replacing /geo. Coordinates are rounded to
                            // five places, then printed with ten; for example longitude
                            // -122.4194155 becomes -122.41942 and is written as -122.4194200000.
                            // The grouping flag adds no commas since coordinates stay below 1000
                            // in magnitude.
                            String data = String.format(Locale.US, "[{\"op\": \"replace\", \"path\": \"/geo\", \"value\": { \"lng\":%1$,.10f, \"lat\":%2$,.10f }}]", formatDecimal(mLocation.getLongitude()), formatDecimal(mLocation.getLatitude()));
                            outputStreamWriter.write(data);
                            outputStreamWriter.flush();
                            outputStreamWriter.close();
                            // Reading the response code sends the request and waits for the
                            // server's reply.
                            Log.i(TAG, "location response code: " + conn.getResponseCode());

                        } catch (Exception e) {
                            Log.i(TAG, "Exception: " + e);
                        }
                    }
                }
            }, 0, 30000); // run every 30 seconds
        }

    }

    /**
     * Rounds to five decimals with DecimalFormat's default HALF_EVEN mode. The symbols are US ones,
     * with the separator forced to '.', so Double.valueOf can parse the text in every locale.
     */
    public static Double formatDecimal(Double value) {
        DecimalFormat dF = new DecimalFormat("0.00000");
        DecimalFormatSymbols dFSymbols = new DecimalFormatSymbols(Locale.US);
        dFSymbols.setDecimalSeparator('.');
        dF.setDecimalFormatSymbols(dFSymbols);
        // For example 37.774929 formats as "37.77493" and parses back to 37.77493.
        return Double.valueOf(dF.format(value));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            Log.i(TAG, "start Service");
            isRunning = true;
            // Started before the relaunch check, so on KitKat and later the restart loop runs even
            // when polling stays off.
            ensureServiceStaysRunning();
            serviceState = 1;
            // start polling if enableRelaunch is true && the application is closed
            if (mEnableRelaunch && (provider.appState == 0)) {
                doLocationAndStatusPolling();
            }
        }
        // regenerate later if app is killed
        return START_STICKY;
    }

    public void cancelNotification(int id) {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(id);
    }

    /** Attempts to make Service more resilient. Every half second an alarm is
     * (re)scheduled one second ahead that starts the Service again.
     */
    private void ensureServiceStaysRunning() {
        // if Service was killed, START_STICKY will recreate it; the alarm
        // covers the remaining cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Intent alarm = new Intent(this, HeartBeatService.class);
            alarm.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            new Handler() {
                public void handleMessage(Message msg) {
                    // The same intent and request code 0 yield the same PendingIntent each time,
                    // so each set replaces the pending alarm instead of adding one.
                    PendingIntent pintent = PendingIntent
                            .getService(getApplicationContext(), 0, alarm, 0);
                    // Rearmed every 500 ms for 1000 ms ahead, the alarm does not fire while this
                    // loop keeps running; once the process dies it fires within a second and
                    // starts the service again. ELAPSED_REALTIME does not wake a sleeping device,
                    // so then the restart waits until the device is awake.
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + 1000, pintent);
                    sendEmptyMessageDelayed(0, 500);
                };
            }.sendEmptyMessageDelayed(0, 0);
        }
    }
}
