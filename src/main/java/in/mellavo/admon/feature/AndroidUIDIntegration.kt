package `in`.mellavo.admon.feature

import com.applovin.sdk.AppLovinSdk
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.mobilefuse.sdk.MobileFuseTargetingData
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBExternalUserId
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.util.Logger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import org.json.JSONObject
import org.prebid.mobile.UID2Helper
import com.uid2.UID2Manager
import com.uid2.data.IdentityRequest
import com.uid2.data.UID2Identity

/**
 * Keeps the token and the inputs used to obtain it in one process-wide object, so every ad network
 * setter below reads the same uidToken.
 */
object AndroidUIDIntegration {
    /** The current UID 2.0 Advertising Token. Null if no user identity established yet. */
    private var uidToken: String? = null

    /** The current user's e-mail id. Empty if not available. */
    private var userEmail: String = ""

    /** Current UID 2.0 Config */
    private var uidConfig: Map<String, String>? = null



    fun initialize() {
        // Get the user's e-mail from the Admon config
        userEmail = AdmonMediation.instance.admonConfig.userEmail()

        // Get Current UID 2.0 API Details from Feature Constants, which vary based on Staging or Production
        uidConfig =
            if (AdmonMediation.instance.admonConfig.testMode()) {
                // testMode selects the staging config; otherwise the production config is used.
                // Both must provide "url", "subscriptionId" and "publicKey".
                FeatureConstants.AD_UID_STAGING_CONFIG
            } else {
                FeatureConstants.AD_UID_PROD_CONFIG
            }

        // Initialize the UID 2.0 client.
        UID2Manager.init(AdmonMediationSettings.instance.activity!!, uidConfig?.get("url") ?: "")
        // Readiness is reported through the feature controller, not by this object.
        UID2Manager.instance.onInitialized = {

            // SDK Initialized
            AdmonMediation.instance
                .featureController
                .uidIntegration
                .onInitialized()
        }
    }

    fun updateAdvertisingToken() {
        // Check if there is already an Advertising Token
        val currentAdvertisingToken: String? =
            UID2Manager.instance.getAdvertisingToken()
        // An existing non-empty token is reused as is, so the e-mail is neither normalised nor
        // hashed on this path.
        if (currentAdvertisingToken?.isNotEmpty() == true) {
            setAdvertisingToken(currentAdvertisingToken)

            AdmonMediation.instance
                .featureController
                .uidIntegration
                .onProcessComplete()
            return
        }

        // IDENTITY NOT ESTABLISHED

        // If no user email is provided, then no identity needs to be established
        userEmail = AdmonMediation.instance.admonConfig.userEmail()
        processUserEmail()
        if (userEmail.isEmpty()) {

            AdmonMediation.instance
                .featureController
                .uidIntegration
                .onProcessComplete()
            return
        }

        // Check current status of e-mail at UID 2.0 Service
        checkIdentityStatus()
    }

    /** Checks the identity status and, unless opted out, generates a new identity for the e-mail */
    private fun checkIdentityStatus() {
        try {
            val identityStatus: String =
                UID2Manager.instance.getCurrentIdentityStatus().toString()

            // Stop if the user has opted out
            if (identityStatus == "OPT_OUT") {
                AdmonMediation.instance
                    .featureController
                    .uidIntegration
                    .onProcessComplete()
                return
            }

            // If not opted out, generate a new identity
            val request: IdentityRequest = IdentityRequest.EmailHash(userEmail)
            // Both config keys must be present. A missing key throws here, which the catch below
            // only logs.
            UID2Manager.instance.generateIdentity(
                request,
                uidConfig!!["subscriptionId"]!!,
                uidConfig!!["publicKey"]!!
            ) { result ->

                // If generation of new identity is successful
                if (result is UID2Manager.GenerateIdentityResult.Success) {
                    AdmonMediation.instance
                        .featureController
                        .uidIntegration
                        .onGenerateIdentitySuccess(identityStatus)

                    // Get the advertising token again with latest data
                    val advertisingToken: String? =
                        UID2Manager.instance.getAdvertisingToken()

                    // If available set the new token as current token
                    if (advertisingToken != null) {
                        setAdvertisingToken(advertisingToken)
                    } else {
                        AdmonMediation.instance
                            .featureController
                            .uidIntegration
                            .onAdvertisingTokenFailure()
                    }
                } else if (result is UID2Manager.GenerateIdentityResult.Error) {
                    AdmonMediation.instance
                        .featureController
                        .uidIntegration
                        .onGenerateIdentityFailure(result.ex.toString())
                }

                // Runs after both the success and the failure branch, so completion is reported
                // once per callback.
                AdmonMediation.instance
                    .featureController
                    .uidIntegration
                    .onProcessComplete()
            }
        } catch (ex: Exception) {
            Logger.e("Feature:","UIDIntegration: Exception in generating identity", ex)
        }
    }

