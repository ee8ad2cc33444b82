/*
 * Bridges an ad mediation layer and a Unity game in both directions. The class registers itself as
 * the mediation, feature and audio listener of AdmonMediation and relays almost every event it
 * receives to Unity-side listener objects on a small pool of background daemon threads. Calls
 * coming from Unity go the other way, straight through to AdmonMediation.instance or its mediation
 * object on the caller's thread, and any Boolean result is returned unchanged. setCallbacks should
 * run before events start flowing, because each relay uses a null-safe call, so an event is
 * dropped without notice while its matching Unity listener is still null.
 */
package `in`.mellavo.admon.unity

import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners
import `in`.mellavo.admon.unity.callbacks.UnityMediationListeners
import `in`.mellavo.admon.util.Logger
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory

class UnityAdmonMediation : MediationListeners, FeatureListeners, AudioMediationListeners {

    companion object {
        /**
         * The lazy delegate builds one shared object on first access, and by default the first
         * access is synchronized. initialize registers this same object with AdmonMediation, so
         * Unity code has to go through instance for events to reach the listeners it set.
         */
        val instance: UnityAdmonMediation by lazy {
            UnityAdmonMediation()
        }
    }

    /**
     * These three fields are null until setCallbacks runs. Each is read inside pool tasks, so a
     * relay picks up whichever listener is stored when its task actually runs.
     */
    private var unityMediationListeners : UnityMediationListeners? = null
    private var unityFeatureListeners: UnityFeatureListeners? = null
    private var unityAudioMediationListeners: UnityAudioMediationListeners? = null

    /**
     * Replaces all three listeners in one call; calling it again overwrites the earlier set rather
     * than adding to it.
     */
    fun setCallbacks(
        mediationListener : UnityMediationListeners,
        featureListener : UnityFeatureListeners,
        audioMediationListener: UnityAudioMediationListeners
    ) {
        unityMediationListeners = mediationListener
        unityFeatureListeners = featureListener
        unityAudioMediationListeners = audioMediationListener
    }

    // Callbacks are forwarded to the Unity listeners off the caller's thread
    private val threadPoolExecutor : ScheduledThreadPoolExecutor =
        ScheduledThreadPoolExecutor(3, SdkThreadFactory())

