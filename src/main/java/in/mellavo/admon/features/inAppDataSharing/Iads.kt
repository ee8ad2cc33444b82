/*
 * Turns on in-app data sharing only when a feature flag and an experiment variant allow it, then
 * builds an IadsModel from the runtime config for that variant. The InMobi and Vungle adjustment
 * values are computed on every initialize call, before either check. onAppPause and
 * updateNetworksData do nothing until initialize has fully succeeded. updateNetworksData runs the
 * model update on a background coroutine.
 */
package `in`.mellavo.admon.features.inAppDataSharing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import r5.b_2

/**
 * IADS - in-app data sharing with third-party ad SDKs.
 * */
class Iads {

    private var iadsModel: IadsModel? = null
    private var isInitialized = false


    /**
     * Entry point for starting data share feature.
     */
    suspend fun initialize(historicClient: HistoricClient, settings: b_2) {

        Logger.d("mediation log: adsSdk: iads: Starting Initialization")

        // These run before the feature flag check, so the adjustment values are computed even when
        // the feature is off or in control.
        IadsInmobi.calculateInitialAdjustmentValues(historicClient, settings)

        IadsVungle.calculateInitialAdjustmentValues(historicClient, settings)

        val featureFlag =
            AdmonMediation.instance.admonConfig.featureFlags["iads"] as Boolean? ?: false
        if (!featureFlag) {
            Logger.d("mediation log: adsSdk: iads: Feature not enabled in game, returning")
            return
        }

        //First see what the experiment config variant is
        val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_iads")

        //Config says return
        if (variant == 0) {
            Logger.d("mediation log: adsSdk: iads: Feature in control, returning")
            return
        }

        //Get the runtime params and other necessary things
        val runtimeString = when (variant) {
            1 -> {
                AdmonMediation.instance.admonConfig.getRuntime("admon_iads_set1")
            }
            2 -> {
                AdmonMediation.instance.admonConfig.getRuntime("admon_iads_set2")
            }
            3 -> {
                AdmonMediation.instance.admonConfig.getRuntime("admon_iads_set3")
            }
            else -> "" //forcing control for unknown cases
        }

        iadsModel = IadsModel(historicClient, settings)

        //Loading the runtime config into the model here
        val state = iadsModel!!.loadRuntimes(runtimeString)

        if (!state) {
            Logger.w("mediation log: adsSdk: iads: Runtimes not parsed correctly, returning")
            return
        }

        // This is set only after iadsModel is assigned, which is what lets onAppPause and
        // updateNetworksData use iadsModel!! safely.
        isInitialized = true

        Logger.d("mediation log: adsSdk: iads: initialization success." )
    }

    fun onAppPause() {
        if (!isInitialized) return
        iadsModel!!.onAppPause()
    }

    fun updateNetworksData() {
        if (!isInitialized) return
        // The launch is not awaited, so this method returns before the update finishes.
        CoroutineManager.launchDefault {
            Logger.d("mediation log: adsSdk: iads: calculating and updating network data now")
            iadsModel!!.updateNetworkData()
        }
    }
}
