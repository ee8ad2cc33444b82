// Stand-in for Firebase Cloud Messaging's internal notification fields (com.google.firebase.messaging.NotificationParams):
// the "gcm.n." extras of a message that carries a notification.
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {
    final Bundle data;

    public NotificationParams(Bundle data) {
        this.data = new Bundle(data);
    }

    public static boolean isNotification(Bundle data) {
        for (String key : data.keySet()) {
            if (key.startsWith("gcm.n.")) return true;
        }
        return false;
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public String getNotificationChannelId() {
        return getString("gcm.n.android_channel_id");
    }
}
