package com.velvirio.uninstall.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import com.velvirio.uninstall.segmentIO.UninstallAnalytics;

import java.util.List;

public class BackGroundCheck extends AsyncTask<String, Void, Boolean> {

    private static Context mcontext;

    public BackGroundCheck(Context context) {
        mcontext = context;

    }

    @Override
    protected Boolean doInBackground(String... params) {

        if (mcontext != null) {
            boolean installed = isAppOnForeground();
            if (!installed && !flagActivity) {
                UninstallAnalytics.with(mcontext).track("losefocus");
                flagActivity = true;
            } else if (installed && flagActivity) {
                UninstallAnalytics.with(mcontext).track("resumeApp");
                flagActivity = false;
            }
            return installed;
        }
        return true;

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    static boolean flagActivity = false;

    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = mcontext.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // 400: background, 130: perceptible (pre-O)
            if (appProcess.importance == 400
                    || appProcess.importance == 130
                    ) {

                if (appProcess.processName.equals(packageName)) {
                    return false;
                }
            }
        }
        return true;
    }
}
