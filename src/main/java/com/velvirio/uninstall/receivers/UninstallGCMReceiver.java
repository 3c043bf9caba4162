/*
 * Sends every push broadcast to UninstallGCMIntentService in the host's own package by rewriting
 * the intent's component, and starts it under a wake lock through startWakefulService. Marks the
 * ordered broadcast's result as OK.
 */
package com.velvirio.uninstall.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velvirio.uninstall.services.UninstallGCMIntentService;

public class UninstallGCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(),
                UninstallGCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
