/*
 * Reads one configuration object into four public fields, and leaves each at its default, -1 or
 * null, when its key is absent. The bd and d lists go through the same per-element conversion, and
 * an element that cannot become a String aborts the parse with an exception.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlin.reflect.KClass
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

class AppOpenConfigUnit {
    var buildNum: Int = -1
        get() = field

    var order: String? = null
        get() = field

    var d: MutableList<String>? = null
        get() = field

    var bd: MutableList<String>? = null
        get() = field

    fun parseJson(config: JsonObject) {
        if (config.containsKey("order")) {
            // A JSON null gives null, and a number or boolean keeps its text, so 3 becomes "3".
            this.order = config["order"]?.jsonPrimitive?.contentOrNull
        }
        if (config.containsKey("buildNum")) {
            // intOrNull parses the content, so 12 and "12" both give 12, while 1.5 or "abc" fall
            // back to -1; an object or array value makes jsonPrimitive throw.
            this.buildNum = config["buildNum"]?.jsonPrimitive?.intOrNull ?: -1
        }
        if (config.containsKey("bd")) {
            // A present key whose value is not an array, JSON null included, makes jsonArray throw
            // instead of leaving bd null.
            val jsonBaseDefaultArray = config["bd"]?.jsonArray
            // Each element is read as a String; a missing value is rejected
            this.bd = jsonBaseDefaultArray?.let { array ->
                array.map { element ->
                    val type: KClass<*> = String::class
                    // type is always String::class, so every element is read through
                    // contentOrNull: a number keeps its text, a JSON null gives null and reaches
                    // the throw below, and an object or array element makes jsonPrimitive throw.
                    val value: String? = when (type) {
                        Double::class -> element.jsonPrimitive.doubleOrNull as String?
                        Int::class -> element.jsonPrimitive.intOrNull as String?
                        Long::class -> element.jsonPrimitive.longOrNull as String?
                        Float::class -> element.jsonPrimitive.floatOrNull as String?
                        Boolean::class -> element.jsonPrimitive.booleanOrNull as String?
                        String::class -> element.jsonPrimitive.contentOrNull
                        JsonObject::class, JsonArray::class -> null
                        else -> throw IllegalArgumentException("Unsupported type: ${String::class.simpleName}")
                    }
                    // One bad element discards the whole list, and the exception leaves parseJson
                    // with order and buildNum already set and d not yet read.
                    value ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
                }.toMutableList()
            }
        }
        if (config.containsKey("d")) {
            val jsonDefaultArray = config["d"]?.jsonArray
            // Each element is read as a String; a missing value is rejected
            this.d = jsonDefaultArray?.let { array ->
                array.map { element ->
                    val type: KClass<*> = String::class
                    val value: String? = when (type) {
                        Double::class -> element.jsonPrimitive.doubleOrNull as String?
                        Int::class -> element.jsonPrimitive.intOrNull as String?
                        Long::class -> element.jsonPrimitive.longOrNull as String?
                        Float::class -> element.jsonPrimitive.floatOrNull as String?
                        Boolean::class -> element.jsonPrimitive.booleanOrNull as String?
                        String::class -> element.jsonPrimitive.contentOrNull
                        JsonObject::class, JsonArray::class -> null
                        else -> throw IllegalArgumentException("Unsupported type: ${String::class.simpleName}")
                    }
                    value ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
                }.toMutableList()
            }
        }
    }
}
