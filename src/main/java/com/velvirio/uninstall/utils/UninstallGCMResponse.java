package com.velvirio.uninstall.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvirio.uninstall.UninstallSession;
import com.velvirio.uninstall.segmentIO.Properties;
import com.velvirio.uninstall.segmentIO.UninstallAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UninstallGCMResponse {

    private static String TAG;
    private static Context mContext;
    private static Intent mIntent;
    public UninstallGCMResponse(Context context, Intent intent, String s) {
        mContext=context;
        mIntent=intent;
        TAG=s;
    }

    /**
     * gcm response common for all the push notification
     */
    public void gcmResponse() {
        JSONObject meventobje = new JSONObject();
        try {
            for (String key : mIntent.getExtras().keySet()) {
                meventobje.put(key, mIntent.getExtras().get(key));
            }

            Log.d(TAG, "Notification event " + meventobje);

            if (mIntent.getStringExtra("is_notiphi") == null) {

                UninstallAnalytics.with(mContext).track("RemoteNotification", new Properties().putValue("message", meventobje));
                return;
            } else {
                String notiphi_object = new JSONObject(mIntent.getStringExtra("data")).toString();

                UninstallAnalytics.with(mContext).track("RemoteNotification", new Properties().putValue("message", notiphi_object));

            }

        } catch (JSONException e) {
            Log.d(TAG, "error sending remote notification Event");
            e.printStackTrace();
        }

        try {
            String datafromGCM = mIntent.getStringExtra("data");
            JSONObject jsonFromGCM = new JSONObject(datafromGCM);
            String action = jsonFromGCM.getString("action");
            Log.d(TAG, "onMessage:JSON String from GCM=" + jsonFromGCM.toString());
            if (action.equals("sync")) {
                UninstallSession.init(mContext, 2);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing C2DM JSON");
            e.printStackTrace();
        }
    }
}