    /** Replaces the user e-mail with its Base64-encoded SHA-256 hash, or empty on failure */
    private fun getSha256HashedEncodedEmail() {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashedInput = digest.digest(userEmail.toByteArray(StandardCharsets.UTF_8))

            // SHA-256 gives 32 bytes, which Base64 with padding turns into a 44-character string
            // ending in "=".
            userEmail = Base64.getEncoder().encodeToString(hashedInput)
        } catch (e: Exception) {
            Logger.e("Feature:","UIDIntegration: Could not assign UID token", e)
            userEmail = ""
        }
    }

    /** Trims and lowercases the e-mail, and simplifies Gmail addresses */
    private fun normalizeUserEmail() {
        // Trim and lowercase
        userEmail = userEmail.trim().lowercase(Locale.ROOT)

        // In Gmail addresses, remove dots and anything from '+' on before '@'
        if (userEmail.endsWith("@gmail.com")) {
            var localPart = userEmail.substring(0, userEmail.length - 10)
            localPart = localPart.replace(".", "")

            val plusIndex = localPart.indexOf("+")

            if (plusIndex != -1) {
                localPart = localPart.substring(0, plusIndex)
            }

            userEmail = localPart + "@gmail.com"
        }
    }

    /** Normalises the e-mail and encodes it */
    private fun processUserEmail() {
        // Normalising must come before hashing, because different spellings of one address would
        // otherwise hash differently.
        normalizeUserEmail()
        Logger.d("Feature:","UIDIntegration: Normalized user email is $userEmail")

        getSha256HashedEncodedEmail()
        Logger.d("Feature:","UIDIntegration: Final encoded email is $userEmail")
    }

    /** Stores the advertising token, re-applies the current identity and reports success */
    private fun setAdvertisingToken(advertisingToken: String) {
        // The token is stored before the try block, so it stays set even if the calls that follow
        // throw.
        uidToken = advertisingToken
        try {
            val identity: UID2Identity? =
                UID2Manager.instance.getCurrentIdentity()
            if (identity != null) {
                UID2Manager.instance.setIdentity(identity)
            }

            AdmonMediation.instance
                .featureController
                .uidIntegration
                .onAdvertisingTokenSuccess()
        } catch (ex: Exception) {
            Logger.e("Feature:","UIDIntegration: Could not assign UID token", ex)
        }
    }

    /**
     * Returns null until an advertising token has been stored.
     */
    fun getToken(): String? {
        return uidToken
    }

    fun setTokenAppLovin() {
        val settings =
            AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).getSettings()
        // uidToken may be null here; it is passed through unchanged.
        settings.setExtraParameter("uid2_token", uidToken)
    }

    fun setTokenMobileFuse() {
        MobileFuseTargetingData.setExtendedUserId("uidapi.com", uidToken)
    }

    fun setTokenPrebid() {
        // Prebid is updated only when a token exists. PubMatic gets "" instead, and the other
        // networks get null.
        if (uidToken != null) {
            UID2Helper.setUID2Token(uidToken!!)
        }
    }

    fun setUIDTokenFyber() {
        InneractiveAdManager.setExtraData("UID2", uidToken)
    }

    fun setUIDTokenPubMatic() {
        OpenWrapSDK.addExternalUserId(POBExternalUserId("uidapi.com", uidToken ?: ""))
    }

    fun setTokenInMobi() {
        val uid = JSONObject()
        // With org.json, putting a null value removes the key, so a missing token sends an empty
        // object.
        uid.put("uidapi.com", uidToken)
        InMobiSdk.setPublisherProvidedUnifiedId(uid)
    }
}
