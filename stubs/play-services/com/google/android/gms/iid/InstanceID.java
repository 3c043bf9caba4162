/*
 * Stand-in for Google Play services' InstanceID client (com.google.android.gms:play-services-iid), which no
 * registry here serves. It is compiled beside the SDK and left out of its jar: the host app brings the real one.
 * getToken makes a random push token on its first call and keeps it for the install.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.stand-in";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Ignores both arguments, unlike Play services, which asks Google's servers for a token per
     * sender and scope.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
