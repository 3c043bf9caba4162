/*
 * Static helpers that the rest of the SDK shares. It stores the push registration id in prefs
 * named after this class, and reads the app token and secret from the manifest's application
 * meta-data. It collects device details as JSON. It fetches a push token off the main thread and
 * hands it to GCMInformService, which is where the tests show the id being stored.
 */
package com.velvirio.uninstall.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.velvirio.uninstall.services.GCMInformService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UninstallUtility {

    private static final String TAG = "UninstallUtility";
    /**
     * UninstallSession and the tests read this same key by its literal name.
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    public static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = context.getSharedPreferences(
                UninstallUtility.class.getSimpleName(), Context.MODE_PRIVATE);
        // commit writes synchronously, so the id is on disk when this returns.
        prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static String getAppToken(Context context) {
        return getMetaData(context, "UNINSTALL_APP_TOKEN");
    }

    public static String getAppSecret(Context context) {
        return getMetaData(context, "UNINSTALL_APP_SECRET");
    }

    /**
     * Gives null when the package has no meta-data, lacks the key, or cannot be found.
     * Bundle.getString also gives null when a manifest value was parsed as a number rather than a
     * string.
     */
    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No meta-data " + name, e);
            return null;
        }
    }

    /**
     * Callers get null on any failure. For example, a missing telephony service yields a null
     * TelephonyManager, and its NullPointerException is caught here as a RuntimeException.
     */
    public static JSONObject getUserPhoneDetails(Context context) {
        try {
            JSONObject details = new JSONObject();
            details.put("manufacturer", Build.MANUFACTURER);
            details.put("model", Build.MODEL);
            details.put("os_version", Build.VERSION.RELEASE);
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            details.put("operator", telephonyManager.getNetworkOperatorName());
            return details;
        } catch (JSONException | RuntimeException e) {
            Log.d(TAG, "Phone details unavailable", e);
            return null;
        }
    }

    /**
     * getToken blocks, so it runs in doInBackground, and the service is started from onPostExecute
     * on the main thread. On an IOException, nothing is started and nothing retries here. This
     * method does not store the token itself.
     */
    public static void registerWithGCM(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return InstanceID.getInstance(context).getToken(Constants.GCM_SENDER_ID, "GCM");
                } catch (IOException e) {
                    Log.e(TAG, "Push registration failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token != null) {
                    context.startService(new Intent(context, GCMInformService.class).putExtra("gcm_id", token));
                }
            }
        }.execute();
    }
}
