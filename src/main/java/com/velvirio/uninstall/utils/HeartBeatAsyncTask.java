/*
 * Sends a periodic heartbeat to the backend from a background thread. Each heartbeat carries the
 * device ANDROID_ID, a source code, phone details and, when one is known, the last location. The
 * body is signed through HashUtilNew with the same date string sent in X-Date, then POSTed as
 * JSON. The task's result is "200" on success and an empty string otherwise, and it is only logged
 * when the task finishes.
 */
package com.velvirio.uninstall.utils;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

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

public class HeartBeatAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Built once when the class loads from SERVER_ADDRESS and the heartbeat path.
     */
    private static String heartBeatUrl = Constants.SERVER_ADDRESS + Constants.HEART_BEAT;
    private Context mContext;
    Location mLocation;
    String sdkSource = "1";

    public HeartBeatAsyncTask(Context context, Location location, int source) {
        mContext = context;
        mLocation = location;
        // The numeric source is stored as its decimal string, so the server receives "source" as
        // text; for example 2 becomes "2".
        this.sdkSource = source + "";

    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            return heartbeat();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty result means the heartbeat did not complete.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d(TAG, "User registered result is " + s);
    }

    private String heartbeat() throws JSONException {
        String uuid = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        String dateHeader = getDateHeader();
        JSONObject userObject = new JSONObject();

        try {

            userObject.put("uuid", uuid);
            JSONObject jsonObject = UninstallUtility.getUserPhoneDetails(mContext);
            userObject.put("source", sdkSource);

            // When no phone details are available, a single space is sent, so "cell_details" is
            // always present.
            if (jsonObject != null)
                userObject.put("cell_details", jsonObject);
            else
                userObject.put("cell_details", " ");

            // Latitude and longitude are sent only when a location was passed in; otherwise both
            // keys are left out.
            if (mLocation != null) {
                userObject.put("lat", mLocation.getLatitude());
                userObject.put("long", mLocation.getLongitude());
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "Heartbeat url: " + heartBeatUrl
                + "\nParameters : " + userObject);

        String sdkToken = UninstallUtility.getAppToken(mContext);
        // The signature covers the exact serialized body that is written below, so the body must
        // not change after this line.
        String hashValue = HashUtilNew.generateHash(userObject.toString(), dateHeader, heartBeatUrl, mContext);
        HttpURLConnection urlConnection = null;
        String result = "";
        try {
            URL url = new URL(heartBeatUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "SDKTOKEN " + sdkToken + ":" + hashValue);
            urlConnection.setRequestProperty("X-Date", dateHeader);
            urlConnection.setRequestProperty("accept", "application/json");
            urlConnection.setChunkedStreamingMode(0);
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(userObject.toString().getBytes("UTF-8"));


            out.close();

            // Reading the status code completes the request after the body stream has been closed.
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String errorMessage;
                if (urlConnection.getErrorStream() == null)
                    errorMessage = "errorStream";
                else
                    errorMessage = readResponseMessage(urlConnection.getErrorStream());
                Log.d(TAG, "Error stream : " + errorMessage);


                Log.d(TAG, "Error code : " + urlConnection.getResponseCode()
                        + " Error message :" + urlConnection.getResponseMessage());


            } else if (statusCode == HttpURLConnection.HTTP_OK) {
                // Only a 200 response sets a result; every other status code leaves it empty.
                result = statusCode + "";
                Log.d(TAG, "Code " + urlConnection.getResponseCode()
                        + " Hearbeat response :" + readResponseMessage(urlConnection.getInputStream()));


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {


            urlConnection.disconnect();
        }

        return result;
    }

    private String getDateHeader() {
        // Same format as the date header in GCMInformService; the value is both signed and sent,
        // so each call must use one string for both.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy, HH:mm:ss Z", Locale.US);
        final String date = simpleDateFormat.format(new Date());
        Log.d(TAG, "Current time : " + date);

        return date;
    }

    /**
     * Joins all lines with line breaks removed, so the logged body appears on one line.
     */
    private String readResponseMessage(InputStream inputStream) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder bodyBuilder = new StringBuilder();
        String currentLine;

        while ((currentLine = reader.readLine()) != null) {
            bodyBuilder.append(currentLine);
        }

        return bodyBuilder.toString();
    }

    private static final String TAG = "HeartBeat";
}
