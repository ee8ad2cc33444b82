/*
 * Sends the device volume with ad lifecycle events once an experiment turns the feature on.
 * initialize must run before sendTracking, because the enabled flag starts false and only
 * initialize sets it.
 */
package `in`.mellavo.admon.feature.soundTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger

class SoundTracking {

    private var isFeatureEnabled = false

    fun initialize() {
        Logger.d("Feature:", "SoundTracking: initialize")
        val soundTrackingFeatureVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_sound_tracking")
        // Only variant 0 keeps the feature off; any other value, such as 1 or 2, enables it.
        if (soundTrackingFeatureVariant == 0) {
            return
        }

        isFeatureEnabled = true
        Logger.d("Feature:", "SoundTracking: feature enabled")
    }

    fun sendTracking(adType: String, lifecycleStatus: String) {

        if (!isFeatureEnabled) {
            return
        }
        // The volume percentage is sent as text, so 40 becomes "40", and the last two fields are
        // left empty.
        AdmonMediation.instance.mediation.trackAd(
            adType,
            "sound_tracking",
            lifecycleStatus,
            DeviceUtil.getDeviceVolumePercentage().toString(),
            "",
            ""
        )
    }
}
