package ad.tag

import org.json.JSONObject

/** The tag's inventory targeting (rp_inventory). */
data class Inventory(val deals: String? = null, val category: String? = null, val pos: String? = null) {
    fun toJson(): String = JSONObject().apply {
        deals?.let { put("deals", it) }
        category?.let { put("category", it) }
        pos?.let { put("pos", it) }
    }.toString()
}

/** The tag's visitor targeting (rp_visitor): gender, age and any custom keys. */
data class Visitor(val gender: String? = null, val age: String? = null, val customData: Map<String, String> = emptyMap()) {
    fun toJson(): String = JSONObject().apply {
        gender?.let { put("gender", it) }
        age?.let { put("age", it) }
        customData.forEach { (key, value) -> put(key, value) }
    }.toString()
}

/** Converts dp to pixels for the given context's screen. */
internal object DisplayUtils {
    fun toPixels(dp: Int, context: android.content.Context): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
