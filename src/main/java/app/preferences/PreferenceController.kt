package app.preferences

import android.content.Context
import android.content.SharedPreferences
import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lets the core script read the app's default shared preferences (consent strings, say) and hear
 * of changes to the keys it watches (`HYPRSharedDataController`).
 */
class PreferenceController(context: Context, private val jsEngine: JsEngine, private val scope: CoroutineScope) :
    SharedPreferences.OnSharedPreferenceChangeListener {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /** The keys the script watches. */
    val listeners: MutableSet<String> = mutableSetOf()

    init {
        jsEngine.addInterface("HYPRSharedDataController", this)
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    @RetainMethodSignature
    fun getSharedValue(key: String): String? = sharedPreferences.all[key]?.toString()

    @RetainMethodSignature
    fun startMonitoringSharedPreferenceKey(key: String) {
        listeners.add(key)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key != null && key in listeners) {
            scope.launch { jsEngine.invoke("HYPRSharedDataListener.onSharedDataChanged", key, getSharedValue(key)) }
        }
    }
}
