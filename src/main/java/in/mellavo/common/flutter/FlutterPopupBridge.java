/*
 * Static holder that creates the popup engine's operator once both an activity and an engine
 * provider are known, and forwards data to it. Messages sent with atInit before the operator
 * exists go into popupChannelQueue, which the operator takes over when it is built. An
 * initializePopupEngine call made too early only sets popupInitPending, and init then creates the
 * operator.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.util.Log;

public class FlutterPopupBridge {
    private static FlutterEngineProvider engineProvider;

    private static Activity activity;

    private static FlutterEngineOperator popupEngineOperator;
    private static FlutterChannelCriticalQueue popupChannelQueue = new FlutterChannelCriticalQueue();

    private static boolean popupInitPending;

    private static boolean isInitialized = false;



    /**
     * Without an operator the message is dropped, not queued; the atInit overload keeps it
     * instead.
     */
    public static void sendDataToPopupModule(String jsonParams, boolean startFlutter) {
        if (popupEngineOperator == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Popup Engine not yet initialized. Message not sent. Message=");
            stringBuilder.append(jsonParams);
            return;
        }
        popupEngineOperator.sendData(jsonParams, startFlutter);
    }

    public static void sendDataToPopupModule(String jsonParams, boolean startFlutter, boolean atInit) {
        // Only atInit calls made before the operator exists are queued; later atInit calls go
        // straight to sendData.
        if (atInit == true && popupEngineOperator == null) {
            popupChannelQueue.addToQueue(jsonParams, startFlutter, false);
            return;
        }
        sendDataToPopupModule(jsonParams, startFlutter);
    }


    public static void init(Activity a, FlutterEngineProvider engineProvider) {
        if (isInitialized == true) {
            Log.e("FlutterBridge", "Flutter Popup Bridge already initialized. Cannot call init multiple times");
            return;
        }

        activity = a;
        FlutterPopupBridge.engineProvider = engineProvider;

        // Runs a creation that was deferred by an earlier initializePopupEngine call; a second
        // init call is rejected and logs an error.
        if (popupInitPending == true) initializePopupEngine();
        isInitialized = true;
    }

    public static void initializePopupEngine() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The null check runs on the UI thread, so repeated calls create at most one
                // operator.
                if (popupEngineOperator == null) {
                    // Check if provider is set. Else, set the popup init pending flag.
                    if (engineProvider != null) {
                        popupEngineOperator =
                                new FlutterEngineOperator(
                                        activity,
                                        engineProvider.getEngineInfo(FlutterEngineProvider.POPUP_ENGINE),
                                        popupChannelQueue,
                                        FlutterPopupActivity.class);
                    } else popupInitPending = true;
                }
            });
        } else popupInitPending = true;
    }
}
