/*
 * Exposes native actions to the Cordova web layer, each chosen by the action name passed to
 * execute: opening the dialer, bringing the app forward, starting or stopping HeartBeatService,
 * storing or removing the session, and opening Google Maps directions. The session string is
 * written under "session" in the same preferences file HeartBeatService reads, which is how the
 * web layer hands the service its server URL, headers and relaunch flag. Unknown names, and any
 * exception thrown while handling, report an error through the callback and return false.
 */
package com.evsarix.activity.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belravo.providerapp.provider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderActivity extends CordovaPlugin {

  public static final String OPEN_DIALER = "openDialer";
  public static final String BRING_APP_TO_FOREGROUND = "bringAppToForeground";
  public static final String START_SERVICE = "startService";
  public static final String STOP_SERVICE = "stopService";
  /**
   * Must match HeartBeatService.PREF_FILE, since both sides share the stored session through it.
   */
  public final static String PREF_FILE = "GataDriver";
  public static final String SET_SESSION = "setSession";
  public static final String REMOVE_SESSION = "removeSession";
  public static final String SHOW_DIRECTIONS_ON_GOOGLE_MAP = "showDirectionsOnGoogleMap";

  private final String TAG = "ProviderActivityService";
  private Intent serviceIntent;

  /**
   * getApplicationInfo throws NameNotFoundException when the Maps package is not installed, which
   * leaves the result false.
   */
  public boolean isGoogleMapsAvailable() {
      boolean mapsExists = false;

      try {
          cordova.getActivity().getApplicationContext().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
          mapsExists = true;
      }
      catch( PackageManager.NameNotFoundException e ) {

      }

      return mapsExists;
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    try {
      if (action.equals(OPEN_DIALER)) {
        // PHONE_TYPE_NONE marks devices without telephony, such as tablets with no cellular radio.
        TelephonyManager manager = (TelephonyManager) cordova.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
          // No support for dialer
          callbackContext.error("Dialer support not available");
        }else{
          Intent dialIntent = new Intent(Intent.ACTION_DIAL);
          // Argument 0 must be a full URI, such as "tel:" followed by the digits; ACTION_DIAL
          // opens the dialer with it filled in and places no call.
          dialIntent.setData(Uri.parse(args.getString(0)));
          this.cordova.getActivity().startActivity(dialIntent);
          callbackContext.success();
        }
        return true;
      } else if (action.equals(BRING_APP_TO_FOREGROUND)) {
        // Runs on the UI thread; NEW_TASK is required because the start goes through the
        // application context rather than an activity.
        cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Intent i = new Intent(cordova.getActivity().getApplicationContext(), provider.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction("android.intent.action.MAIN");
            i.addCategory("android.intent.category.LAUNCHER");
            cordova.getActivity().getApplicationContext().startActivity(i);
          }
        });
        return true;
      } else if (action.equals(START_SERVICE)) {
        // Starting an already running service delivers another onStartCommand, which the service's
        // isRunning flag ignores.
        serviceIntent = new Intent(cordova.getActivity(), HeartBeatService.class);
        cordova.getActivity().startService(serviceIntent);
        return true;
      } else if (action.equals(STOP_SERVICE)) {
        // A new intent, so the service stops also when START_SERVICE never ran in this plugin instance.
        cordova.getActivity().stopService(new Intent(cordova.getActivity(), HeartBeatService.class));
        callbackContext.success();
        return true;
      } else if (action.equals(SET_SESSION)) {
          // Argument 0 is the session JSON; a parse error or a missing "url" key throws into the
          // outer catch, which reports the message and stores nothing.
          JSONObject jsSession = new JSONObject(args.getString(0));

          CookieSyncManager.createInstance(cordova.getActivity().getApplicationContext());
          CookieManager cm = CookieManager.getInstance();

          CookieManager.setAcceptFileSchemeCookies(true);
          cm.setAcceptCookie(true);

          Log.i(TAG, "cookie present: " + (cm.getCookie((String) jsSession.get("url")) != null));

          // Flushes the WebView cookies so the service's requests can attach them through
          // CookieManager.
          CookieSyncManager.getInstance().sync();

          try {
              SharedPreferences preferences = cordova.getActivity().getSharedPreferences(PREF_FILE, Context.MODE_APPEND);
              SharedPreferences.Editor editor = preferences.edit();
              // Stores the raw string rather than the parsed object, so the service parses the
              // same text.
              editor.putString("session", args.getString(0));
              editor.commit();
              callbackContext.success();
              return true;
          } catch (Exception e) {
              callbackContext.error("Error creating shared preference.");
              return false;
          }
      } else if (action.equals(REMOVE_SESSION)) {
          SharedPreferences preferences = cordova.getActivity().getSharedPreferences(PREF_FILE, Context.MODE_APPEND);
          SharedPreferences.Editor editor = preferences.edit();
          // Null removes the key; the heartbeat reads null on its next tick and then both timer
          // tasks skip their requests.
          editor.putString("session", null);
          editor.commit();
          callbackContext.success();
          return true;
      } else if (action.equals(SHOW_DIRECTIONS_ON_GOOGLE_MAP)) {
          if (isGoogleMapsAvailable()) {
              // Arguments 0 and 1 are the start coordinates and 2 and 3 the destination, joined
              // with commas into saddr and daddr.
              final String firstArg = args.getString(0);
              final String secondArg = args.getString(1);
              final String thirdArg = args.getString(2);
              final String forthArg = args.getString(3);
              cordova.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      String uriString = "http://maps.google.com/maps?f=d&hl=en&saddr=" + firstArg + "," + secondArg + "&daddr=" + thirdArg + "," + forthArg;
                      Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
                      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      // Naming the Maps activity directly opens the app instead of a browser or
                      // chooser.
                      i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                      cordova.getActivity().getApplicationContext().startActivity(i);
                  }
              });
              callbackContext.success();
              return true;
          } else {
              callbackContext.error("To use this feature you must have Google Maps installed on your device. Please install the app and try again.");
              return false;
          }
      }
      // Reached only when no action name matched.
      callbackContext.error("Invalid action");
      return false;
    } catch(Exception e) {
      callbackContext.error(e.getMessage());
      return false;
    }
  }

}
