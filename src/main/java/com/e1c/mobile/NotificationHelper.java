/*
 * Puts the builder on the "call" channel, first registering that channel with low importance and
 * no sound, named by the app's string resource.
 */
package com.e1c.mobile;

import android.app.*;

public class NotificationHelper {
    // API 26+. Creating a channel that exists changes nothing.
    public static void setChannel(Notification.Builder builder) {
        NotificationChannel channel = new NotificationChannel("call", App.sActivity.getString(2131558402),
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        App.sActivity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        builder.setChannelId("call");
    }
}
