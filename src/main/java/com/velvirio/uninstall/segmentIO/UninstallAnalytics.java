/*
 * Sends analytics events one at a time on a single background thread, in the order track was
 * called. send builds a JSON body of the device's ANDROID_ID, the event name and its properties.
 * It signs that body with a date string and the events URL, and POSTs it with an SDKTOKEN
 * authorization header. A failed send is logged and dropped, never retried.
 */
package com.velvirio.uninstall.segmentIO;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.velvirio.uninstall.utils.Constants;
import com.velvirio.uninstall.utils.HashUtilNew;
import com.velvirio.uninstall.utils.UninstallUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the SDK's events: each one is sent, signed, to the server's events URL.
 */
public class UninstallAnalytics {

    private static final String TAG = "UninstallAnalytics";
    private static final String TRACK_URL = Constants.SERVER_ADDRESS + Constants.TRACK_EVENT_URL;
    private static UninstallAnalytics sInstance;

    private final Context mContext;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private UninstallAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The first caller's context becomes the singleton's context, and contexts passed on later
     * calls are ignored.
     */
    public static synchronized UninstallAnalytics with(Context context) {
        if (sInstance == null) {
            sInstance = new UninstallAnalytics(context);
        }
        return sInstance;
    }

    /**
     * With no properties, the body carries "properties":{}.
     */
    public void track(String event) {
        track(event, new Properties());
    }

    public void track(final String event, final Properties properties) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The map is read only when this task runs, so changes made to it after track
                // returns may be sent.
                send(event, properties);
            }
        });
    }

    private void send(String event, Properties properties) {
        HttpURLConnection urlConnection = null;
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put("uuid", Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            eventObject.put("event", event);
            eventObject.put("properties", new JSONObject(properties));
            // The body is built once because the signature and the bytes written must come from
            // the same string.
            String body = eventObject.toString();
            // The same date string goes into the hash and the X-Date header. Locale.US keeps the
            // day and month names in English whatever the device locale is.
            String dateHeader = new SimpleDateFormat("EEE, dd MMM yyyy, HH:mm:ss Z", Locale.US).format(new Date());
            // The signature is computed from the body, this date and TRACK_URL, so each must be
            // sent exactly as passed here.
            String hashValue = HashUtilNew.generateHash(body, dateHeader, TRACK_URL, mContext);

            urlConnection = (HttpURLConnection) new URL(TRACK_URL).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization",
                    "SDKTOKEN " + UninstallUtility.getAppToken(mContext) + ":" + hashValue);
            urlConnection.setRequestProperty("X-Date", dateHeader);
            urlConnection.setRequestProperty("accept", "application/json");
            OutputStream out = urlConnection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // getResponseCode makes the request complete. Any status, 401 included, is only
            // logged.
            Log.d(TAG, "Event " + event + ": " + urlConnection.getResponseCode());
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Event " + event + " not sent", e);
        } finally {
            // Runs on success and on a caught failure alike, so the connection is released either
            // way.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
