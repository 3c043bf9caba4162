/*
 * Robolectric tests for each SDK job. Each test starts or reuses the server in setUp and fixes
 * ANDROID_ID to "device-1" so that request bodies can be checked. Network results are read through
 * StandInServer.await on the server's printed "path status verdict" line, so a 200 also proves the
 * signature matched. Services and tasks are run by hand: handleIntent for IntentServices, and
 * drainAsyncTasks plus started-service checks for push registration.
 */
package com.velvirio.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.velvirio.uninstall.segmentIO.Properties;
import com.velvirio.uninstall.segmentIO.UninstallAnalytics;
import com.velvirio.uninstall.services.GCMInformService;
import com.velvirio.uninstall.services.UninstallGCMIntentService;
import com.velvirio.uninstall.services.UninstallInstanceIdService;
import com.velvirio.uninstall.utils.UninstallUtility;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK's jobs, against the stand-in server, which checks each request's signature. */
@RunWith(RobolectricTestRunner.class)
public class UninstallSdkTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(UninstallUtility.class.getSimpleName(), Context.MODE_PRIVATE);
        // Every body's uuid comes from this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** Waits until every AsyncTask queued so far has run, then runs what they posted to the main thread. */
    private static void drainAsyncTasks() throws Exception {
        // AsyncTask.execute runs tasks one after another, so this no-op task finishes only after
        // every earlier task has. get fails the test after 10 seconds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        // Then runs the onPostExecute callbacks that those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes and returns the next started service's class name, or null when none is queued.
     */
    private String startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * The first init finds no id and registers, which ends in GCMInformService being started. Once
     * an id is stored, init starts no service; it still sends its heartbeat.
     */
    @Test
    public void startUpRegistersForPushOnlyWhileNoIdIsStored() throws Exception {
        UninstallSession.init(app, 1);
        drainAsyncTasks();
        assertEquals(GCMInformService.class.getName(), startedService());

        prefs.edit().putString("registration_id", "stored").commit();
        UninstallSession.init(app, 1);
        drainAsyncTasks();
        assertNull(startedService());
    }

    @Test
    public void tokenRefreshClearsTheIdAndRegistersAgain() throws Exception {
        prefs.edit().putString("registration_id", "old").commit();
        Robolectric.buildService(UninstallInstanceIdService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        // The refresh leaves "" under the key rather than removing it, and "" still counts as not
        // registered at init.
        assertEquals("", prefs.getString("registration_id", null));
        drainAsyncTasks();
        assertEquals(GCMInformService.class.getName(), startedService());
    }

    @Test
    public void pushBroadcastReachesTheIntentServiceThroughTheReceiver() {
        // The broadcast reaches UninstallGCMReceiver, which starts the intent service with the
        // extras unchanged.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", "{}"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UninstallGCMIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("{}", started.getStringExtra("data"));
    }

    /**
     * A wrong secret makes the server answer 401 and nothing is stored. The secret matching
     * SdkServer's default app.secret gets 200 and the token is stored. The refused case runs
     * first, so the null check sees an empty prefs file.
     */
    @Test
    public void tokenSyncStoresTheIdOnlyWhenTheServerAccepts() throws Exception {
        syncToken("token-b", "WRONG_SECRET");
        StandInServer.await("/api/v1/clients/sync-token 401 refused", "token-b");
        assertNull(prefs.getString("registration_id", null));

        syncToken("token-a", "YOUR_APP_SECRET");
        JSONObject body = StandInServer.await("/api/v1/clients/sync-token 200 verified", "token-a");
        assertEquals("device-1", body.getString("uuid"));
        assertEquals("token-a", prefs.getString("registration_id", null));
    }

    private void syncToken(String token, String appSecret) throws Exception {
        // Changes the manifest meta-data in place, so getAppSecret reads the new secret. This
        // depends on the test manifest already having a meta-data bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UNINSTALL_APP_SECRET", appSecret);
        Robolectric.buildIntentService(GCMInformService.class, new Intent().putExtra("gcm_id", token))
                .create().handleIntent();
    }

    /**
     * The location set here reaches the heartbeat through getLastLocation as lat and long. The int
     * source 1 arrives as the string "1".
     */
    @Test
    public void heartbeatSendsDeviceSourceDetailsAndLocation() throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        UninstallSession.init(app, 1);
        JSONObject body = StandInServer.await("/api/v1/clients/heartbeat 200 verified");
        assertEquals("device-1", body.getString("uuid"));
        assertEquals("1", body.getString("source"));
        assertTrue(body.getJSONObject("cell_details").has("model"));
        assertEquals(12.5, body.getDouble("lat"), 0);
        assertEquals(77.25, body.getDouble("long"), 0);
    }

    @Test
    public void trackSendsTheEventWithItsProperties() throws Exception {
        UninstallAnalytics.with(app).track("purchase", new Properties().putValue("sku", "gold"));
        JSONObject body = StandInServer.await("/api/v1/clients/events 200 verified", "purchase");
        assertEquals("device-1", body.getString("uuid"));
        assertEquals("gold", body.getJSONObject("properties").getString("sku"));
    }

    /**
     * A sync push sends a RemoteNotification event with the raw data as its message, and a
     * heartbeat with source "2".
     */
    @Test
    public void syncPushTracksTheNotificationAndSendsAHeartbeat() throws Exception {
        UninstallSession.init(app, 1);
        handlePush("{\"action\":\"sync\"}");
        JSONObject event = StandInServer.await("/api/v1/clients/events 200 verified", "RemoteNotification");
        assertEquals("{\"action\":\"sync\"}", event.getJSONObject("properties").getString("message"));
        StandInServer.await("/api/v1/clients/heartbeat 200 verified", "\"source\":\"2\"");
    }

    /**
     * Invalid JSON data must end in this log line rather than an exception.
     */
    @Test
    public void pushWithoutJsonDataIsLoggedWithoutACrash() {
        UninstallSession.init(app, 1);
        handlePush("not json");
        assertTrue(ShadowLog.getLogsForTag("UninstallGCMIntentService").stream()
                .anyMatch(log -> log.msg.equals("Error parsing C2DM JSON")));
    }

    private void handlePush(String data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("is_notiphi", "1")
                .putExtra("data", data);
        Robolectric.buildIntentService(UninstallGCMIntentService.class, push).create().handleIntent();
    }

    /**
     * The watch reports a move to the cached state as a losefocus event, and a return to the
     * foreground as resumeApp.
     */
    @Test
    public void watchTracksLosingAndRegainingFocus() throws Exception {
        UninstallSession.init(app, 1);
        moveTo(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        StandInServer.await("/api/v1/clients/events 200 verified", "\"event\":\"losefocus\"");

        moveTo(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        StandInServer.await("/api/v1/clients/events 200 verified", "\"event\":\"resumeApp\"");
    }

    /** Gives the app's process this importance, and lets the watch look at it. */
    static void moveTo(Application app, int importance) {
        // The shadow ActivityManager then lists only this process, with the given importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Advancing the clock by 5 seconds, one WATCH_INTERVAL_MS, makes the watch run again and
        // see the new importance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
