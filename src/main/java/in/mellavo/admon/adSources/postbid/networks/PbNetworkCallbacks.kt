/*
 * Receives ad lifecycle events from an ad network, which identifies each ad by its own placement
 * id. Each id is looked up to find an impression type and a fixed ad unit key, and the event is
 * then passed on to PbAdModel.NetworkCallbacks. setNetworkInstance must be called before events
 * arrive, because it supplies the PbNetworkModel whose placement map drives the lookup and whose
 * request flags and destroyRequest are updated here. Events whose placement id resolves to no
 * supported type are dropped without being forwarded.
 */
package `in`.mellavo.admon.adSources.postbid.networks

import `in`.mellavo.admon.adSources.postbid.adFormats.PbAdModel
import `in`.mellavo.admon.networks.NetworkCallbackInterface
import `in`.mellavo.admon.util.Logger

class PbNetworkCallbacks(private val networkCallbacks: PbAdModel.NetworkCallbacks) : NetworkCallbackInterface {
    /**
     * Lateinit, so reading it before setNetworkInstance throws; the rewarded, displayed, hidden,
     * clicked and display-failed handlers log it first, so those events need setNetworkInstance to
     * have run.
     */
    private lateinit var networkKey: String
    private lateinit var pBNetworkModel: PbNetworkModel

    override fun onUserRewarded(networkPlacementId: String, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: onUserRewarded: $networkPlacementId")

        val typeAndAdUnit: Pair<Int, String> = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        networkCallbacks.onUserRewarded(typeAndAdUnit.second, networkPlacementId, requestId)

    }

    override fun onAdDisplayed(networkPlacementId: String, price: Double, network: String, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: onAdDisplayed: $networkPlacementId")

        val typeAndAdUnit: Pair<Int, String> = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        networkCallbacks.onAdDisplayed(typeAndAdUnit.second, price, network, networkPlacementId, requestId)
    }

    override fun onAdHidden(networkPlacementId: String, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: onAdHidden: $networkPlacementId")

        val typeAndAdUnit: Pair<Int, String> = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        // Ends the request for this impression type before the listener hears that the ad was
        // hidden; display failure does the same below.
        pBNetworkModel.destroyRequest(typeAndAdUnit.first, false, LinkedHashMap(), requestId)
        networkCallbacks.onAdHidden(typeAndAdUnit.second, networkPlacementId, requestId)
    }

    override fun onAdClicked(networkPlacementId: String, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: onAdClicked: $networkPlacementId")

        val typeAndAdUnit: Pair<Int, String> = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        networkCallbacks.onAdClicked(typeAndAdUnit.second, networkPlacementId, requestId)
    }

    override fun onAdDisplayFailed(networkPlacementId: String, requestId: Int, errorMessage: String) {
        Logger.d("PostBid:", "$networkKey: onAdDisplayFailed: $networkPlacementId")

        val typeAndAdUnit: Pair<Int, String> = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        pBNetworkModel.destroyRequest(typeAndAdUnit.first, false, LinkedHashMap(), requestId)
        networkCallbacks.onAdDisplayFailed(typeAndAdUnit.second, networkPlacementId, requestId, errorMessage)
    }

    override fun onAdLoaded(networkPlacementId: String, price: Double, networkKey: String, creativeId: String?, networkName: String?) {
        if (!::pBNetworkModel.isInitialized) {
            return
        }
        // The networkKey parameter shadows the field here, so the log shows the key passed with
        // this event rather than the stored one.
        Logger.d("PostBid:", "$networkKey: onAdLoaded: $networkPlacementId $networkKey:: $networkName")

        val typeAndAdUnit: Pair<Int, String> = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        // Type 1 clears isItReqActive and type 3 clears isRvReqActive; since the lookup only
        // returns those two types, one flag is always cleared.
        when (typeAndAdUnit.first) {
            1 -> pBNetworkModel.isItReqActive = false
            3 -> pBNetworkModel.isRvReqActive = false
        }
        networkCallbacks.onAdLoaded(typeAndAdUnit.second, price, networkKey, networkPlacementId, creativeId, networkName)
    }

    override fun onAdLoadFailed(networkPlacementId: String, networkKey: String, errorMessage: String, requestId: Int) {
        if (!::pBNetworkModel.isInitialized) {
            return
        }
        Logger.d("PostBid:", "$networkKey: onAdLoadFailed: $networkPlacementId")

        val typeAndAdUnit: Pair<Int, String> = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        when (typeAndAdUnit.first) {
            3 -> pBNetworkModel.isRvReqActive = false
            1 -> pBNetworkModel.isItReqActive = false
        }

        pBNetworkModel.destroyRequest(typeAndAdUnit.first, false, LinkedHashMap(), requestId)
        // Unlike the other forwarded events, the request id is not passed on to the listener.
        networkCallbacks.onAdLoadFailed(typeAndAdUnit.second, networkKey, errorMessage)
    }

    override fun onSdkInitialized(network: String) {
        // The sdkInitCallbackSent flag limits forwarding to once per model instance, and it is set
        // before forwarding, so repeated initialization events from the network are ignored.
        if (!::pBNetworkModel.isInitialized || pBNetworkModel.sdkInitCallbackSent) {
            return
        }

        pBNetworkModel.sdkInitCallbackSent = true
        networkCallbacks.onSdkInitialized(network)
    }

    /**
     * @param networkPlacementId Network placement id
     * @return impression type to ad unit key pair, or null when the placement id matches no supported impression type
     */
    private fun getAdUnitIdForNetworkPlacement(networkPlacementId: String?): Pair<Int, String>? {
        // A null map leaves impressionType at -1, so the method returns null.
        val placementList = pBNetworkModel.getPlacementIdMapForNetwork()

        var impressionType = -1
        // The scan never stops early, so if two types share the same placement id, the last
        // matching entry wins.
        placementList?.forEach { (type: Int, _adUnitId: String?) ->
            if (_adUnitId == networkPlacementId) {
                impressionType = type
            }
        }

        // Only types 1 and 3 have ad unit keys. For example, a map {1:"a", 3:"b"} looked up with
        // "b" gives Pair(3, "pb_rv_adUnit"), while a map entry with type 2 gives null.
        when (impressionType) {
            1 -> return Pair(1, "pb_it_adUnit")
            3 -> return Pair(3, "pb_rv_adUnit")
        }
        return null
    }

    /**
     * Both fields are only assigned here, so this call must come before any event that reads them.
     */
    fun setNetworkInstance(instance: PbNetworkModel, network: String) {
        this.pBNetworkModel = instance
        this.networkKey = network
    }

    /**
     * Forwards unchanged with no placement lookup, so it works even before setNetworkInstance.
     */
    fun sendViewRequestTracking(impressionCount: Int, requestId: Int, networkPlacementId: String) {
        networkCallbacks.sendViewRequestTracking(impressionCount, requestId, networkPlacementId)
    }
}
