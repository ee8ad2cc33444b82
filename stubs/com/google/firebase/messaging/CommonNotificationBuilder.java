// Stand-in for Firebase Cloud Messaging's internal notification builder (com.google.firebase.messaging.CommonNotificationBuilder):
// builds the notification from the message's "gcm.n." fields (title, body, icon, color, tag, link)
// and the app's manifest metadata, tapping through to the link or the app's launch activity.
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public final class CommonNotificationBuilder {
    private static final String FALLBACK_CHANNEL = "fcm_fallback_notification_channel";

    private CommonNotificationBuilder() {}

    public static final class DisplayNotificationInfo {
        public final NotificationCompat.Builder notificationBuilder;
        public final String tag;
        public final int id;

        DisplayNotificationInfo(NotificationCompat.Builder notificationBuilder, String tag, int id) {
            this.notificationBuilder = notificationBuilder;
            this.tag = tag;
            this.id = id;
        }
    }

    /** The message's channel if it exists, else the manifest's default channel if it exists, else a fallback channel. */
    public static String getOrCreateChannel(Context context, String channelId, Bundle manifestMetadata) {
        // No Android version check is made here; the real builder returns null before Android 8,
        // which has no notification channels.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (channelId != null && manager.getNotificationChannel(channelId) != null) return channelId;
        String defaultId = manifestMetadata.getString("com.google.firebase.messaging.default_notification_channel_id");
        if (defaultId != null && manager.getNotificationChannel(defaultId) != null) return defaultId;
        if (manager.getNotificationChannel(FALLBACK_CHANNEL) == null) {
            // The channel name is fixed as Misc here, where the real builder takes it from a
            // string resource.
            manager.createNotificationChannel(new NotificationChannel(FALLBACK_CHANNEL, "Misc", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return FALLBACK_CHANNEL;
    }

    /**
     * Only the title, body, icon, color, link and tag fields are read; the real builder also
     * applies fields such as click action, sound, priority, localized title and body keys and the
     * image, which this stub ignores.
     */
    public static DisplayNotificationInfo createNotificationInfo(Context context, Context appContext, NotificationParams params,
                                                                 String channelId, Bundle manifestMetadata) {
        String title = params.getString("gcm.n.title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
                .setContentText(params.getString("gcm.n.body"))
                .setSmallIcon(smallIcon(context, params, manifestMetadata))
                .setAutoCancel(true);
        String color = params.getString("gcm.n.color");
        if (color != null) {
            try {
                builder.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException ignored) {
                // A malformed color leaves the default.
            }
        }
        Intent tap = tapIntent(context, params);
        if (tap != null) {
            builder.setContentIntent(PendingIntent.getActivity(appContext, (int) SystemClock.uptimeMillis(), tap,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        }
        String tag = params.getString("gcm.n.tag");
        return new DisplayNotificationInfo(builder, tag != null ? tag : "FCM-Notification:" + SystemClock.uptimeMillis(), 0);
    }

    private static int smallIcon(Context context, NotificationParams params, Bundle manifestMetadata) {
        String name = params.getString("gcm.n.icon");
        if (name != null) {
            for (String type : new String[] {"drawable", "mipmap"}) {
                int id = context.getResources().getIdentifier(name, type, context.getPackageName());
                if (id != 0) return id;
            }
        }
        int id = manifestMetadata.getInt("com.google.firebase.messaging.default_notification_icon", 0);
        if (id == 0) id = context.getApplicationInfo().icon;
        return id != 0 ? id : android.R.drawable.sym_def_app_icon;
    }

    private static Intent tapIntent(Context context, NotificationParams params) {
        String link = params.getString("gcm.n.link");
        Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName())
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return null;
        Bundle extras = new Bundle(params.data);
        for (String key : params.data.keySet()) {
            if (key.startsWith("gcm.n.")) extras.remove(key);
        }
        return intent.putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
