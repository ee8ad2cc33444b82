package app.service

import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass

/**
 * A property value of another type as JSON: maps as objects, collections and arrays as arrays,
 * enums by name, anything else as its text.
 */
internal fun toJsonValue(value: Any, type: KClass<*>): Any = when {
    value is Map<*, *> -> JSONObject(value)
    value is Collection<*> -> JSONArray(value)
    type.java.isArray -> JSONArray(value)
    value is Enum<*> -> value.name
    else -> value.toString()
}
