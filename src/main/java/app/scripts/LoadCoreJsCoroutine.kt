package app.scripts

import kotlinx.coroutines.withContext

/**
 * Loads the core JS from the downloaded file if there is one, else from the bundled asset.
 * Falls back to the bundled asset if the downloaded file cannot be found.
 */
internal class LoadCoreJsCoroutine(private val loader: JsAssetLoader) {

    /**
     * Returns the downloaded core JS when it can be read, otherwise the bundled asset.
     */
    suspend fun load(): String {
        val assetFile = "sdk_core.min.js"
        if (!loader.hasDownloadedCoreJs()) {
            return readAsset(assetFile)
        }
        val fileContent = withContext(loader.ioDispatcher) {
            ReadFileCoroutine(loader).read()
        }
        // A null read means the downloaded file was not found, so the bundled asset is used
        // instead.
        return fileContent ?: readAsset(assetFile)
    }

    private fun readAsset(assetName: String): String =
        loader.context.assets.open(assetName).bufferedReader().use { it.readText() }
}
