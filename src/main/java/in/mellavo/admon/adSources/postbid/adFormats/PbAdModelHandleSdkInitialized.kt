package `in`.mellavo.admon.adSources.postbid.adFormats

/**
 * Handle SDK initialized callback
 */
suspend fun PbAdModel.handleSdkInitialized(network: String) {
    // Only forwards the network name; all handling lives in networkInitSuccess.
    networkInitSuccess(network)
}
