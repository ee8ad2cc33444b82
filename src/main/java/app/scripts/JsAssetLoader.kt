package app.scripts

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Where the core script lives: the bundled asset, or a downloaded copy in the app's files. */
class JsAssetLoader(val context: Context) {
    var coreJSFilePath: String? = null
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    fun hasDownloadedCoreJs(): Boolean = File(ResolveCoreJsPathJob(this).run()).exists()
}
