/*
 * Plays one whole host session under Robolectric: init, a sync push, a move to the background and
 * back, and a token refresh. After each step, settle gives background work time and runs the
 * services the SDK asked the system to start. The SDK's log goes to standard output.
 */
package com.velvirio.uninstall;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.velvirio.uninstall.services.UninstallInstanceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK in its host, as the README starts it: left out of the plain test run. It does the host app's part and
 * the system's, and prints the SDK's log; the stand-in server shows the requests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;

        // the host app's Application.onCreate
        UninstallSession.init(app, 1);
        settle();

        // the push service delivers one message
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("is_notiphi", "1").putExtra("data", "{\"action\":\"sync\"}"), null);
        settle();

        // the app goes to the background, then comes back
        UninstallSdkTest.moveTo(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        settle();
        UninstallSdkTest.moveTo(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        settle();

        // Play services asks for a token refresh
        app.startService(new Intent("com.google.android.gms.iid.InstanceID")
                .setClass(app, UninstallInstanceIdService.class));
        settle();
    }

    /** Runs each service that the SDK started, as the system would, and gives its requests time to finish. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        // Three rounds, because a service run in one round can start AsyncTasks or further
        // services that only finish or show up in a later round. The 700 ms sleep gives background
        // threads time to send their requests.
        for (int round = 0; round < 3; round++) {
            Thread.sleep(700);
            // Runs queued main-thread work such as onPostExecute callbacks, which is where
            // services get started.
            shadowOf(getMainLooper()).idle();
            Intent intent;
            // getNextStartedService removes each intent it returns, so the loop ends once the
            // queue is empty.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                // An IntentService gets handleIntent, which runs its work at once; any other
                // service gets a start command.
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
                } else {
                    Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
                }
            }
        }
    }
}
