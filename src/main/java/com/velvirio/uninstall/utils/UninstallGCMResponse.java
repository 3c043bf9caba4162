/*
 * Turns a received push intent into analytics events and can trigger a session re-init. Every
 * extra is copied into a JSON object. Pushes without "is_notiphi" are tracked as
 * "RemoteNotification" with all extras, and processing ends there. Otherwise the "data" extra is
 * parsed as JSON and tracked, and an "action" of "sync" restarts UninstallSession.
 */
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

    /**
     * All three fields are static, so each new instance replaces the values seen by every
     * instance.
     */
    private static String TAG;
    private static Context mContext;
    private static Intent mIntent;
    public UninstallGCMResponse(Context context, Intent intent, String tag) {
        mContext=context;
        mIntent=intent;
        TAG=tag;
    }

    /**
     * gcm response common for all the push notification
     */
    public void gcmResponse() {
        JSONObject eventObject = new JSONObject();
        try {
            for (String key : mIntent.getExtras().keySet()) {
                eventObject.put(key, mIntent.getExtras().get(key));
            }

            Log.d(TAG, "Notification event " + eventObject);

            // Only pushes with "is_notiphi" go on to the "data" and "action" handling below.
            if (mIntent.getStringExtra("is_notiphi") == null) {

                UninstallAnalytics.with(mContext).track("RemoteNotification", new Properties().putValue("message", eventObject));
                return;
            } else {
                // Parsing and re-serializing normalizes the "data" string; if it is not valid
                // JSON, the exception skips tracking and the next block fails to parse it again.
                String notiphi_object = new JSONObject(mIntent.getStringExtra("data")).toString();

                UninstallAnalytics.with(mContext).track("RemoteNotification", new Properties().putValue("message", notiphi_object));

            }

        } catch (JSONException e) {
            Log.d(TAG, "error sending remote notification Event");
            e.printStackTrace();
        }

        // Reached when "is_notiphi" is present, or when the copy step threw; a missing "action"
        // key also ends up in the catch below.
        try {
            String datafromGCM = mIntent.getStringExtra("data");
            JSONObject jsonFromGCM = new JSONObject(datafromGCM);
            String action = jsonFromGCM.getString("action");
            Log.d(TAG, "onMessage:JSON String from GCM=" + jsonFromGCM.toString());
            if (action.equals("sync")) {
                // Re-initializes the session with source code 2 only for the "sync" action; other
                // actions are ignored.
                UninstallSession.init(mContext, 2);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing C2DM JSON");
            e.printStackTrace();
        }
    }
}
