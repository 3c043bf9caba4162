/*
 * Starts the SDK for a host app. init keeps the application context in a static field that the
 * other SDK code reads through getContext. It asks for a push registration only while none is
 * stored, and sends a heartbeat with the last network location and the given source. It then
 * starts a main-thread watch that runs a BackGroundCheck every 5 seconds. getContext returns null
 * until init has run.
 */
package com.velvirio.uninstall;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.velvirio.uninstall.utils.BackGroundCheck;
import com.velvirio.uninstall.utils.HeartBeatAsyncTask;
import com.velvirio.uninstall.utils.UninstallUtility;

/**
 * The SDK's start: a host app calls {@code UninstallSession.init(context, 1)} from its Application.onCreate.
 */
public class UninstallSession {

    private static final long WATCH_INTERVAL_MS = 5000;

    private static Context mContext;
    private static Handler sHandler;

    /**
     * Re-posts itself after each run, so it repeats every WATCH_INTERVAL_MS until removed. It
     * reads mContext and sHandler, so it must only be posted after init has set both.
     */
    private static final Runnable WATCH = new Runnable() {
        @Override
        public void run() {
            new BackGroundCheck(mContext).execute();
            sHandler.postDelayed(this, WATCH_INTERVAL_MS);
        }
    };

    public static Context getContext() {
        return mContext;
    }

    public static synchronized void init(Context context, int source) {
        mContext = context.getApplicationContext();

        // The prefs file name and key must match UninstallUtility.storeRegistrationId. A missing
        // id reads as the empty default, which is what triggers registration; an id stored as ""
        // does the same.
        String registrationId = mContext.getSharedPreferences(UninstallUtility.class.getSimpleName(),
                Context.MODE_PRIVATE).getString("registration_id", "");
        if (registrationId.isEmpty()) {
            UninstallUtility.registerWithGCM(mContext);
        }

        // The location may be null, and the heartbeat is still sent.
        new HeartBeatAsyncTask(mContext, getLastLocation(), source).execute();

        // one watch per process: a second init restarts it rather than adding another
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.removeCallbacks(WATCH);
        sHandler.post(WATCH);
    }

    /**
     * Gives null when the location permission is missing (SecurityException), when the network
     * provider is unknown (IllegalArgumentException), or when the provider has no last fix.
     */
    private static Location getLastLocation() {
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
