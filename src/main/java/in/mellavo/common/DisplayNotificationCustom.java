/*
 * Decides whether to show a Firebase push notification for the game, and how. Messages flagged
 * "gcm.n.noui" are accepted without any UI. Messages that arrive while this app's process is in
 * the foreground are counted as not sent and rejected. Otherwise it starts the optional image
 * download on the network executor, then builds the channel and notification from the message
 * params and manifest metadata. It waits briefly to attach the image, posts the notification,
 * stores a tracking bundle in PSFirebaseMessagingService.lastNotifBundle and records a "sent"
 * counter.
 */
package in.mellavo.common;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.CommonNotificationBuilder;
import com.google.firebase.messaging.ImageDownload;
import com.google.firebase.messaging.NotificationParams;

import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Nullable;

class DisplayNotificationCustom {
    private final NotificationParams params;
    private final ExecutorService networkIoExecutor;
    private final Context context;
    /**
     * Upper bound, in seconds, that the calling thread blocks waiting for the image before posting
     * without it.
     */
    private static final int IMAGE_DOWNLOAD_TIMEOUT_SECONDS = 5;

    public DisplayNotificationCustom(Context context, NotificationParams params, ExecutorService networkIoExecutor) {
        this.networkIoExecutor = networkIoExecutor;
        this.context = context;
        this.params = params;
    }


