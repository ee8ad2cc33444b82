/*
 * Turns a JSON object into two optional string lists, it and rvb, each read from a JSON array
 * under the same key. An absent key, or a null object, leaves the matching list as it was; a
 * present key replaces the list with a new mutable one. Every entry must be a primitive with
 * non-null content, or the whole parse fails with an exception.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class InterstitialSegment {
    var it: MutableList<String>? = null
    var rvb: MutableList<String>? = null
    fun parseJson(obj: JsonObject?) {
        // The null check comes first, so a null obj skips both keys without throwing.
        if (obj != null && obj.containsKey("it"))
            it = obj["it"]?.jsonArray?.map { element ->
                // Convert each array entry to the expected element type
                val value: String? = when (String::class) {
                    Double::class -> element.jsonPrimitive.doubleOrNull as String?
                    Int::class -> element.jsonPrimitive.intOrNull as String?
                    Long::class -> element.jsonPrimitive.longOrNull as String?
                    Float::class -> element.jsonPrimitive.floatOrNull as String?
                    Boolean::class -> element.jsonPrimitive.booleanOrNull as String?
                    String::class -> element.jsonPrimitive.contentOrNull
                    JsonObject::class, JsonArray::class -> null
                    else -> throw IllegalArgumentException("Unsupported type: " + String::class.simpleName)
                }
                // Each entry becomes its primitive content as text, so 3 gives "3" and true gives
                // "true"; a JSON null has no content and throws here, and an object or array entry
                // already throws inside jsonPrimitive.
                value ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
            }?.toMutableList()
        // rvb is parsed the same way as it; a value under "rvb" that is not an array makes
        // jsonArray throw.
        if (obj != null && obj.containsKey("rvb"))
            rvb = obj["rvb"]?.jsonArray?.map { element ->
                val value: String? = when (String::class) {
                    Double::class -> element.jsonPrimitive.doubleOrNull as String?
                    Int::class -> element.jsonPrimitive.intOrNull as String?
                    Long::class -> element.jsonPrimitive.longOrNull as String?
                    Float::class -> element.jsonPrimitive.floatOrNull as String?
                    Boolean::class -> element.jsonPrimitive.booleanOrNull as String?
                    String::class -> element.jsonPrimitive.contentOrNull
                    JsonObject::class, JsonArray::class -> null
                    else -> throw IllegalArgumentException("Unsupported type: " + String::class.simpleName)
                }
                value ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
            }?.toMutableList()
    }
}
