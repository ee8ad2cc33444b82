/*
 * Starts the Odeeo SDK at most once successfully per process and passes consent, pause and resume
 * through to it. Consent must be recorded with grantConsent or revokeConsent before initialize is
 * called. The background step starts the SDK only when consentChecked is true and the key is
 * valid; otherwise initialize ends without starting it or reporting an error. isInitialized is set
 * only in the success callback, which also passes the uid token and sync id to the SDK and then
 * notifies OdeeoAds. Until that callback runs, each initialize call registers a new listener and
 * tries again.
 */
package `in`.mellavo.admon.multiMediation.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.common.SdkInitializationListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AndroidCachingOdeeoMediation {

    fun getIsOdeeoInitialized() : Boolean {
        return isInitialized
    }

    private var consentChecked = false
    /**
     * This stays false after a failed or skipped start, so a later initialize call can retry.
     */
    private var isInitialized = false
    private var uiVariant = 0

    fun grantConsent() {
        consentChecked = true
        // Both consent methods mark consent as checked whatever the choice is; only the
        // do-not-sell flag differs.
        OdeeoSDK.setDoNotSell(false)
    }

    fun revokeConsent() {
        consentChecked = true
        OdeeoSDK.setDoNotSell(true)
    }

    fun initialize(key : String, selectedUiVariant : Int) {
        Logger.d( "Audio: Caching"," AndroidCachingOdeeoMediation: initialize")
        if (isInitialized){
            Logger.d("Audio: Caching", " AndroidCachingOdeeoMediation: initialize: already initialized returning")
            return
        }
        uiVariant = selectedUiVariant
        // The listener is registered before the SDK is started so that callbacks from this attempt
        // reach it.
        OdeeoSDK.setOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationSucceed() {
                isInitialized = true
                Logger.d("Audio: Caching", "AndroidCachingOdeeoMediation: initialize: Odeeo Ads is initialized")
                //set uid
                val uid = AdmonMediation.instance.featureController.uidIntegration.getUidToken("od")
                Logger.d("Audio: Caching", "AndroidCachingOdeeoMediation: initialize: uidToken = $uid")
                // The attribute is added only when MediationUtil accepts the token; otherwise
                // nothing is sent.
                if (MediationUtil.isValidString(uid)){
                    OdeeoSDK.addCustomAttribute("uidapi.com", uid)
                }
                //set publisher user id from sync id
                val uid2 = AdmonMediation.instance.admonConfig.syncId()
                Logger.d("Audio: Caching", "AndroidCachingOdeeoMediation: initialize: syncId = $uid2")
                if (MediationUtil.isValidString(uid2)){
                    OdeeoSDK.setPublisherUserID(uid2)
                }
                // OdeeoAds is notified last, after both identifiers have been passed to the SDK.
                OdeeoAds.onSdkInitialized()
            }

            override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
                Logger.d( "Audio: Caching","AndroidCachingOdeeoMediation: Audio Ads initialization failed errorMessage = $errorMessage")
            }
        })
        Logger.d("Audio: Caching", "AndroidCachingOdeeoMediation: initialize: calling to initialize consentChecked = $consentChecked key = $key")
        // The check runs on the IO dispatcher, but the SDK call itself is posted back to the UI
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            if (consentChecked && MediationUtil.isValidString(key)){
                try {
                    Logger.d("Audio: Caching", "AndroidCachingOdeeoMediation: initialize: inside initialization")
                    // If no activity is set, the !! throws here. The exception is caught and
                    // logged below, and isInitialized stays false.
                    val activity = AdmonMediationSettings.instance.activity!!
                    activity.runOnUiThread {
                        // The activity is read again inside the UI task instead of reusing the one
                        // captured above.
                        OdeeoSDK.initialize(AdmonMediationSettings.instance.activity!!, key)
                    }
                    Logger.d("Audio: Caching", "AndroidCachingOdeeoMediation: after initialization")
                }catch (e : Exception){
                    Logger.d("Audio: Caching", "AndroidCachingOdeeoMediation: initialize: error during initialization e= $e")
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
        }
    }

    fun pauseAd() {
        OdeeoSDK.onPause()
    }

    fun resumeAd() {
        OdeeoSDK.onResume()
    }
}
