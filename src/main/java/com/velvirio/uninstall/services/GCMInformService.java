/*
 * Reports this device's push token to the backend and records the token locally once the server
 * accepts it. When the service handles an intent, it first caches the application context, because
 * the send step needs it. It then reads the token from the "gcm_id" extra and pairs it with the
 * device ANDROID_ID in a JSON body. The body, a timestamp and the URL are signed through
 * HashUtilNew, and the body is POSTed with the signature in the Authorization header. The nested
 * AsyncTask runs the same send step off the main thread for callers outside the service.
 */
package com.velvirio.uninstall.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.velvirio.uninstall.utils.Constants;
import com.velvirio.uninstall.utils.HashUtilNew;
import com.velvirio.uninstall.utils.UninstallUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each delivered intent on the IntentService worker thread, one at a time, so the blocking
 * HTTP call never runs on the main thread.
 */
public class GCMInformService extends IntentService {

    private static final String TAG = "Sync-Token";
    /**
     * Set at the start of every onHandleIntent; the send step reads it and fails if it is still
     * unset.
     */
    private Context mContext;

    public GCMInformService() {
        super("GCMInformService");
    }

    private void initializeParameter() {
        mContext = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        initializeParameter();

        sendGcmRegistrationIdToServer(intent);


    }

    /**
     * Returns the HTTP status code, or 0 when the intent is null or an exception is thrown before
     * a response arrives.
     */
    private int sendGcmRegistrationIdToServer(final Intent intent) {

        if (intent == null) {
            Log.d(TAG, "sendGcmRegistrationIdToServer: intent null ");
            return 0;
        }
        String uuid = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        String GCM_ID = intent.getStringExtra("gcm_id");

        String syncTokenUrl = Constants.SERVER_ADDRESS + Constants.GCM_INFORM_URL;
        int responseCode = 0;

        JSONObject userObject = new JSONObject();
        try {

            userObject.put("uuid", uuid);
            // With org.json, putting a null value removes the key, so a missing "gcm_id" extra
            // sends a body with only "uuid".
            userObject.put("push_token", GCM_ID);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, TAG + " url : " + syncTokenUrl
                + "\n" + TAG + " parameters : " + userObject.toString());
        HttpURLConnection urlConnection = null;
        // The same timestamp string goes into the signed data and the X-Date header, so the two
        // always match for this request.
        String dateHeader = getDateHeader();
        String hashValue = HashUtilNew.generateHash(userObject.toString(), dateHeader, syncTokenUrl, mContext);
        String sdkToken = UninstallUtility.getAppToken(mContext);
        try {
            URL url = new URL(syncTokenUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "SDKTOKEN " + sdkToken + ":" + hashValue);
            urlConnection.setRequestProperty("X-Date", dateHeader);
            urlConnection.setRequestProperty("accept", "application/json");
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(userObject.toString().getBytes("UTF-8"));

            out.close();

            // Reading the status code here completes the request; the body must already be written
            // and the output stream closed.
            responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMessage;
                if (urlConnection.getErrorStream() == null)
                    errorMessage = "errorStream";
                else
                    errorMessage = readFully(urlConnection.getErrorStream());
                Log.d(TAG, "Error stream : " + errorMessage);
                Log.d(TAG, "Error code " + responseCode + "  Response:" + urlConnection.getResponseMessage());


            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Code " + urlConnection.getResponseCode() + "\n Response :"

                        + urlConnection.getResponseMessage());

                // The token is stored only after a 200 response, so a failed sync leaves the
                // previously stored value in place.
                UninstallUtility.storeRegistrationId(mContext, GCM_ID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {


            urlConnection.disconnect();
        }

        return responseCode;
    }

    /**
     * Wraps the send step in an AsyncTask for callers that are not already on a worker thread; the
     * result is the same status code.
     */
    class RegisterSync extends AsyncTask<String, Void, Integer> {
        Intent intent;

        public RegisterSync(Intent intent) {
            this.intent = intent;

        }

        @Override
        protected Integer doInBackground(String... params) {
            return sendGcmRegistrationIdToServer(intent);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }
    }


    /**
     * Joins all lines of the stream with line breaks dropped, so a multi-line error body is logged
     * as one line.
     */
    private String readFully(InputStream inputStream) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder bodyBuilder = new StringBuilder();
        String currentLine;

        while ((currentLine = reader.readLine()) != null) {
            bodyBuilder.append(currentLine);
        }

        return bodyBuilder.toString();
    }

    private String getDateHeader() {
        // Produces a US-locale day name, day, month, year, time and numeric zone offset, with a
        // comma after the year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy, HH:mm:ss Z", Locale.US);
        final String date = simpleDateFormat.format(new Date());
        Log.d(TAG, "Current time : " + date);

        return date;
    }
}
