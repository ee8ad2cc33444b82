/*
 * Names the ad rendering modes by string code; fromValue matches case-insensitively and falls back
 * to JSONP.
 */
package ad.tag

enum class AdRenderMode(val value: String) {
    IFRAME("iframe"),
    JS("js"),
    JSONP("jsonp");

    companion object {
        fun fromValue(value: String): AdRenderMode {
            return values().find { it.value.equals(value, ignoreCase = true) } ?: JSONP
        }
    }
}
