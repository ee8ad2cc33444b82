/*
 * Wraps the AudioMob plugin singleton for one skippable placement. Availability and playing state
 * come straight from the plugin, loading is only a null check, and showing lays a layout over the
 * current activity and hands its views to the plugin. Every instance uses the same plugin and the
 * same placement name, so a check or stop through one model affects all of them. showAudioAd needs
 * an activity set in AdmonMediationSettings before it is called.
 */
package `in`.mellavo.admon.multiMediation.audio.audioMobAds.skippableAds

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.audiomob.sdk.AudiomobPlugin
import com.audiomob.sdk.data.enums.AdStatus
import com.audiomob.sdk.data.enums.BannerSize
import com.audiomob.sdk.data.models.BannerConfiguration
import com.audiomob.sdk.data.models.CountdownConfiguration
import com.audiomob.sdk.data.models.Moment
import com.audiomob.sdk.data.models.ReportAdConfiguration
import com.audiomob.sdk.data.models.SkippableBannerAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.audio.audioMobAds.AudioMobGamePosition
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.AudioMobAds
import `in`.mellavo.admon.util.Logger

class AudioMobSkippableModel(private val audioMobSkippableController: AudioMobSkippableController, audioMob: AudioMobAds, private val adUnitName : String) {

    companion object {
        // Shared by all models, since any of them may show the next ad over the same activity.
        private var overlay: View? = null
    }

    /**
     * Stop currently playing audio ad
     */
    fun forceCloseAd() {
        AudiomobPlugin.getInstance().stopAd()
    }

    /**
     * Is audio ad available ?
     */
    fun isAudioAdAvailable(): Boolean {
        // The placement name is fixed rather than taken from adUnitName, so every model gives the
        // same answer.
        return AudiomobPlugin.getInstance().isAdAvailable("skippable_320x50")
    }

    fun isAudioPlaying(): Boolean {
        // Only PLAYING counts; every other status reads as not playing.
        return AudiomobPlugin.getInstance().adStatus == AdStatus.PLAYING
    }

    /**
     * No need to load audio ad manually, so this only checks the ad unit.
     */
    fun loadAudioAd(adUnit: AdUnit?): Boolean {
        if (adUnit == null){
            Logger.d("Audio: Caching", "AudioMobSkippableModel.android: loadAudioAd: adUnit is null")
            return false
        }
        Logger.d("Audio: Caching", " AudioMobSkippableModel.andoroid: no need to create adunit so returning true ${adUnit.name}")
        return true
    }

    fun showAudioAd(selectedUiVariant : Int): Boolean {
        // If no activity is set, the !! throws here, outside the try. The controller then catches
        // it and returns false.
        val activity = AdmonMediationSettings.instance.activity!!
        val adsContainer = ProgressBar(activity)
        val size: BannerSize = BannerSize.MOBILE_LEADERBOARD
        // The work below is posted to the UI thread and runs later, so errors inside it are logged
        // here and never reach the caller.
        activity.runOnUiThread {
            try {
                AdmonMediation.instance.admonConfig.setAudioMobUiConfig(selectedUiVariant)
                val inflater = activity.layoutInflater
                val UI_RESOURCE_MAP = AudioMobGamePosition.audioMobBannerUi

                // The layout is laid full-screen over the current content, and each show replaces
                // the previous overlay.
                (overlay?.parent as? ViewGroup)?.removeView(overlay)
                // It is inflated with no parent, so the full-screen layout params come from
                // addContentView below.
                val newOverlay = inflater.inflate(UI_RESOURCE_MAP, null)
                overlay = newOverlay
                activity.addContentView(newOverlay, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                // The !! makes a layout that lacks any of these ids throw, and the catch below
                // logs it.
                val adSkip =
                    newOverlay.findViewById<TextView>(
                        AudioMobGamePosition.adSkip
                    )!!

                val adRemainingTime =
                    newOverlay.findViewById<TextView>(
                        AudioMobGamePosition.adTimerRectangle
                    )!!
                val adRect = newOverlay.findViewById<ViewGroup>(
                    AudioMobGamePosition.adRectangle
                )!!

                // The plugin draws the banner into adRect and the countdown into adRemainingTime,
                // and uses adSkip as the skip control. The report views and extra buttons are new
                // views that are never added to the screen.
                AudiomobPlugin.getInstance().playAd(
                    SkippableBannerAdConfiguration(
                        BannerConfiguration(
                            size, adRect
                        ),
                        CountdownConfiguration(
                            adRemainingTime, adsContainer
                        ),
                        ReportAdConfiguration(
                            ImageView(activity), Button(activity)
                        ),
                        adSkip,
                        Button(activity),
                        Button(activity)
                    ),
                    "skippable_320x50",
                    Moment("0-1-0", null)
                )
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
        // This returns true as soon as the show is scheduled, whatever happens later on the UI
        // thread.
        return true
    }
}
