// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage): a received
// message over its extras; the data are the string extras that are not "google."/"gcm." fields.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        // A new Notification is built on each call, where the real class builds it once and
        // returns that same object.
        return NotificationParams.isNotification(bundle) ? new Notification(new NotificationParams(bundle)) : null;
    }

    public static final class Notification {
        private final NotificationParams params;

        Notification(NotificationParams params) {
            this.params = params;
        }

        public String getBody() {
            return params.getString("gcm.n.body");
        }
    }
}
