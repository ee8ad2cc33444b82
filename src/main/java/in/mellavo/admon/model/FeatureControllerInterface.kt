package `in`.mellavo.admon.model

/**
 * Answers eligibility questions for ad features. The methods that take cohortDay may give
 * different answers for different values.
 */
interface FeatureControllerInterface {
    val doubleBannersEligibility: Boolean
    val ITCachingV3Eligibility: Boolean
    val ITCachingV3MaxAdUnitCount: Int
    val multipleBannerEligibility: Boolean
    val multipleBannerMaxAdUnitCount: Int
    val priceCeilingBannerEligibility: Boolean

    fun getEarlyCohortInterstitialEligibility(cohortDay: Int): Boolean

    fun getEarlyCohortVideoEligibility(cohortDay: Int): Boolean

    fun getEarlyCohortBannerEligibility(cohortDay: Int): Boolean

    /**
     * Here adType is an int code, not the string ad type used by the mediation lookups.
     */
    fun getBaseDefaultEligibility(adType: Int, cohortDay: Int): Boolean

    fun getDTBuildInterstitialEligibility(cohortDay: Int): Boolean

    fun getDTBuildVideoEligibility(cohortDay: Int): Boolean

    fun getDTBuildBannerEligibility(cohortDay: Int): Boolean

    suspend fun initialize()

    fun appPause()

    fun appResume()
}
