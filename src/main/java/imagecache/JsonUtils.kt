package imagecache

import org.json.JSONObject

/**
 * JsonUtils.kt: Extension functions for org.json classes
 */

/**
 * Retrieve a String from the JsonObject if not null.
 *
 * @param key The name of the key to retrieve the String from.
 */
internal fun JSONObject.getStringOrNull(key: String): String? {
    // isNull is true both for a missing key and for JSON null.
    if (isNull(key)) {
        return null
    }
    return getString(key)
}
