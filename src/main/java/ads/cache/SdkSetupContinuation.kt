/*
 * Takes the SSP name list before fetchAndSaveApi and compares it with the list afterwards. Only
 * newly listed SSPs are passed to addSspAfterApiCall, while the volume loop covers the names known
 * beforehand.
 */
package ads.cache

import android.content.Context
import tech.jalvalor.core_sdk.CrackleSdk

/**
 * Refreshes the remote configuration, registers the SSPs it newly enables and applies the
 * in-house settings from [jsonArray]. Failures are reported and pending logs are sent.
 */
public suspend fun runSdkSetup(
    context: Context,
    adUnitId: String,
    jsonArray: String,
) {
    try {
        val previousSsps = CrackleConfig.config.sspNames
        val loadUrlImpl = ConfigStore(context)

        loadUrlImpl.fetchAndSaveApi(adUnitId)
        val updatedSsps = CrackleConfig.config.sspNames
        // For example, a list [x, y] before and [y, z] after gives addSspIds [z].
        val addSspIds =
            updatedSsps.items.filterNot {
                previousSsps.items.contains(it)
            }
        CrackleSdk.removeUninitializedSsps()

        CrackleSdk.addSspAfterApiCall(context, ArrayList(addSspIds))
        if (CrackleConfig.config.appVolume != 1.0) {
            // The loop iterates over previousSsps, so SSPs first added in this call are not
            // reached by it.
            for (sspName in previousSsps.items) {
                CrackleConfig.sspsByName[sspName]?.setAppVolume(
                    context,
                    CrackleConfig.config.appVolume,
                )
            }
        }
        // Both checks are needed, since an empty string and the literal "[]" must each skip the
        // in-house save.
        if (jsonArray != "[]" && jsonArray.isNotEmpty()) {
            CrackleConfig.consentFlags.inHouseAdsEnabled = true
            loadUrlImpl.saveInHouseApi(jsonArray)
        }
    } catch (e: Throwable) {
        ErrorReporter.reportErrorWithDefaults(
            e.stackTraceToString(),
            "FIREBASE_APP_SETTINGS_EXCEPTION",
            adUnitId,
        )
        // Pending logs are sent only on this failure path.
        FirebaseBootstrap.sendPendingLogs(context)
    }
}
