package com.draratix.android.sdk.core

import android.content.Context
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement

/** The SDK's public interface; [DraraTix] is its entry point. */
interface DraraTixIf {

    /** Told once when an [initialize] call ends. */
    interface DraraTixInitializationListener {
        fun onInitialized(result: InitResult)
    }

    /** Told when an ad starts or stops playing audio. */
    interface DraraTixAudioAdListener {
        fun onAdAudioStart()
        fun onAdAudioEnd()
    }

    /** Starts the SDK for [distributorId]; rejected on Android older than API 28 or without a WebView. */
    fun initialize(context: Context, distributorId: String, listener: DraraTixInitializationListener)

    suspend fun initialize(context: Context, distributorId: String): InitResult

    fun enableTestMode()

    fun getInitializationState(): DraraTixState

    /** The placement named [placementName]; an invalid one when there is none. */
    fun getPlacement(placementName: String): Placement

    fun getPlacements(): Set<Placement>

    /** A token for header bidding, or null before initialization completes. */
    fun sessionToken(): String?

    fun setAgeRestrictedUser(ageRestrictedUser: Boolean)

    fun setAudioAdListener(listener: DraraTixAudioAdListener?)

    fun setConsentStatus(consentStatus: ConsentStatus)

    fun setMediationProvider(mediator: String?, mediatorSdkVersion: String?, adapterVersion: String?)

    fun setUnityVersion(unityVersion: String?)

    fun setUserExtras(key: String, value: String?)
}