    /**
     * Creates the pool's threads. They are daemon threads, so pending callback work does not keep
     * the process alive, and all of them share one fixed name.
     */
    private class SdkThreadFactory : ThreadFactory {

        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(runnable, "AppLovinSdk:Max-Unity-Plugin:shared")
            thread.isDaemon = true
            thread.priority = Thread.NORM_PRIORITY
            // Logs any exception that escapes a pool thread, so it appears in the log instead of
            // being reported through the default handler.
            thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
                Logger.e("Util:", "UnityAdmonMediation: Caught unhandled exception $e")
            }
            return thread
        }
    }

    override fun onAppOpenAdClicked() {
        // Every relay below follows the same pattern: the listener call is queued on the executor
        // and this method returns at once. With three core threads, up to three events can run at
        // the same time.
        threadPoolExecutor.execute{
            unityMediationListeners?.onAppOpenAdClicked()
        }
    }

    override fun onAppOpenAdHidden() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onAppOpenAdHidden()
        }
    }

    override fun onAudioAdClosed() {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.onAudioAdClosed()
        }
    }

    override fun onAudioAdDisplayed() {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.onAudioAdDisplayed()
        }
    }

    override fun onAudioAdLoaded() {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.onAudioAdLoaded()
        }
    }

    /**
     * Banner-loaded events stop here and are not passed on to the Unity listener.
     */
    override fun onBannerAdLoaded() {
    }

    override fun onBannerAdClicked() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdClicked()
        }
    }

    /**
     * The error text reaches Unity as it was received; no parsing or wrapping happens here.
     */
    override fun onBannerAdDisplayFailed(error: String) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdDisplayFailed(error)
        }
    }

    override fun onBannerAdCollapsed() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdCollapsed()
        }
    }

    override fun onBannerAdExpanded() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdExpanded()
        }
    }

    override fun onInterstitialAdHidden() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onInterstitialAdHidden()
        }
    }

    /**
     * Both the reward flag and the progress string are passed through unchanged in the same task.
     */
    override fun onRewardedVideoAdHidden(rewarded: Boolean, mysteryBoxProgress: String) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onRewardedVideoAdHidden(rewarded, mysteryBoxProgress)
        }
    }

    override fun onRewardedVideoAdClicked() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onRewardedVideoAdClicked()
        }
    }

    /**
     * Forwards both flags as given. This layer does not interpret which ad type or ranking they
     * refer to.
     */
    override fun onAdAvailabilityChanged(isInterstitialAd: Boolean, isRanked: Boolean) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onAdAvailabilityChanged(isInterstitialAd, isRanked)
        }
    }

    override fun onInterstitialAdClicked() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onInterstitialAdClicked()
        }
    }

    override fun onInterstitialAdDisplayed() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInterstitialAdDisplayed()
        }
    }

    override fun onRewardedVideoAdDisplayed() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onRewardedVideoAdDisplayed()
        }
    }

    override fun onInterstitialAdDisplayFailed(error: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInterstitialAdDisplayFailed(error)
        }
    }

    override fun onRewardedVideoAdDisplayFailed(error: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onRewardedVideoAdDisplayFailed(error)
        }
    }

    override fun onInitializationFailed() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInitializationFailed()
        }
    }

    /**
     * The data string from initialization goes to Unity as it is.
     */
    override fun onInitialized(data: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInitialized(data)
        }
    }

    /**
     * Eight values arrive here, but only the first six are passed to the Unity listener; index and
     * gamePlacement are not forwarded.
     */
    override fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String,
                                 networkPlacement: String, revenue: String, formatLabel: String,
                                 index: Int, gamePlacement: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onAdRevenuePaid(adName, adUnitId, networkName, networkPlacement, revenue, formatLabel)
        }
    }

    /**
     * The callbacks are registered before initialize is called, so events raised while
     * initialization is in progress already find this relay in place. It passes the shared
     * instance, not this, for all three roles.
     */
    fun initialize(admonConfig: AdmonConfig) {
        AdmonMediation.instance.setCallbacks(instance, instance, instance)
        AdmonMediation.instance.initialize(admonConfig)
    }

    /**
     * Runs on the caller's thread, unlike the callbacks, and returns the mediation's Boolean
     * directly.
     */
    fun showInterstitial() : Boolean {
        return AdmonMediation.instance.mediation.showInterstitial()
    }

    fun showRewardedVideo() : Boolean {
        return AdmonMediation.instance.mediation.showRewardedVideo()
    }

    /**
     * Goes directly to the mediation object, with no queuing and no result.
     */
    fun showMediationDebugger() {
        AdmonMediation.instance.mediation.showMediationDebugger()
    }

    fun hideBanner() : Boolean {
        return AdmonMediation.instance.mediation.hideBanner()
    }

    fun showBanner() : Boolean {
        return AdmonMediation.instance.mediation.showBanner()
    }

    /**
     * This method and the pause, resume, puzzle and action calls that follow pass their arguments
     * to AdmonMediation itself, not to its mediation object.
     */
    fun setPuzzleClearThresholdStatus(status: Boolean) {
        AdmonMediation.instance.setPuzzleClearThresholdStatus(status)
    }

    fun setScreenAfterAppPause(screen: String) {
        AdmonMediation.instance.setScreenAfterAppPause(screen)
    }

    /**
     * The flag reports whether an audio ad had started when the app paused, and it is handed over
     * unchanged.
     */
    fun onAppPause(inAudioAdStarted: Boolean) {
        AdmonMediation.instance.onAppPause(inAudioAdStarted)
    }

    fun onAppResume(lastAudioAdStarted: Boolean) {
        AdmonMediation.instance.onAppResume(lastAudioAdStarted)
    }

    fun setPuzzleNum(puzzleNumber: Int) {
        AdmonMediation.instance.setPuzzleNum(puzzleNumber)
    }

    fun onAction(data: String) {
        AdmonMediation.instance.onAction(data)
    }

    /**
     * Feature data goes to the feature listener as a raw string; nothing here parses it.
     */
    override fun rvAfterRewardData(data: String) {
        threadPoolExecutor.execute{
            unityFeatureListeners?.rvAfterRewardData(data)
        }
    }

    override fun rvCoolDownPayersData(data: String) {
        threadPoolExecutor.execute{
            unityFeatureListeners?.rvCoolDownPayersData(data)
        }
    }

    /**
     * All three arguments are queued together, so Unity receives them in a single call.
     */
    override fun showScreenTransitionAdBreakScreen(
        countryCo: Int,
        maxCntPerSession: Int,
        gamePlacementName: String
    ) {
        threadPoolExecutor.execute {
            unityFeatureListeners?.showScreenTransitionAdBreakScreen(countryCo, maxCntPerSession, gamePlacementName)
        }
    }

    override fun showAdOnInactivityToaster(appIdleBreakPoint: Int, appIdleMinTimeLimit: Int) {
        threadPoolExecutor.execute {
            unityFeatureListeners?.showAdOnInactivityToaster(appIdleBreakPoint, appIdleMinTimeLimit)
        }
    }

    /**
     * Although this arrives with the feature-style events, it is sent to the mediation listener
     * and not to the feature listener.
     */
    override fun showXPromoAd() {
        threadPoolExecutor.execute {
            unityMediationListeners?.showXPromoAd()
        }
    }

    /**
     * Both counts are forwarded to the audio listener in one queued call.
     */
    override fun showAudioAdToasterOnStart(firstDuration: Int, remainingAdCount: Int) {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.showAudioAdToasterOnStart(firstDuration, remainingAdCount)
        }
    }

    override fun showAudioAdToasterOnEnd(remainingAdCount: Int) {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.showAudioAdToasterOnEnd(remainingAdCount)
        }
    }

    /**
     * The runtime string is queued for the audio listener without any change.
     */
    override fun updateAudioAdsGameSideRuntime(str: String) {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.updateAudioAdsGameSideRuntime(str)
        }
    }

    /**
     * Consent changes go straight to the mediation object on the caller's thread, with nothing
     * queued.
     */
    fun grantConsent() {
        AdmonMediation.instance.mediation.grantConsent()
    }

    fun revokeConsent(){
        AdmonMediation.instance.mediation.revokeConsent()
    }
}
