package ads.cache

data class GamParameters(
    var personalizedAds: Boolean? = false,
    var childDirected: Boolean? = false
) {
    /** Called by GamParametersSerializer: a value is kept when its bit is set. */
    constructor(seen0: Int, personalizedAds: Boolean?, childDirected: Boolean?) : this() {
        if (seen0 and 0x1 != 0) this.personalizedAds = personalizedAds
        if (seen0 and 0x2 != 0) this.childDirected = childDirected
    }

    val a get() = personalizedAds
    val b get() = childDirected
    /** As the app's consent flags, b is whether house ads are on: set by the config setup, read when picking one. */
    var inHouseAdsEnabled: Boolean?
        get() = childDirected
        set(value) { childDirected = value }
    val enabled get() = inHouseAdsEnabled

    /**
     * Prints the labels a and b instead of the property names. Both values are nullable and
     * default to false.
     */
    override fun toString(): String = "GamParameters(a=$personalizedAds, b=$childDirected)"
}
