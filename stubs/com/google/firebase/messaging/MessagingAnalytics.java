// Stand-in for Firebase Cloud Messaging's internal analytics (com.google.firebase.messaging.MessagingAnalytics):
// messages that carry analytics fields ("google.c.a." extras) are recorded in the log.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class MessagingAnalytics {
    private MessagingAnalytics() {}

    public static boolean shouldUploadScionMetrics(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return false;
        for (String key : extras.keySet()) {
            // Any google.c.a. key counts here; the real SDK requires google.c.a.e to be 1.
            if (key.startsWith("google.c.a.")) return true;
        }
        return false;
    }

    public static void logNotificationReceived(Intent intent) {
        if (shouldUploadScionMetrics(intent)) log("notification received", intent);
    }

    public static void logNotificationForeground(Intent intent) {
        log("notification in foreground", intent);
    }

    private static void log(String what, Intent intent) {
        Log.i("FirebaseMessaging", what + ": " + intent.getStringExtra("google.message_id"));
    }
}
