package co.mellavo.crux_sdk_android.utils

import org.json.JSONObject

/**
 * What the SDK hands back to the game: s tells success, d holds the data. The game sends it on as
 * {"s": s, "d": d}.
 */
class CruxNativeResponse(val s: Boolean = true, val d: JSONObject) {
    fun toJSONObject(): JSONObject = JSONObject().apply {
        put("s", s)
        put("d", d)
    }
}
