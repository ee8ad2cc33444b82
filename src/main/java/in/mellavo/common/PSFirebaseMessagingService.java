/*
 * Receives Firebase Cloud Messaging intents by overriding the base class routing: handleIntent
 * sorts them by action, drops recently seen message ids and passes data messages to
 * dispatchMessage. dispatchMessage sets up the game's shared singletons from the service context,
 * tags the bundle with login-streak and puzzle details and records a received counter. It then
 * either lets a custom notification display consume the message or forwards it to
 * onMessageReceived. onMessageReceived makes sure the notification channel exists, refreshes
 * tracking state, starts downloading the big image through ProcessImagesForPushNotif and hands the
 * payload to GameSpecific.
 */
package in.mellavo.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.MessagingAnalytics;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.mellavo.Constants;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

public class PSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Intent actions and extras
     */
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * A static FIFO of recent message ids, shared by every instance of this service in the
     * process, so a redelivered message is recognised even after the service object is recreated.
     * Its capacity comes from a compile-time constant, so it is already set here even though it is
     * declared below.
     */
    private static final Queue<String> recentlyReceivedMessageIds =
            new ArrayDeque<>(PSFirebaseMessagingService.RECENTLY_RECEIVED_MESSAGE_IDS_MAX_SIZE);
    static final String EXTRA_TOKEN = "token";
    private static final int RECENTLY_RECEIVED_MESSAGE_IDS_MAX_SIZE = 10;
    /**
     * Action delivered to direct boot aware applications.
     */
    public static final String ACTION_DIRECT_BOOT_REMOTE_INTENT = "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT";
    public static Bundle lastNotifBundle;
    private NotificationManager mManager;

    /**
     * Image URLs waiting to be downloaded; loadNextImage takes from the front, so their order here
     * is the download order.
     */
    public List<String> mURLs = new LinkedList<>();
    public Bitmap firstImage = null;
    public Bitmap secImage = null;

    public String title = "";
    public String message = "";
    public String notifType = "";
    public String deepLink = "";
    public String packageId = "";
    public String questName = "";
    public String questId = "";
    public String schedule_name = "";
    public String redirect = "";
    public Track track = null;
    public int showScreenVal = -1;
    public String showScreenQuestId = "";
    public String coinValue = "";
    public String timeStamp = "";

    /**
     * Returns true only for a non-empty id that is already in the recent queue. A new id is
     * recorded, and the oldest is evicted once ten are held, so the eleventh distinct id pushes
     * out the first, which would then count as new again. Null or empty ids are never stored and
     * never count as duplicates.
     */
    private boolean alreadyReceivedMessage(@Nullable String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return false;
        } else if (recentlyReceivedMessageIds.contains(messageId)) {
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                StringBuilder stringBuilder1 = new StringBuilder("Received duplicate message: ");
                stringBuilder1.append(messageId);
            }
            return true;
        } else {

            if (recentlyReceivedMessageIds.size() >= PSFirebaseMessagingService.RECENTLY_RECEIVED_MESSAGE_IDS_MAX_SIZE) {
                recentlyReceivedMessageIds.remove();
            }
            recentlyReceivedMessageIds.add(messageId);
        }
        return false;
    }

    private void dispatchMessage(Intent intent) {

        Bundle data;
        // Falls back to an empty bundle so the tracking keys below can still be added when the
        // intent carries no extras.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            data = extras;
        } else {
            data = new Bundle();
        }

        // Strips the wake lock id extra so it is not treated as part of the message payload.
        data.remove("androidx.content.wakelockid");
        Context context = getBaseContext();
        Game game;
        // These setters and inits must run before Game.get() and the Track calls below, which rely
        // on them. Any failure abandons the message, with no tracking and no display.
        try {

            GameSpecific.setContext(context);
            GameSpecific.initLocalStorage(context);
            User.setContext(context);
            Track.setContext(context);
            Controller.setContext(context);
            Analytics.init(context);
            PSUtil.setContext(context);
            game = Game.get();
        } catch (Exception e) {
            StringBuilder stringBuilder1 = new StringBuilder("FIREBASE PUSH NOTIF: exception while init");
            stringBuilder1.append(e);
            return;
        }

        final int last_login_day = game.getLastLogin();
        int cons_logins = game.getConsecutiveLogins();
        int today_day = Util.getDayOfYear();
        Calendar prevYear = Calendar.getInstance();
        prevYear.add(Calendar.YEAR, -1);
        // Gives the day-of-year difference since the last login. A negative result means the year
        // rolled over, so the length of the previous year is added: a last login on day 364 of a
        // 365-day year, seen on day 2, gives 2 - 364 + 365 = 3.
        int days_since_login = today_day - last_login_day;
        if (days_since_login < 0) {
            days_since_login += prevYear.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        // A stored last login of 0 counts as a continuing streak, as does a login today or
        // yesterday.
        boolean cons_days = (last_login_day == 0 || days_since_login <= 1) ? true : false;
        int curr_puzzle = game.getCurrPuzzle();


        String textOrImage = "text";
        String dayType = "";
        String alarmNo = "";

        // Streak label for tracking. With 4 consecutive logins, a login yesterday gives "C5" and a
        // login today gives "C4"; a last login 3 days ago gives "L2", the number of whole days
        // missed.
        String day = cons_days ? "C" + (days_since_login == 1 ? cons_logins+1 : cons_logins) : "L" + (days_since_login - 1);

        // "na" marks a push without a communication id and selects the generic tracking branch
        // below.
        String notifName  = data.getString("communication_id", "na");
        data.putString("from", "push_notif");
        data.putString("day", day);
        data.putString("notifName", notifName);
        data.putString("alarmNo", alarmNo);
        data.putString("textOrImage", textOrImage);
        data.putString("dayType", dayType);
        data.putString("currPuzzle", curr_puzzle + "");
        StringBuilder stringBuilder = new StringBuilder("PushNotif: communication_id = ");
        stringBuilder.append(notifName);

        // Writes the added keys back into the intent so the intent-based analytics calls below see
        // them too.
        intent.putExtras(data);

        // Uses trackCounterImmediate while platform init is incomplete and trackCounter after it.
        // Campaign pushes are tracked by their communication id; others are tracked as a generic
        // firebase push with the day label and current puzzle.
        if (notifName != null && !notifName.equals("na")) {
            if (!GameSpecific.platformInitCompleted()) {
                Track.trackCounterImmediate("push_notif", "received", "", notifName, "", "", "", "", "");
            } else {
                Track.trackCounter("push_notif", "received", "", notifName, "", "", "", "", "");
            }
        } else {
            if (!GameSpecific.platformInitCompleted()) {
                Track.trackCounterImmediate("push", "received", day, "firebase_push_notif", curr_puzzle + "", textOrImage, "na", "", "");
            } else {
                Track.trackCounter("push", "received", day, "firebase_push_notif", curr_puzzle + "", textOrImage, "na", "", "");
            }
        }

        Bundle notification = data;
        // Messages with notification display fields go to the custom display first. If it reports
        // the message handled, processing stops here and onMessageReceived is not called.
        if (NotificationParams.isNotification(notification)) {
            NotificationParams notifData = new NotificationParams(notification);

            ExecutorService executorService = FcmExecutorsCustom.newNetworkIOExecutor();
            DisplayNotificationCustom customDisplayNotification = new DisplayNotificationCustom(context, notifData, executorService);
            // The finally block shuts the network executor down whether the display succeeds,
            // declines or throws, so each message gets its own short-lived executor.
            try {
                boolean handled = customDisplayNotification.handleNotification();
                if (handled) {
                    return;
                }
            } finally {
                executorService.shutdown();
            }

            // Reached only when the custom display did not handle the notification. The foreground
            // event is logged when the intent allows metrics upload.
            if (MessagingAnalytics.shouldUploadScionMetrics(intent)) {
                MessagingAnalytics.logNotificationForeground(intent);
            }
        }
        // Every data-only message and every unhandled notification message ends here, with the
        // enriched bundle as its payload.
        onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Duplicate deliveries, detected by google.message_id, are dropped before any tracking or
     * display.
     */
    private void handleMessageIntent(Intent intent) {

        if (!alreadyReceivedMessage(intent.getStringExtra("google.message_id"))) {
            passMessageIntentToSdk(intent);
        }
    }  //send message data to the SDK

    private void passMessageIntentToSdk(@NonNull Intent intent) {

        // A missing message_type is treated as an ordinary downstream message, the same as "gcm".
        String type = intent.getStringExtra("message_type");
        if (type == null) {
            type = "gcm";
        }
        switch (type) {
            case "deleted_messages":
                onDeletedMessages();
                return;
            case "send_event":
                onMessageSent(intent.getStringExtra("google.message_id"));
                return;
            // Send errors are ignored. Unknown types fall out of the switch to the warning below.
            case "send_error":
                return;
            case "gcm":

                MessagingAnalytics.logNotificationReceived(intent);
                dispatchMessage(intent);
                return;
        }

        StringBuilder stringBuilder1 = new StringBuilder("Received message with unknown type: ");
        stringBuilder1.append(type);
        Log.w("FirebaseMessaging", stringBuilder1.toString());
        return;
    }

    /**
     * Builds a RemoteViews for one of this app's layouts and places the bitmap on the given image
     * view; the caller must pass ids that exist in that layout.
     */
    public RemoteViews getTheRemoteView(Context context, int layoutId, int imageViewId, Bitmap imgBitmap) {
        RemoteViews remoteviews = new RemoteViews(context.getPackageName(), layoutId);
        remoteviews.setImageViewBitmap(imageViewId, imgBitmap);
        return remoteviews;
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action) ||
                "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(action)) {

            handleMessageIntent(intent);
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        } else {
            new StringBuilder("Unknown intent action: ").append(intent.getAction());
        }
    }

    /**
     * Handles only the front URL and removes it from the list. A null entry, as left by a missing
     * image key, is dropped without a download, and an empty list does nothing.
     */
    public void loadNextImage() {


        if (mURLs.size() == 0) {

            return;
        }

        String firstURL = mURLs.get(0);
        mURLs.remove(0);
        if (firstURL != null) {

            new ProcessImagesForPushNotif(getBaseContext()).execute(firstURL);

        }

    }

    @Override
    public void onDeletedMessages() {

        super.onDeletedMessages();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {


    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Context context = getBaseContext();
        GameSpecific.setContext(context);

        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs on every message so the channel exists before anything is posted; for an existing
        // id the system keeps the channel and its user settings.
        NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, GameSpecific.getPushNotifChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
        mManager.createNotificationChannel(channel);

        StringBuilder stringBuilder1 = new StringBuilder("From: ");
        stringBuilder1.append(remoteMessage.getFrom());


        if (remoteMessage.getData().size() > 0) {
            StringBuilder stringBuilder2 = new StringBuilder("Message data payload: ");
            stringBuilder2.append(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            StringBuilder stringBuilder3 = new StringBuilder("Message Notification Body: ");
            stringBuilder3.append(remoteMessage.getNotification().getBody());
        }
        boolean flag = GameSpecific.initLocalStorage(context);
        StringBuilder stringBuilder4 = new StringBuilder("Local storage init:");
        stringBuilder4.append(flag);
        GameSpecific.setContext(context);
        Track.setContext(context);
        User.setContext(context);
        // Reset first, so a failed Track.get() leaves null rather than the tracker from an earlier
        // message.
        track = null;
        try {
            track = Track.get();
        } catch (Exception exception) {
        }
        setTheRequestParameters(remoteMessage);
        // Map lookups give null for absent keys; such nulls are queued and later skipped by
        // loadNextImage. The big image is queued first, so it is the one fetched by the call
        // below.
        String small_image = remoteMessage.getData().get("image_small");
        String big_image = remoteMessage.getData().get("image_big");
        mURLs.clear();
        mURLs.add(big_image);
        mURLs.add(small_image);
        loadNextImage();
        try {
            // Errors from the game-specific handling are swallowed so a bad payload does not end
            // the service call with an exception.
            GameSpecific.handleFirebasePropertyNotif(remoteMessage);
        } catch (Exception exception) {
        }
    }


    public void setTheRequestParameters(RemoteMessage remoteMessage) {

    }

    @Override
    public void onNewToken(@NonNull String token) {
        StringBuilder stringBuilder1 = new StringBuilder("Refreshed token: ");
        stringBuilder1.append(token);

        // The refreshed token goes to the game layer to be saved.
        GameSpecific.saveUpdatedFirebaseToken(token);


    }


    /**
     * Downloads a single image off the main thread; loadNextImage launches it with the next queued
     * URL.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {

        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }


        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);


        }

    }

}
