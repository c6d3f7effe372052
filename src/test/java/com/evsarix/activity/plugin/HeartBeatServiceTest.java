/*
 * Tests HeartBeatService under Robolectric against a DispatchServer bound to a free local port.
 * Each test stores a session whose url points at that server, then creates the service (and,
 * through start, sends it a start command with a GPS fix). It then checks the stored prefs,
 * notifications, alarms, started activities and the request lines the server logged. The service's
 * network work runs outside the main looper, so tests wait in real time with await and sleeps.
 * @After destroys any service still held and stops the server, so no polling outlives its test.
 */
package com.evsarix.activity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belravo.providerapp.provider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(HeartBeatService.PREF_FILE, Context.MODE_PRIVATE);
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private DispatchServer server;
    private ServiceController<HeartBeatService> controller;

    @Before
    public void appClosed() {
        provider.appState = 0;
        HeartBeatService.serviceState = 0;
    }

    @After
    public void stop() {
        // The test that destroys the service itself sets controller to null, so it is not
        // destroyed a second time here.
        if (controller != null) {
            controller.destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    private String session(String statusKey, boolean relaunch) throws Exception {
        // Port 0 lets the system choose a free port, which port() then reports for the session
        // URL.
        server = new DispatchServer(0, statusKey);
        return "{\"url\":\"http://127.0.0.1:" + server.port() + "\",\"application\":\"provider\",\"version\":\"2.1\""
                + (relaunch ? ",\"enable_relaunch_on_reap\":true}" : "}");
    }

    /** Android restarting the service with this session stored and a GPS fix at the given place. */
    private void start(String session) {
        prefs.edit().putString("session", session).commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5016889);
        fix.setLongitude(-73.567256);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and a fix simulated before the service is created, so a location is
        // already there when it starts.
        shadowOf(locationManager).simulateLocation(fix);
        // startCommand(0, 1) passes flags 0 and start id 1, as Android does when it starts the
        // service.
        controller = Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 1);
    }

    private static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms until the condition holds or the time runs out. The final assert
        // makes a timeout fail the test instead of passing silently.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int count(String prefix) {
        // log is a CopyOnWriteArrayList, so it can be streamed while the server thread is still
        // appending.
        return (int) server.log.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void createRemovesASessionWithoutRelaunchAndCancelsTheNotification() throws Exception {
        app.getSystemService(NotificationManager.class).notify(1, new Notification());
        prefs.edit().putString("session", session("available", false)).commit();
        // Only create runs, with no start command. A session without enable_relaunch_on_reap is
        // removed, and notification 1 is cancelled.
        controller = Robolectric.buildService(HeartBeatService.class).create();

        assertNull(prefs.getString("session", null));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void createKeepsASessionThatAllowsRelaunch() throws Exception {
        String session = session("available", true);
        prefs.edit().putString("session", session).commit();
        controller = Robolectric.buildService(HeartBeatService.class).create();

        assertEquals(session, prefs.getString("session", null));
    }

    @Test
    public void startKeepsARestartAlarmOneSecondAhead() throws Exception {
        start(session("available", true));
        assertEquals(1, HeartBeatService.serviceState);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm is looked for only after idling the main looper, which runs what the service
        // posted there.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertEquals(new ComponentName(app, HeartBeatService.class), shadowOf(alarm.operation).getSavedIntent().getComponent());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of looper time, the next alarm is again 1000 ms ahead of the current clock,
        // so it has been set anew rather than left at its first time.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    @Config(qualifiers = "sv-rSE") // its number format writes the minus sign as U+2212
    public void statusDispatchingRelaunchesTheAppAndLocationIsUploadedRounded() throws Exception {
        start(session("dispatching", true));

        // A "dispatching" status must start the provider activity. Up to 5 s of real time is
        // allowed, since the status request runs off the main thread.
        await(5000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, provider.class), relaunch.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
        assertTrue(server.log.get(0).startsWith("GET /provider/status application=provider version=2.1"));

        // The location upload can take far longer than the status poll, hence the 35 s limit.
        await(35000, () -> count("geo ") == 1);
        // The expected body writes 45.5016889 as 45.5016900000 and -73.567256 as -73.5672600000:
        // rounded to five decimals, padded to ten, with an ASCII hyphen despite the Swedish
        // locale. The server's own reprint drops the padding.
        assertTrue(server.log.contains("PUT /provider application=provider version=2.1 cookie= body="
                + "[{\"op\": \"replace\", \"path\": \"/geo\", \"value\": { \"lng\":-73.5672600000, \"lat\":45.5016900000 }}]"));
        assertTrue(server.log.contains("geo {\"lng\":-73.56726,\"lat\":45.50169}"));
    }

    @Test
    public void otherStatusDoesNotRelaunchAndDestroyEndsPolling() throws Exception {
        start(session("available", true));

        await(5000, () -> count("GET /provider/status") == 1);
        // The extra 200 ms gives a relaunch time to appear after the "available" status is logged.
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        controller.destroy();
        controller = null;
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // After destroy, this wait gives any further status poll time to reach the server, and
        // none may arrive.
        Thread.sleep(11500);
        assertEquals(1, count("GET /provider/status"));
    }

    @Test
    public void noPollingWhileTheAppIsOpen() throws Exception {
        // With appState 1 the service sends no request and registers no location listener.
        provider.appState = 1;
        start(session("dispatching", true));

        Thread.sleep(500);
        assertTrue(server.log.isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void logoutDeletesTheSession() throws Exception {
        HeartBeatService.logout(session("available", false));

        // "cookie=" with nothing after it means the header was sent with an empty value, since a
        // missing header would print as null. The request is already logged when logout returns.
        assertEquals("DELETE /session application=provider version=2.1 cookie=", server.log.get(0));
        assertEquals("session ended", server.log.get(1));
    }

    @Test
    public void bindHandsOutTheService() {
        controller = Robolectric.buildService(HeartBeatService.class).create();
        HeartBeatService.LocalBinder binder = (HeartBeatService.LocalBinder) controller.get().onBind(new Intent());

        assertSame(controller.get(), binder.getService());
    }
}
