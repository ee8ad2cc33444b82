package imagecache

/** What the core script decided about a URL that a hosted page wants to load. */
sealed class HyprEvent(val value: String)

object UrlAllow : HyprEvent("URL_ALLOW")

object UrlBlock : HyprEvent("URL_BLOCK")

object UrlOpenExternal : HyprEvent("URL_OPEN_EXTERNAL")

/** Reads the script's answer: one of the plain values, or {"url": ...} for a redirect. */
object HyprEventParser {
    fun parse(action: String): HyprEvent = when (action) {
        UrlAllow.value -> UrlAllow
        UrlBlock.value -> UrlBlock
        UrlOpenExternal.value -> UrlOpenExternal
        else -> NavigationRedirectedEvent(org.json.JSONObject(action).getString("url"))
    }
}
