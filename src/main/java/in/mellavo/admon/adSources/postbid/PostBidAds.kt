/*
 * Coordinates the post-bid interstitial and rewarded units. initialize checks the feature flag and
 * the current phase, then builds both units around one shared callback, and marks this object
 * ready only if at least one unit finds the user eligible. Until isInitialized is true, every
 * public method and every callback returns early or returns false. Unit callbacks arrive with an
 * ad unit id, which is resolved to the decision maker's ad unit and forwarded with format code 3.
 * The decision maker and the tracking handler are kept in the companion, so sendPostBidTracking
 * works statically once initialize has passed the feature check.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.adFormats.PbInterstitial
import `in`.mellavo.admon.adSources.postbid.adFormats.PbRewarded
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

class PostBidAds {
    /**
     * These are assigned only in initialize, and reading one before that throws, which is why
     * readers check isInitialized first.
     */
    private lateinit var pbInterstitial: PbInterstitial
    private lateinit var pbRewarded: PbRewarded
    /**
     * This is set to true only at the end of a successful initialize and reset to false by its
     * outer catch.
     */
    var isInitialized = false
        private set

    /**
     * Format 1 flags the interstitial unit and format 3 flags the rewarded unit. Any other value
     * is ignored, as is any call made before initialization.
     */
    fun adLoadedOtherSourcesCallback(adFormat: Int) {
        if (!isInitialized) return
        when (adFormat) {
            1 -> {
                pbInterstitial.sessionAdLoadOtherSources = true
            }
            3 -> {
                pbRewarded.sessionAdLoadOtherSources = true
            }
        }
    }

    fun checkReloadRequired() {
        ExecutorUtil.launchDefault {
            // The check runs inside the launched block, so it sees the state at execution time,
            // not at call time.
            if (!isInitialized) return@launchDefault

            pbInterstitial.checkReloadRequired()
            pbRewarded.checkReloadRequired()
        }
    }

    fun getIsInitialized(): Boolean {
        return isInitialized
    }

    suspend fun initialize(
        decisionMaker: MultiMediationDecisionMaker,
        client: HistoricalClient
    ) {
        try {
            if (!AdmonMediation.instance.admonConfig
                    .featurePostBidEnabled()
            ) {
                Logger.d("PostBid:", " Feature not enabled in game, returning")
                return
            }
            Logger.d("PostBid:", " starting initialization.")

            // These are set before the phase check, so tracking keeps working even when
            // initialization stops at phase > 0.
            Companion.decisionMaker = decisionMaker
            Companion.postBidTracking = PostBidTrackingHandler(Companion.decisionMaker)
            // Any phase above 0 returns with isInitialized still false, so the units are never
            // built.
            if (AdmonMediation.instance.applicationData
                    .currentPhase > 0
            ) {
                Logger.d("PostBid:", " limited adTypes phase greater than 0, returning..")
                return
            }
            // Both units report through this one callback, whose handlers forward to the
            // companion's decision maker.
            val callback = PostBidAdsCallback()
            // Each unit has its own try, so a failure in the interstitial unit does not stop the
            // rewarded unit from being created.
            try {
                pbInterstitial = PbInterstitial(callback, client, decisionMaker)
                pbInterstitial.initialize()
            } catch (e: Exception) {
                Logger.e("PostBid:", "", e)
            }
            try {
                pbRewarded = PbRewarded(callback, client, decisionMaker)
                pbRewarded.initialize()
            } catch (e: Exception) {
                Logger.e("PostBid:", "", e)
            }
            // One eligible unit is enough. For example, an eligible interstitial with an
            // ineligible rewarded unit still initializes, and then isRvEnabledForUser reports
            // false.
            if (!pbInterstitial.isUserEligible && !pbRewarded.isUserEligible) {
                Logger.d("PostBid:", " user not eligible for any adType, returning..")
                return
            }

            isInitialized = true
            Logger.d("PostBid:", " marking initialization complete: $isInitialized")

            TrackingManager.instance.track(
                "ad_tracking_pb",
                "",
                "code_init_callback",
                "",
                AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString(),
                "",
                ""
            )
            // The decision maker is told only after isInitialized is true, so calls it makes back
            // into this object are not rejected.
            decisionMaker.postBidInitComplete()
        } catch (e: Exception) {
            // Any exception, including one thrown by a unit's initialize or by the tracking call,
            // leaves the object uninitialized.
            isInitialized = false
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    /**
     * The name must equal one of the two post-bid unit constants; any other name yields false.
     */
    fun isAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) return false

        return when {
            adUnitName == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME -> {
                pbInterstitial.isAdAvailable()
            }
            adUnitName == PostBidConstants.PB_REWARDED_AD_UNIT_NAME -> {
                pbRewarded.isAdAvailable()
            }
            else -> {
                false
            }
        }
    }

    val isItEnabledForUser: Boolean
        get() {
            if (!isInitialized) return false

            return pbInterstitial.isUserEligible
        }

    val isRvEnabledForUser: Boolean
        get() {
            if (!isInitialized) return false

            return pbRewarded.isUserEligible
        }

    fun onAppPause() {
        if (!isInitialized) return

        // Pause and resume are forwarded only to units the user is eligible for.
        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppPaused()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppPaused()
        }
    }

    fun onAppResume() {
        if (!isInitialized) return

        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppResume()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppResume()
        }
    }

    /**
     * This returns whatever the matching unit's showRequest reports, and false for an unknown name
     * or before initialization.
     */
    fun showAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) return false

        Logger.d("PostBid:", "sending show request to $adUnitName")
        return when {
            adUnitName == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME -> {
                pbInterstitial.showRequest()
            }
            adUnitName == PostBidConstants.PB_REWARDED_AD_UNIT_NAME -> {
                pbRewarded.showRequest()
            }
            else -> {
                false
            }
        }
    }

    /**
     * An inner class, so each handler reads the outer isInitialized, while decisionMaker resolves
     * to the companion field.
     */
    inner class PostBidAdsCallback : CallbackInterface {
        override fun onSdkInitialized(network: String) {
            // not in use
        }

        override fun onAdLoaded(
            adUnitId: String,
            cpm: Double,
            networkKey: String,
            networkPlacement: String,
            creativeId: String?,
            networkName: String?
        ) {
            if (!isInitialized) return

            // Events for ids the decision maker does not know are dropped without notice.
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            decisionMaker.onAdLoaded(3, adUnit.name, cpm)
        }

        override fun onAdLoadFailed(adUnitId: String, networkKey: String,
                                    errorMessage: String) {
            if (!isInitialized) return

            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            decisionMaker.onAdLoadFailed(3, adUnit.name, errorMessage)
        }

        override fun onAdDisplayed(
            adUnitId: String,
            cpm: Double,
            network: String,
            networkPlacement: String,
            requestId: Int,
            unitCpm: Double
        ) {
            if (!isInitialized) return

            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            // The display event carries unitCpm, while the revenue event carries cpm, both as a
            // number and as a non-scientific string.
            decisionMaker.onAdDisplayed(3, adUnit.name, unitCpm)
            decisionMaker.onRevenuePaid(
                3,
                adUnit.name,
                cpm,
                true,
                MediationUtil.toNonScientificString(cpm),
                "",
                "",
                network
            )
        }

        override fun onAdDisplayFailed(
            adUnitId: String,
            networkPlacement: String,
            requestId: Int,
            errorMessage: String
        ) {
            if (!isInitialized) return

            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            decisionMaker.onAdDisplayFailed(
                3,
                adUnit.name,
                errorMessage
            )
            // The game placement is reset both here and in onAdHidden, the two ways a show attempt
            // can end.
            adUnit.resetGamePlacement()
        }

        override fun onAdClicked(adUnitId: String, networkPlacement: String, requestId: Int) {
            if (!isInitialized) return

            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            decisionMaker.onAdClicked(3, adUnit.name)
        }

        override fun onAdHidden(adUnitId: String, networkPlacement: String, requestId: Int) {
            if (!isInitialized) return

            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            decisionMaker.onAdHidden(3, adUnit.name)
            adUnit.resetGamePlacement()
        }

        override fun onUserRewarded(adUnitId: String, networkPlacement: String, requestId: Int) {
            if (!isInitialized) return

            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            decisionMaker.onUserRewarded(adUnit.name)
        }
    }

    companion object {
        /**
         * This is shared by every instance, so the most recent initialize call to pass the feature
         * check determines which decision maker the callbacks use.
         */
        private lateinit var decisionMaker: MultiMediationDecisionMaker

        private var postBidTracking: PostBidTrackingHandler? = null

        fun sendPostBidTracking(
            trackC: String,
            adFormat: Int,
            trackingData: Map<String, String>
        ) {
            // This does nothing until initialize has created the handler.
            if (postBidTracking != null) {
                postBidTracking!!.sendPostBidTracking(trackC, adFormat, trackingData)
            }
        }
    }
}
