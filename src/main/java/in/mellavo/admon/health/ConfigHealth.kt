/*
 * Each call writes one debug log line tagged "Health: Config:" and then passes one config event to
 * AdmonMediation.instance.mediation.trackHealth as an event-name constant plus four string slots,
 * with unused slots sent as empty strings. The download-attempt, download-outcome, loaded and
 * saved methods take no config data and only mark that step. checkConfigOpted is the only method
 * that reads state: the session config's experiment variants and the variants and user types held
 * by the given UserConfig.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.util.Logger

object ConfigHealth {

    private const val EVENT_CONFIG_OPTED = "config_opted"
    private const val EVENT_CONFIG_LOADED = "config_loaded"
    private const val EVENT_CONFIG_DOWNLOADED = "config_downloaded"
    private const val EVENT_CONFIG_DOWNLOAD_ATTEMPT = "config_download_attempt"
    private const val EVENT_CONFIG_SAVED = "config_saved"

    fun checkConfigOpted(userConfig: UserConfig) {
        Logger.d("Health: Config:", "Config Opted")
        // Joins the four experiment variants in the order banner, interstitial, w2e, app open. For
        // example, variants 1, 2, 0 and 3 give "1@2@0@3".
        val variants = (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_banner_max").toString() + "@"
                + AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_max") + "@"
                + AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_max") + "@"
                + AdmonMediation.instance.admonConfig.getExperimentVariant("admon_appopen_max"))
        // Uses the same slot order as the experiment string above, with the video variant in the
        // w2e position, so the two strings can be matched field by field on the "@" separators.
        val userConfigVariant = userConfig.bannerVariant.toString() + "@" + userConfig.interstitialVariant + "@" + userConfig.videoVariant + "@" + userConfig.appOpenVariant
        val userConfigUserType = userConfig.bannerUserType + "@" + userConfig.interstitialUserType + "@" + userConfig.videoUserType + "@" + userConfig.appOpenUserType
        // The experiment variants, the user-config variants and the user types go in the first
        // three slots, and the fourth is left empty.
        AdmonMediation.instance.mediation.trackHealth(EVENT_CONFIG_OPTED, variants, userConfigVariant, userConfigUserType, "")
    }

    fun checkRuntimeDownloadAttempt() {
        Logger.d("Health: Config:", "Runtime Download Attempt")
        AdmonMediation.instance.mediation.trackHealth(EVENT_CONFIG_DOWNLOAD_ATTEMPT, "", "", "", "")
    }

    fun checkRuntimeDownloadFailed(message: String?) {
        Logger.d("Health: Config:", "Runtime Download Failed")
        // The success and failure methods share one event name and differ only by "false" or
        // "true" in the first slot. A null message is replaced by "No Message", so this slot is
        // never null.
        AdmonMediation.instance.mediation.trackHealth(EVENT_CONFIG_DOWNLOADED, "false", message ?: "No Message", "", "")
    }

    fun checkRuntimeDownloaded() {
        Logger.d("Health: Config:", "Runtime Downloaded")
        AdmonMediation.instance.mediation.trackHealth(EVENT_CONFIG_DOWNLOADED, "true", "", "", "")
    }

    fun checkRuntimeLoaded() {
        Logger.d("Health: Config:", "Runtime Loaded")
        AdmonMediation.instance.mediation.trackHealth(EVENT_CONFIG_LOADED, "", "", "", "")
    }

    fun checkRuntimeSaved() {
        Logger.d("Health: Config:", "Runtime Saved")
        AdmonMediation.instance.mediation.trackHealth(EVENT_CONFIG_SAVED, "", "", "", "")
    }
}
