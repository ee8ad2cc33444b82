/*
 * Starts the Pubnative SDK and the Adjust attribution SDK when the process starts, then registers
 * activity callbacks that forward resume and pause to Adjust. Adjust's listeners open deferred
 * deep links, log successful sessions as counters, and copy attribution into PubnativeLib and
 * PSUtil.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.GameSpecificApplication;
import in.mellavo.admon.AdmonMediationSettings;

import java.util.Arrays;

/**
 * GameApplication extends GameSpecificApplication.
 */
public class GameApplication extends GameSpecificApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        GameSpecific.initializePubnativeSDK(this);
        // Uses the production environment, so events count as live traffic.
        AdjustConfig adjustConfig = new AdjustConfig(
            this,
            Constants.ADJUST_APP_TOKEN,
            AdjustConfig.ENVIRONMENT_PRODUCTION
        );
        adjustConfig.setUrlStrategy(
            Arrays.asList(
                "adjust.net.in",
                "adjust.com"
            ),
            true,
            false
        );
        
        // Returning true tells Adjust to open the deferred deep link itself.
        adjustConfig.setOnDeferredDeeplinkResponseListener(uri -> {
            return true; // Always open URL
        });
        adjustConfig.setOnSessionTrackingSucceededListener(sessionSuccess -> {
            // Appending "" turns null SDK fields into the string "null" instead of passing null.
            // Adjust's timestamp is sent next to the local one.
            in.mellavo.common.Track.trackCounter("pii_debug_adjust", "session_success", 
                sessionSuccess.message + "", sessionSuccess.adid + "", sessionSuccess.timestamp + "",
                in.mellavo.common.PSUtil.getCurrentTimestamp() + "", "", "0", "");
        });

        adjustConfig.setOnAttributionChangedListener(attribution -> {
            // Only a non-null adgroup is stored as "pn_campaign", but PSUtil receives the
            // attribution even when it is null.
            if (attribution != null && attribution.adgroup != null) {
                in.mellavo.common.PubnativeLib.set("pn_campaign", attribution.adgroup);
            }
            PSUtil.setAdjustUserAttribution(attribution);
        });
        adjustConfig.enablePreinstallTracking();

        // Every listener and option is set on the config before it is handed to the SDK.
        Adjust.initSdk(adjustConfig);
        // Registered during onCreate, before any activity exists, so every activity's resume and
        // pause reach Adjust.
        registerActivityLifecycleCallbacks(new CustomActivityLifecycleCallbacks());
    }

    /**
     * Only resume and pause do any work; the other callbacks are empty.
     */
    private static final class CustomActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        /**
         * Resume and pause are forwarded so Adjust can track sessions; the resumed activity also
         * becomes PSUtil's current activity and the mediation's last activity.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            PSUtil.setCurrentActivity(activity);
            AdmonMediationSettings.Companion.setLastActivity(activity);
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
