/*
 * Persists service-layer settings in one private SharedPreferences file: app-update flags and
 * metadata, an MMP URL, an auto-update opt-in and a PropertyDetails record. Simple values each use
 * one key with a getter and setter. PropertyDetails is flattened into a JSON string by reflecting
 * over its declared properties. Most writes use apply, which queues the disk write, but the
 * install-source flag and the PropertyDetails record use commit, which writes before returning.
 */
package app.service

import android.content.Context
import android.content.SharedPreferences
import com.welsavel.ignite.cl.aidl.client.models.PropertyDetails
import org.json.JSONObject
import reflection.isListProperty
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

class ServiceLayerPreferences(context: Context) {

    companion object {
        private const val PREF_NAME = "SERVICE_LAYER_SHARED_PREF"
        private const val KEY_APP_UPDATE_START = "KEY_APP_UPDATE_START"
        private const val KEY_MMP_URL = "KEY_MMP_URL"
        private const val KEY_APP_UPDATE_METADATA = "KEY_APP_UPDATE_METADATA"
        private const val KEY_APP_UPDATE_CHECK_INSTALL_SOURCE = "KEY_APP_UPDATE_CHECK_INSTALL_SOURCE"
        private const val KEY_ONE_DT_ID = "KEY_ONE_DT_ID"
        private const val KEY_AUTO_UPDATE_OPT_IN = "KEY_AUTO_UPDATE_OPT_IN"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getAppUpdateStart(): Boolean {
        return prefs.getBoolean(KEY_APP_UPDATE_START, false)
    }

    /**
     * Returns null rather than false when the flag was never stored, so callers can tell an unset
     * flag from false.
     */
    fun getAppUpdateCheckInstallSource(): Boolean? {
        return if (prefs.contains(KEY_APP_UPDATE_CHECK_INSTALL_SOURCE)) {
            prefs.getBoolean(KEY_APP_UPDATE_CHECK_INSTALL_SOURCE, false)
        } else {
            null
        }
    }

    fun setAutoUpdateOptIn(status: Boolean?) {
        prefs.edit().putBoolean(KEY_AUTO_UPDATE_OPT_IN, status!!).apply()
    }

    fun setAppUpdateStart(start: Boolean) {
        prefs.edit().putBoolean(KEY_APP_UPDATE_START, start).apply()
    }

    /**
     * A null argument leaves any stored value untouched, so this setter cannot return the flag to
     * the unset state.
     */
    fun setAppUpdateCheckInstallSource(checkInstallSource: Boolean?) {
        if (checkInstallSource != null) {
            prefs.edit().putBoolean(KEY_APP_UPDATE_CHECK_INSTALL_SOURCE, checkInstallSource)
                .commit()
        }
    }

    fun getMmpUrl(): String? {
        return prefs.getString(KEY_MMP_URL, null)
    }

    fun setMmpUrl(mmpUrl: String?) {
        prefs.edit().putString(KEY_MMP_URL, mmpUrl).apply()
    }

    fun getAppUpdateMetadata(): String? {
        return prefs.getString(KEY_APP_UPDATE_METADATA, null)
    }

    fun setAppUpdateMetadata(metadata: String?) {
        prefs.edit().putString(KEY_APP_UPDATE_METADATA, metadata).apply()
    }

    // Stores the details as JSON, keyed by each property's annotated name or else its own name
    fun setOneDtId(oneDtId: PropertyDetails?) {
        if (oneDtId != null) {
            val editor = prefs.edit()
            val jsonObject = JSONObject()

            // The annotation is looked up on the backing field only, so a property without a
            // backing field uses its Kotlin name.
            PropertyDetails::class.declaredMemberProperties.forEach { kProp ->
                val value = kProp.call(oneDtId)
                val jsonKey = kProp.javaField?.annotations
                    ?.filterIsInstance<PropertyName>()
                    ?.firstOrNull()?.value ?: kProp.name

                // Types are compared exactly, and the ten primitive and String cases hand the
                // value to JSONObject.put as it is. Because put with a null value removes the
                // name, a String? property holding null leaves no key at all, unlike the else
                // branch, which writes JSONObject.NULL.
                when (kProp.returnType) {
                    Boolean::class.createType() -> jsonObject.put(jsonKey, value)
                    Int::class.createType() -> jsonObject.put(jsonKey, value)
                    String::class.createType() -> jsonObject.put(jsonKey, value)
                    Double::class.createType() -> jsonObject.put(jsonKey, value)
                    Long::class.createType() -> jsonObject.put(jsonKey, value)

                    Boolean::class.createType().withNullability(true) -> jsonObject.put(jsonKey, value)
                    String::class.createType().withNullability(true) -> jsonObject.put(jsonKey, value)
                    Int::class.createType().withNullability(true) -> jsonObject.put(jsonKey, value)
                    Double::class.createType().withNullability(true) -> jsonObject.put(jsonKey, value)
                    Long::class.createType().withNullability(true) -> jsonObject.put(jsonKey, value)

                    else -> {
                        // The element type comes from the getter's generic signature, but every
                        // element branch puts the list itself unchanged. A list-typed property
                        // whose return type is not parameterized writes nothing.
                        if (kProp.isListProperty(List::class.java)) {
                            val listType = kProp.javaGetter?.genericReturnType
                            if (listType is ParameterizedType) {
                                val listClass = listType.actualTypeArguments[0] as Class<*>
                                when {
                                    listClass.isAssignableFrom(String::class.java) -> jsonObject.put(jsonKey, value)
                                    listClass.isAssignableFrom(Int::class.java) -> jsonObject.put(jsonKey, value)
                                    else -> jsonObject.put(jsonKey, value as List<*>)
                                }
                            }
                        } else if (value == null) {
                            // A null value of any other type is written as JSONObject.NULL, so the
                            // key stays present.
                            jsonObject.put(jsonKey, JSONObject.NULL)
                        } else {
                            // Other objects are converted by toJsonValue, using the property's
                            // erased class as the target type.
                            jsonObject.put(jsonKey, toJsonValue(value, kProp.returnType.jvmErasure))
                        }
                    }
                }
            }

            // The whole object is stored as one string under KEY_ONE_DT_ID, replacing any earlier
            // record.
            editor.putString(KEY_ONE_DT_ID, jsonObject.toString()).commit()
        } else {
            // A null argument deletes the stored record instead of writing an empty object.
            prefs.edit().remove(KEY_ONE_DT_ID).commit()
        }
    }
}
