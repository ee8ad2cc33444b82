package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonObject

/**
 * The custom adapter config file: {"app_id": {network: appId}, "external_flow_wc": {"banner" |
 * "interstitial" | "video": {"<variants joined by _>": ["network::placementId::cpm", ...]}}}.
 * The user's variant of each ad type picks its waterfall.
 */
class CustomAdapterConfig(jsonObject: JsonObject, bnVariant: Int, itVariant: Int, videoVariant: Int) {
    val appIdConfig: AppIdConfig? = (jsonObject["app_id"] as? JsonObject)?.let { AppIdConfig(it) }
    val externalFlowWCConfig: ExternalFlowWCConfig? =
        (jsonObject["external_flow_wc"] as? JsonObject)?.let { ExternalFlowWCConfig(it, bnVariant, itVariant, videoVariant) }

    init {
        Logger.d("customAdapter: ", "ECA: config loaded, app ids: ${appIdConfig != null}, waterfalls: ${externalFlowWCConfig != null}")
    }

    /** Both parts are needed to run the waterfalls. */
    fun getIsCustomAdapterConfigLoaded(): Boolean = appIdConfig != null && externalFlowWCConfig != null
}
