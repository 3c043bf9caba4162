/*
 * Reacts to a push instance-ID token refresh by blanking the stored "registration_id" and
 * registering with GCM again, so a new token is fetched and stored.
 */
package com.velvirio.uninstall.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.velvirio.uninstall.utils.UninstallUtility;

public class UninstallInstanceIdService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                UninstallUtility.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", "");
        // commit writes synchronously, so the cleared value is on disk before the new registration
        // starts.
        editor.commit();

        UninstallUtility.registerWithGCM(getApplicationContext());
    }
}