    private static Bundle getManifestMetadata(PackageManager packageManager, String packageName) {
        Bundle metadata = Bundle.EMPTY;

        try {
            // Without GET_META_DATA the returned ApplicationInfo
            // carries no metaData bundle. A missing package or missing metadata leaves the result
            // as Bundle.EMPTY, never null.
            ApplicationInfo manifestMetadata = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (manifestMetadata != null && manifestMetadata.metaData != null) {
                metadata = manifestMetadata.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("FirebaseMessaging", "Couldn't get own application info: " + e);
        }

        return metadata;
    }

    /**
     * Reports foreground only when the device is not in restricted keyguard input mode and this
     * process's entry in the running-process list has IMPORTANCE_FOREGROUND. A null list, or a pid
     * not found in it, yields false.
     */
    private boolean isAppForeground() {
        KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService("keyguard");
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        } else {
            if (!PlatformVersion.isAtLeastLollipop()) {
                SystemClock.sleep(10L);
            }

            final int myPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) this.context.getSystemService("activity");
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();

                while (iterator.hasNext()) {
                    ActivityManager.RunningAppProcessInfo process = iterator.next();
                    if (process.pid == myPid) {
                        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            return true;
                        }
                        // Pids are unique in the list, so once this process is found without
                        // foreground importance there is nothing left to check.
                        break;
                    }
                }
            }

            return false;
        }
    }

    /**
     * NotificationManager.notify keys on tag and id, so a later notification with the same pair
     * replaces this one.
     */
    private void showNotification(CommonNotificationBuilder.DisplayNotificationInfo builder) {
        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
        }

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
        notificationManager.notify(builder.tag, builder.id, builder.notificationBuilder.build());
    }

    /**
     * Returns null when no download was created, and the caller passes that null straight to
     * waitForAndApplyImageDownload.
     */
    @Nullable
    private ImageDownload startImageDownloadInBackground() {
        String imageUrl = this.params.getString("gcm.n.image");
        ImageDownload imageDownload = ImageDownload.create(imageUrl);
        if (imageDownload != null) {
            imageDownload.start(this.networkIoExecutor);
        }

        return imageDownload;
    }

    /**
     * Blocks the caller for at most IMAGE_DOWNLOAD_TIMEOUT_SECONDS. On success the one bitmap
     * serves as both the large icon and the big-picture style. On any failure the builder is left
     * as it was, and the notification is still shown.
     */
    private void waitForAndApplyImageDownload(NotificationCompat.Builder notificationBuilder, @Nullable ImageDownload imageDownload) {
        if (imageDownload != null) {
            try {
                Bitmap image = Tasks.await(imageDownload.getTask(), IMAGE_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                notificationBuilder.setLargeIcon(image);
                NotificationCompat.Style style = (new NotificationCompat.BigPictureStyle()).bigPicture(image);
                notificationBuilder.setStyle(style);
            } catch (ExecutionException e) {
                Log.w("FirebaseMessaging", "Failed to download image: " + e.getCause());
            } catch (InterruptedException e) {
                Log.w("FirebaseMessaging", "Interrupted while downloading image, showing notification without it");
                imageDownload.close();
                // Restores the interrupt flag that Tasks.await cleared, so code further up the
                // stack still sees the interruption.
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                Log.w("FirebaseMessaging", "Failed to download image in time, showing notification without it");
                imageDownload.close();
            }

        }
    }

    /**
     * Returns true when the message was handled, either as no-UI or as a posted notification.
     * Returns false when Game cannot be obtained or when the app is in the foreground.
     */
    boolean handleNotification() {
        if (this.params.getBoolean("gcm.n.noui")) {
            return true;
        } else {

            Game game = null;
            try {
                // A failure here aborts before anything is shown or tracked, apart from the
                // Analytics report.
                game = Game.get();
            } catch (Exception exception) {
                new StringBuilder().append("FIREBASE PUSH NOTIF: exception while init").append(exception);
                Analytics.logException(exception);
                return false;
            }

            String communicationId = this.params.getString("communication_id");
            new StringBuilder().append("Notification communication_id: ").append(communicationId);


            int currentPuzzle = game.getCurrPuzzle();
            int lastLogin = game.getLastLogin();
            int consecutiveLogins = game.getConsecutiveLogins();
            int day = Util.getDayOfYear();
            Calendar previousYear = Calendar.getInstance();
            previousYear.add(Calendar.YEAR, -1);
            // Gap in days since the last login, wrapping across a year end by adding the previous
            // year's length. For example, lastLogin 360 on day 3 after a 365-day year gives
            // 3+365-360 = 8; lastLogin 100 on day 102 gives 2.
            int gap = lastLogin > day ? day + previousYear.getActualMaximum(Calendar.DAY_OF_YEAR) - lastLogin : day - lastLogin;
            boolean yesterDay = lastLogin == 0 || gap == 0 || gap == 1;
            // With consecutiveLogins 4, a gap of 1 gives "C5" and a gap of 0 gives "C4". A
            // lastLogin of 0 also yields "C4" unless the gap happens to be 1. A gap of 8 gives
            // "L7", the number of days missed.
            String dayString = yesterDay ? "C" + (gap == 1 ? consecutiveLogins + 1 : consecutiveLogins) : "L" + (gap - 1);
            // The "na" value later selects the "push" tracking category instead of "push_notif".
            if (communicationId == null)
                communicationId = "na";
            if (isAppForeground()) {
                if (communicationId.equals("na"))
                    Track.trackCounter("push", "not_sent", "app_in_foreground", communicationId, "", "", "", "", "");
                else
                    Track.trackCounter("push_notif", "not_sent", "app_in_foreground", communicationId, "", "", "", "", "");
                return false;
            }

            // The download starts before the channel and builder are created, so it proceeds while
            // they are built.
            ImageDownload notificationImageDownload = this.startImageDownloadInBackground();
            Context packageContext = this.context;
            Bundle manifestMetadata = getManifestMetadata(packageContext.getPackageManager(), packageContext.getPackageName());
            CommonNotificationBuilder.DisplayNotificationInfo notificationInfo = CommonNotificationBuilder.createNotificationInfo(this.context, this.context, this.params, CommonNotificationBuilder.getOrCreateChannel(this.context, this.params.getNotificationChannelId(), manifestMetadata), manifestMetadata);
            // This can hold this thread for up to five seconds before the notification is posted.
            this.waitForAndApplyImageDownload(notificationInfo.notificationBuilder, notificationImageDownload);
            this.showNotification(notificationInfo);

            Bundle bundle = new Bundle();
            bundle.putString("communication_id", communicationId);
            bundle.putString("from", "push_notif");
            bundle.putString("notifName", communicationId);
            bundle.putString("currPuzzle", "" + currentPuzzle);
            bundle.putString("day", dayString);
            bundle.putString("textOrImage", "text");
            // This is a single static slot, so each notification that is shown overwrites the
            // bundle of the previous one.
            PSFirebaseMessagingService.lastNotifBundle = bundle;

            try {
                // The immediate tracking variant is used only until GameSpecific reports that
                // platform init has completed.
                if (communicationId.equals("na"))
                    if (!GameSpecific.platformInitCompleted()) {
                        Track.trackCounterImmediate("push", "sent", dayString, "firebase_push_notif", "" + currentPuzzle, "text", "na", "", "");
                    } else
                        Track.trackCounter("push", "sent", dayString, "firebase_push_notif", "" + currentPuzzle, "text", "na", "", "");
                else {
                    if (!GameSpecific.platformInitCompleted())
                        Track.trackCounterImmediate("push_notif", "sent", "", communicationId, "", "", "", "", "");
                    else
                        Track.trackCounter("push_notif", "sent", "", communicationId, "", "", "", "", "");
                }
                new StringBuilder().append("PushNotif: Sent tracking successful").append(communicationId);
            } catch (Exception e) {
                Log.e("TripCross", "PushNotif: Failed to track notification: " + e.getMessage(), e);
                Analytics.logException(e);
            }
            return true;
        }
    }
}
