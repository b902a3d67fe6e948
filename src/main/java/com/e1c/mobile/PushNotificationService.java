/*
 * Gives a notification builder the small icon it requires, the framework call symbol, and leaves
 * every other field to the caller.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.content.Context;

public class PushNotificationService {
    // A notification needs a small icon; a framework one needs no art.
    public static void applyDefaults(Context context, Notification.Builder builder) {
        builder.setSmallIcon(android.R.drawable.sym_action_call);
    }
}
