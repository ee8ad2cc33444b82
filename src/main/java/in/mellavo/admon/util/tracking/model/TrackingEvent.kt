package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingEvent(
    val k: String,
    val p: String,
    val c: String,
    val o: String,
    val f: String,
    val g: String,
    val s: String,
    val b: String,
    val cc: Long,
    val rid: String,
    val t: Int,
    val co: String = "",
    val oid: String = ""
) {
    /**
     * Returns a comparison string in format:
     * rid:k:p:c:o:f:g:s:co:oid:cc
     * Note: t and b are excluded from comparison
     */
    fun toComparisonString(): String {
        // With co and oid left at their default empty values, the string ends like "s:::42" for cc
        // = 42.
        return "$rid:$k:$p:$c:$o:$f:$g:$s:$co:$oid:$cc"
    }
}
