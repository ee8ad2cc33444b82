/*
 * Answers the core script's device and app questions as HYPRParameterController. One call returns
 * a JSON snapshot of OS, device, locale, app, connection, mediation, power-save and screen facts.
 * The other looks up the advertising id and delivers the result by invoking a script function
 * named by the caller. The snapshot is rebuilt on every call. The lookup runs on IO, and the
 * answer is sent from the main thread.
 */
package app.core

import android.content.Context
import android.os.Build
import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.core.draraTixDelegate
import com.draratix.android.sdk.powersavemode.PowerSaveModeListener
import imagecache.AdvertisingIdResult
import imagecache.ConnectionInfo
import imagecache.fetchAdvertisingId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Delegating to MainScope means that every launch here starts on the main dispatcher.
 */
class ParameterControllerImpl(
    private val context: Context,
    private val jsEngine: JsEngine,
    private val powerSaveModeListener: PowerSaveModeListener,
    private val connectionInfo: ConnectionInfo,
) : ParameterController, CoroutineScope by MainScope() {

    init {
        jsEngine.addInterface("HYPRParameterController", this)
    }

    @RetainMethodSignature
    override fun getParameters(): String {
        val metrics = context.resources.displayMetrics
        // JSONObject.put with a null value removes the key. So a distributor_id missing from the
        // preferences is left out of the JSON rather than written as null.
        return JSONObject()
            .put("os_version", Build.VERSION.RELEASE)
            .put("sdk_int", Build.VERSION.SDK_INT)
            .put("device_model", Build.MODEL)
            .put("manufacturer", Build.MANUFACTURER)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("bundle_id", context.packageName)
            .put("distributor_id", context.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE).getString("distributor_id", null))
            .put("connection", connectionInfo.connectionType())
            .put("mediator", draraTixDelegate.mediationProvider.mediator)
            .put("mediator_sdk_version", draraTixDelegate.mediationProvider.mediatorSdkVersion)
            .put("adapter_version", draraTixDelegate.mediationProvider.adapterVersion)
            .put("unity_version", draraTixDelegate.mediationProvider.unityVersion)
            .put("power_save_mode", powerSaveModeListener.isPowerSaveMode)
            .put("screen_width", metrics.widthPixels)
            .put("screen_height", metrics.heightPixels)
            .put("screen_density", metrics.density.toDouble())
            .toString()
    }

    @RetainMethodSignature
    override fun requestAdvertisingId(callback: String) {
        launch {
            // The lookup runs on IO, and the coroutine then resumes on Main to build the JSON and
            // call the script.
            val outcome = withContext(Dispatchers.IO) { context.fetchAdvertisingId() }
            val json = JSONObject()
            // An outcome that is not an AdvertisingIdResult still answers the callback, with an
            // empty object {}.
            if (outcome is AdvertisingIdResult) {
                json.put("gaid", outcome.googleAdId).put("limit_ad_tracking", outcome.limitAdTrackingEnabled)
            }
            jsEngine.invoke(callback, json.toString())
        }
    }
}
