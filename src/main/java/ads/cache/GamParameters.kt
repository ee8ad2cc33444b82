package ads.cache

data class GamParameters(
    val personalizedAds: Boolean? = false,
    var childDirected: Boolean? = false
) {
    /**
     * Prints the labels a and b instead of the property names. Both values are nullable and
     * default to false.
     */
    override fun toString(): String = "GamParameters(a=$personalizedAds, b=$childDirected)"
}
