// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService).
// The system starts the service with the message intents (actions com.google.android.c2dm.intent.RECEIVE,
// com.google.firebase.messaging.NEW_TOKEN); each is handled on a background thread by handleIntent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
        } else {
            executor.execute(() -> {
                try {
                    handleIntent(intent);
                } finally {
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    public void handleIntent(Intent intent) {
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        }
    }

    /** Called for each message; subclasses handle it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the server deleted pending messages; subclasses may sync. */
    public void onDeletedMessages() {
    }

    /** Called when an upstream message was sent. */
    public void onMessageSent(String messageId) {
    }

    /** Called with each new registration token. */
    public void onNewToken(String token) {
    }
}
