/*
 * Backs the script's getItem, setItem and removeItem calls with a private SharedPreferences file
 * whose values persist across launches.
 */
package app.preferences

import android.content.Context
import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature

/** The core script's persistent key-value store (`HYPRLocalStorage`), kept in its own preferences file. */
class LocalStorageController(context: Context, jsEngine: JsEngine) {
    private val preferences = context.getSharedPreferences("draratix_local_storage", Context.MODE_PRIVATE)

    init {
        jsEngine.addInterface("HYPRLocalStorage", this)
    }

    /**
     * A key that was never set or was removed gives null.
     */
    @RetainMethodSignature
    fun getItem(key: String): String? = preferences.getString(key, null)

    @RetainMethodSignature
    fun setItem(key: String, value: String) {
        // apply() writes to disk in the background, but getItem sees the new value at once.
        preferences.edit().putString(key, value).apply()
    }

    @RetainMethodSignature
    fun removeItem(key: String) {
        preferences.edit().remove(key).apply()
    }
}
