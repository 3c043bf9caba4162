/*
 * Handles incoming push messages by passing the delivering intent to UninstallGCMResponse, using
 * the context held by UninstallSession. After that handling returns, it completes the intent with
 * UninstallGCMReceiver.
 */
package com.velvirio.uninstall.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velvirio.uninstall.UninstallSession;
import com.velvirio.uninstall.receivers.UninstallGCMReceiver;
import com.velvirio.uninstall.utils.UninstallGCMResponse;

public class UninstallGCMIntentService extends IntentService {


    private static final String TAG = "UninstallGCMIntentService";
    private static Context mContext;


    public UninstallGCMIntentService() {
        super("UninstallGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mContext = UninstallSession.getContext();
        new UninstallGCMResponse(mContext, intent, TAG).gcmResponse();
        // Runs only after gcmResponse returns, marking the intent as finished with the receiver
        // that started this service.
        UninstallGCMReceiver.completeWakefulIntent(intent);
    }


}
