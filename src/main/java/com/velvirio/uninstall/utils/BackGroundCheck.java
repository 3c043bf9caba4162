/*
 * Detects when the host app moves between foreground and background and sends one analytics event
 * for each change. Each run checks the app's process importance off the main thread. A static flag
 * shared by all instances remembers the last state, so "losefocus" and "resumeApp" are each
 * tracked only when the state changes.
 */
package com.velvirio.uninstall.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import com.velvirio.uninstall.segmentIO.UninstallAnalytics;

import java.util.List;

public class BackGroundCheck extends AsyncTask<String, Void, Boolean> {

    /**
     * Static, so each new instance replaces the context used by every instance.
     */
    private static Context mcontext;

    public BackGroundCheck(Context context) {
        mcontext = context;

    }

    @Override
    protected Boolean doInBackground(String... params) {

        if (mcontext != null) {
            boolean onForeground = isAppOnForeground();
            // Example: two background checks in a row track "losefocus" once; the next foreground
            // check tracks "resumeApp" and resets the flag.
            if (!onForeground && !lostFocus) {
                UninstallAnalytics.with(mcontext).track("losefocus");
                lostFocus = true;
            } else if (onForeground && lostFocus) {
                UninstallAnalytics.with(mcontext).track("resumeApp");
                lostFocus = false;
            }
            return onForeground;
        }
        // With no context, reports the app as in the foreground and tracks nothing.
        return true;

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    static boolean lostFocus = false;

    /**
     * Returns false when the process list is unavailable or this package's process is background
     * or perceptible; otherwise true, including when the package is not in the list.
     */
    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = mcontext.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                    || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26
                    ) {

                if (appProcess.processName.equals(packageName)) {
                    return false;
                }
            }
        }
        return true;
    }
}
