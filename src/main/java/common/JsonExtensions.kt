package common

import org.json.JSONObject

/**
 * The string under name, or null when it is absent or JSON null.
 */
fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name) else null
