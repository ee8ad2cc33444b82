/*
 * Entry points a mediation exposes to the app: consent, SDK and feature setup, app lifecycle, name
 * lists, availability checks and show calls for ad types and placements, banner show and hide,
 * unit lookup by id, and the feature controller.
 */
package `in`.mellavo.admon.model

import `in`.mellavo.admon.model.adUnitModel.AdUnit

interface MediationInterface {
    fun grantConsent()

    fun revokeConsent()

    /**
     * Consent is passed in as an argument here, apart from the grantConsent and revokeConsent
     * calls.
     */
    fun mediationInitialize(consentGranted: Boolean)

    /**
     * Suspends, so it must be called from a coroutine, as must
     * FeatureControllerInterface.initialize.
     */
    suspend fun featureInitialize()

    fun onAppResume(resumeFlag: Boolean)

    fun onAppPause()

    fun showMediationDebugger()

    /**
     * The name lists are non-null, so an empty list stands for no names.
     */
    fun getInterstitialAdTypeNames(): List<String>

    fun getRewardedVideoAdTypeNames(): List<String>

    fun getInterstitialPlacementNames(): List<String>

    fun getMidPuzzlePlacementNames(): List<String>

    fun getRewardedVideoPlacementNames(): List<String>

    fun isInterstitialAdTypeAvailable(): Boolean

    fun isRewardedVideoAdTypeAvailable(): Boolean

    fun isInterstitialPlacementAvailable(): Boolean

    fun isMidPuzzlePlacementAvailable(): Boolean

    fun isRewardedVideoPlacementAvailable(): Boolean

    fun updateUserIdentifier(userId: String)

    fun isAnyFullScreenAdPlaying(): Boolean

    fun showInterstitialAdType(): Boolean

    fun showRewardedVideoAdType(): Boolean

    fun showInterstitialPlacement(): Boolean

    fun showMidPuzzlePlacement(): Boolean

    fun showRewardedVideoPlacement(): Boolean

    fun showBanner(): Boolean

    fun hideBanner(): Boolean

    /**
     * The result is nullable, so callers must handle an id that matches no unit.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit?

    fun getFeatureControllerInstance(): FeatureControllerInterface
}
