/*
 * Holds the ad settings read from a script tag, defaulting to JSONP rendering at 320 by 50. The
 * constructor is internal, so instances come from inside the module, such as from the script tag
 * parser.
 */
package ad.tag

data class AdConfig internal constructor(
    val account: String,
    val site: String,
    val zoneSize: String,
    val adType: AdRenderMode = AdRenderMode.JSONP,
    val width: Int = 320,
    val height: Int = 50,
    val keyword: String? = null,
    val inventory: Inventory? = null,
    val visitor: Visitor? = null,
    val smartFile: String? = null,
    val tracking: String? = null,
    val callback: String? = null,
    val supplyChain: String? = null,
    val baseUrl: String? = null,
    val magniteScriptUrl: String? = null
) {
    /**
     * A blank id or zone size, or a width or height of zero or less, throws
     * IllegalArgumentException at construction.
     */
    init {
        require(account.isNotBlank()) { "Account ID cannot be blank" }
        require(site.isNotBlank()) { "Site ID cannot be blank" }
        require(zoneSize.isNotBlank()) { "Zone size cannot be blank" }
        require(width > 0) { "Width must be positive" }
        require(height > 0) { "Height must be positive" }
    }
}
