/*
 * Stand-in for Google Play services' InstanceIDListenerService (com.google.android.gms:play-services-iid), which
 * no registry here serves. It is compiled beside the SDK and left out of its jar: the host app brings the real one.
 * Like the real one, it calls onTokenRefresh when started with the action com.google.android.gms.iid.InstanceID.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
