/*
 * Registers the Amazon ad SDK for the MAX mediation network and fetches Amazon bids for banner,
 * interstitial and rewarded ads before each MAX load. Each bid method builds a DTBAdRequest tagged
 * for MAX with one slot size and sends it. Whichever callback fires attaches the bid response or
 * error to the MAX ad as a local extra parameter and then calls its loadAd. If sending the request
 * throws, the ad is loaded with no Amazon data, so every path ends in a load request.
 * initializeAmazon needs the settings activity and sets the MRAID and test options. Interstitial
 * and rewarded ad units carry an apsBidsSet flag, so only their first load asks for a bid.
 */
package `in`.mellavo.admon.mediation.max.network

import android.app.Activity

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

object AndroidMaxAmazon {
    /**
     * Needs AdmonMediationSettings to hold an activity already: a null one makes the !! throw
     * NullPointerException before any Amazon setting is made. Testing and SDK logging are switched
     * on only in test mode and are never switched off here.
     */
    fun initializeAmazon(appId: String) {
        val activity: Activity? = AdmonMediationSettings.instance.activity
        AdRegistration.getInstance(appId, activity!!)
        AdRegistration.setMRAIDSupportedVersions(
            arrayOf(
                "1.0", "2.0", "3.0"
            )
        )
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        if (AdmonMediation.instance.admonConfig.testMode()) {
            AdRegistration.enableTesting(true)
            AdRegistration.enableLogging(true)
        }
    }

    /**
     * Asks for a fresh bid on every call, since no flag is kept for banners. Size and slot follow
     * the device type: a phone asks for 320x50 with the phone slot, and a tablet asks for 728x90
     * with the tablet slot. The MAX banner load is started from onFailure, onSuccess or the catch.
     */
    fun getAmazonBannerBids(maxAdView: MaxAdView) {
        Logger.d("Mediation: Max:", "MaxBanners: Amazon: Requesting banner bids")
        var slotId: String? = GameSpecificUtil.maxApsBannerPhoneSlotId()
        var width: Int = 320
        var height: Int = 50
        if (AndroidDeviceUtil.isTablet()) {
            slotId = GameSpecificUtil.maxApsBannerTabletSlotId()
            width = 728
            height = 90
        }
        val amazonAdRequest: DTBAdRequest = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
        amazonAdRequest.setSizes(DTBAdSize(width, height, slotId))
        // If loadAd throws here, no callback runs, so the catch loads the banner without a bid.
        try {
            amazonAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    Logger.w(
                        "Mediation: Max:", "MaxBanners: Amazon: Banner bids failed."
                                + " error - " + adError.message
                    )
                    // The error and the response go under different keys, so the load receives
                    // whichever outcome actually occurred.
                    maxAdView.setLocalExtraParameter("amazon_ad_error", adError)
                    maxAdView.loadAd()
                }

                override fun onSuccess(adResponse: DTBAdResponse) {
                    Logger.d("Mediation: Max:", "MaxBanners: Amazon: Banner bids success")
                    maxAdView.setLocalExtraParameter("amazon_ad_response", adResponse)
                    maxAdView.loadAd()
                }
            })
        }
        catch (e: Exception) {
            Logger.e("Mediation: Max:", "MaxBanners: Error in getting amazon banner bids", e)
            maxAdView.loadAd()
        }
    }

    /**
     * A bid is requested only while adUnit.apsBidsSet is false. Once it is set, later calls skip
     * Amazon and load straight away, and nothing in this object clears the flag. The request asks
     * for a 320x480 video slot using the interstitial slot ID.
     */
    fun getAmazonInterstitialBids(maxVideoInterstitialAd: MaxInterstitialAd, adUnit: AdUnitIt) {
        if (!adUnit.apsBidsSet) {
            Logger.d("Mediation: Max:", "MaxInterstitial: Amazon: Requesting interstitial bids")
            val amazonAdRequest: DTBAdRequest = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
            amazonAdRequest.setSizes(
                DTBAdSize.DTBVideo(
                    320, 480, GameSpecificUtil.maxApsVideoInterstitialSlotId()
                )
            )
            try {
                amazonAdRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        Logger.w(
                            "Mediation: Max:", "MaxInterstitial: Amazon: Interstitial bids failed."
                                    + " error - " + adError.message
                        )
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxVideoInterstitialAd.loadAd()
                    }

                    override fun onSuccess(adResponse: DTBAdResponse) {
                        Logger.d("Mediation: Max:", "MaxInterstitial: Amazon: Interstitial bids success")
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_response", adResponse)
                        maxVideoInterstitialAd.loadAd()
                    }
                })
                // Set right after the request is sent, before a callback fires; if loadAd throws,
                // the ad loads without a bid, the flag stays false and the next call requests a
                // bid again.
                adUnit.apsBidsSet = true
            }
            catch (e: Exception) {
                // Unlike the banner catch, the exception itself is not passed to the logger, so
                // only the message is recorded.
                Logger.e("Mediation: Max:", "MaxInterstitial: Error in getting amazon interstitial bids")
                maxVideoInterstitialAd.loadAd()
            }
        }
        else {
            // Reached on every call after a request was sent, so these loads start no new Amazon
            // bid request.
            maxVideoInterstitialAd.loadAd()
        }
    }

    /**
     * Same flow as the interstitial method, but with the rewarded video slot ID and the AdUnitRv
     * flag; the 320x480 video size is the same.
     */
    fun getAmazonRewardedVideoBids(maxRewardedAd: MaxRewardedAd, adUnit: AdUnitRv) {
        if (!adUnit.apsBidsSet) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Amazon: Requesting rewarded videos bids")
            val amazonAdRequest: DTBAdRequest = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
            amazonAdRequest.setSizes(
                DTBAdSize.DTBVideo(
                    320, 480, GameSpecificUtil.maxApsRewardedVideoSlotId()
                )
            )
            try {
                amazonAdRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        Logger.w(
                            "Mediation: Max:",
                            "MaxRewardedVideos: Amazon: Rewarded Video bids failed."
                                    + " error - " + adError.message
                        )
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxRewardedAd.loadAd()
                    }

                    override fun onSuccess(adResponse: DTBAdResponse) {
                        Logger.d("Mediation: Max:", "MaxRewardedVideos: Amazon: Rewarded Video bids success")
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_response", adResponse)
                        maxRewardedAd.loadAd()
                    }
                })
                // Set only when sending did not throw, so a throw leaves the flag false and the
                // next call tries for a bid again.
                adUnit.apsBidsSet = true
            }
            catch (e: Exception) {
                Logger.e(
                    "Mediation: Max:",
                    "MaxRewardedVideos: Amazon: Error in getting amazon rewarded video bids"
                )
                maxRewardedAd.loadAd()
            }
        }
        else {
            maxRewardedAd.loadAd()
        }
    }
}
