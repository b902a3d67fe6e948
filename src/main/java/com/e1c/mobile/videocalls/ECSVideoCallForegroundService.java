/*
 * Bound by CallService. onBind puts the service in the foreground under the call notification and
 * returns a LocalBinder, whose service field IndexedServiceConnection stores in CallService.
 * onDestroy removes the foreground state together with its notification.
 */
package com.e1c.mobile.videocalls;

import android.app.Service;
import android.content.Intent;
import android.os.*;

// Holds the call in the foreground, under its notification.
public class ECSVideoCallForegroundService extends Service {
    public class LocalBinder extends Binder {
        public final ECSVideoCallForegroundService service = ECSVideoCallForegroundService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // startCall sets instance and its caller before binding.
        startForeground(1879048194, CallService.buildNotification(getString(2131558402), CallService.instance.callerName));
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
