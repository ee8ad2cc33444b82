/*
 * Turns encoded InMobi data into publisher signals and passes them to the InMobi SDK.
 * setDataToInmobiSdk walks an underscore-separated list of keys and looks each one up in the data
 * map. It maps each key to one or more signal names. Values made of three "@"-separated parts are
 * split by the private helpers into "_ban", "_int" and "_rew" entries, typed as Double or Int.
 * Nothing is sent if the SDK is not initialized or if no signal results.
 */
package `in`.mellavo.admon.features.inAppDataSharing

import com.inmobi.sdk.InMobiSdk
import `in`.mellavo.admon.util.Logger

private fun <T : Any> addToSignalsIfNotEmpty(
    value: String,
    publisherSignals: MutableMap<String, Any>,
    key: String,
    transformer: (String) -> T
) {
    if (value.isNotEmpty()) {
        publisherSignals[key] = transformer.invoke(value)
    }
}

private fun processCtr(value: String, publisherSignals: MutableMap<String, Any>) {
    val vd = value.split("@")
    if (vd.size != 3) return


    addToSignalsIfNotEmpty(
        vd[0], publisherSignals, "ctr_ban"
    ) { it.toDouble() }

    addToSignalsIfNotEmpty(
        vd[1], publisherSignals, "ctr_int"
    ) { it.toDouble() }

    addToSignalsIfNotEmpty(
        vd[2], publisherSignals, "ctr_rew"
    ) { it.toDouble() }
}

/**
 * Uses the same three-part layout as processImpressionData but parses each part as an Int. For
 * example, "3@0@7" with prefix s_dep gives s_dep_ban=3, s_dep_int=0 and s_dep_rew=7.
 */
private fun processImpressionCounts(
    value: String,
    publisherSignals: MutableMap<String, Any>,
    prefix: String
) {
    val vd = value.split("@")
    if (vd.size != 3) return

    addToSignalsIfNotEmpty(
        vd[0], publisherSignals, "${prefix}_ban"
    ) { it.toInt() }

    addToSignalsIfNotEmpty(
        vd[1], publisherSignals, "${prefix}_int"
    ) { it.toInt() }

    addToSignalsIfNotEmpty(
        vd[2], publisherSignals, "${prefix}_rew"
    ) { it.toInt() }
}

private fun processImpressionData(
    value: String,
    publisherSignals: MutableMap<String, Any>,
    prefix: String
) {
    val vd = value.split("@")
    if (vd.size != 3) return

    addToSignalsIfNotEmpty(
        vd[0], publisherSignals, "${prefix}_ban"
    ) { it.toDouble() }

    addToSignalsIfNotEmpty(
        vd[1], publisherSignals, "${prefix}_int"
    ) { it.toDouble() }

    addToSignalsIfNotEmpty(
        vd[2], publisherSignals, "${prefix}_rew"
    ) { it.toDouble() }
}

//sends the selected ads data to the InMobi sdk as publisher signals
fun setDataToInmobiSdk(inmobiData: Map<String, String>, inmobiKeys: String) {

    //try sending data to Inmobi
    //if inmobi sdk is not initialized, we don't send data and return
    if (!InMobiSdk.isSDKInitialized()) {
        return
    }

    // A value such as "im1_im8" selects which entries are sent. Keys missing from inmobiData or
    // not handled by the when are ignored, and a repeated key overwrites the same signals.
    val imSettings = (inmobiKeys).split("_")

    val publisherSignals = mutableMapOf<String, Any>()

    for (im in imSettings) {
        val value = inmobiData[im] ?: continue

        when (im) {
            "im1" -> {
                // Only the exact string "1" gives true; any other value gives false.
                publisherSignals["iap"] =
                    value == "1"
            }
            "im2" -> {
                processImpressionData(value, publisherSignals, "abp")
            }
            "im3" -> {
                processImpressionData(value, publisherSignals, "abp_5")
            }
            "im4" -> {
                processImpressionData(value, publisherSignals, "abp_10")
            }

            "im5" -> {
                publisherSignals["ua_type"] = value
            }
            "im6" -> {
                processImpressionCounts(value, publisherSignals, "s_dep")
            }
            "im7" -> {
                processImpressionCounts(value, publisherSignals, "i_dep")
            }
            "im8" -> {
                processCtr(value, publisherSignals)
            }
            "im9" -> {
                // Unlike im5 and im10, which store the value even when it is empty, im9 is stored
                // only when it is non-empty.
                if(value != "") {
                    publisherSignals["iap_type"] = value
                }
            }
            "im10" -> {
                publisherSignals["iaa_type"] = value
            }
        }
    }

    Logger.d("mediation log: adsSdk: Inmobi: Final Data Being send to inmobi sdk: $publisherSignals")

    // The SDK is called only when at least one signal was built.
    if (publisherSignals.isNotEmpty()) {
        InMobiSdk.PublisherSignals.putPublisherSignals(publisherSignals)
    }
}
