/*
 * Describes one returned ad: identifiers, size, price and dimensions.
 */
package ad.tag

data class AdMetadata(
    val impressionId: String,
    val sizeId: Int,
    val cpm: Double,
    val deal: String?,
    val type: String,
    val adId: String?,
    val creativeId: String?,
    val width: Int,
    val height: Int
)
