/*
 * Wraps one post-bid ad network, picked by a short key, behind PbNetworkInterface, and keeps up to
 * two network objects so a new interstitial or rewarded load can run while an earlier ad is still
 * loaded. Loads go to the primary object unless it already holds a loaded ad, in which case they
 * go to a second object created on demand; shows try the primary first. On a lost auction,
 * getInstanceToDestroy picks one object, it gets the loss notice, and destroyRequest finds it
 * again by request id, sends tracking and destroys it. Placement ids come from constant maps keyed
 * by game id and platform, and results flow back through the PbNetworkCallbacks built in create.
 */
package `in`.mellavo.admon.adSources.postbid.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.adFormats.PbAdModel
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.networks.AdmobNet
import `in`.mellavo.admon.networks.BidmachineNet
import `in`.mellavo.admon.networks.InmobiNet
import `in`.mellavo.admon.networks.NetworkInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class PbNetworkModel private constructor(
    private val pbNetworkCallbacks: PbNetworkCallbacks,
    private val networkKey: String
) : PbNetworkInterface {

  companion object {
    /**
     * Shared by every model, and each call to create replaces it, so it holds the callbacks of the
     * most recently created model; reading it before any create throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callbacks: PbNetworkCallbacks

    fun create(callbackInterface: PbAdModel.NetworkCallbacks, networkKey: String): PbNetworkModel {
      callbacks = PbNetworkCallbacks(callbackInterface)
      val pbNetworkModel = PbNetworkModel(callbacks, networkKey)
      // The model needs the callbacks in its constructor and the callbacks need the model, so the
      // link back is made only after both exist.
      callbacks.setNetworkInstance(pbNetworkModel, networkKey)
      return pbNetworkModel
    }
  }

  /**
   * Built from networkKey when the model is constructed; an unknown key leaves it null, and then
   * every load, show, loss and terminate call returns false or does nothing.
   */
  private var primaryNetworkInstance: NetworkInterface? = getNetworkObjectForKey()
  /**
   * Stays null until a load arrives while the primary object already holds a loaded ad of that
   * type; after that it is reused.
   */
  private var secondNetworkInstance: NetworkInterface? = null

  /**
   * These flags are set to true when a network accepts a load request, and isRequestActive reads
   * them.
   */
  var isItReqActive = false
  var isRvReqActive = false
  var sdkInitCallbackSent = false

  /**
   * Returns the object whose loaded ad should lose. With both loaded, the strict comparison means
   * a tie goes to the primary: revenues 0.002 and 0.002 return the primary, while 0.003 against
   * 0.002 returns the second. With nothing loaded, it returns null.
   */
  private fun getInstanceToDestroy(priority: Int): NetworkInterface? {
    if (this.primaryNetworkInstance == null) return null
    Logger.d("PostBid:", "$priority: $networkKey: Getting instance to destroy.")

    val primaryInstance = primaryNetworkInstance!!
    val secondInstance = secondNetworkInstance

    if (secondInstance == null) return if (primaryInstance.isAdLoaded(priority)) {
      // if second instance is null, it means we have not used second instance
      // we had sent req only on primary,
      // so if req has returned, destroy primary.
      primaryNetworkInstance
    } else null // none of the instances are active.

    val primaryActive = primaryInstance.isAdLoaded(priority)
    val secondActive = secondInstance.isAdLoaded(priority)

    if (primaryActive && secondActive) {
      // both are active, destroy the one with lower revenue
      val primaryRevenue = primaryInstance.getRevenue(priority)
      val secondaryRevenue = secondInstance.getRevenue(priority)
      return if (primaryRevenue > secondaryRevenue) {
        // destroy second instance
        secondNetworkInstance
      } else primaryNetworkInstance // destroy primary instance

    } else if (primaryActive) { //only primary instance active, pick that
      return primaryNetworkInstance
    } else if (secondActive) { // only secondary instance active, pick that
      return secondNetworkInstance
    }

    return null // none of the instances are active
  }

  /**
   * Creates a fresh object on each call, so the second instance is separate from the primary; a
   * constructor exception is logged and turned into null.
   */
  private fun getNetworkObjectForKey(): NetworkInterface? {
    try {
      val networkObj: NetworkInterface?
      when (networkKey) {
        "am" -> networkObj = AdmobNet()
        "im" -> networkObj = InmobiNet()
        "bd" -> networkObj = BidmachineNet()
        else -> networkObj = null
      }
      return networkObj

    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
    }
    return null
  }

  /**
   * Null when there is no map for this game and platform or the map has no entry for adType.
   */
  private fun getNetworkPlacementIdForAdType(adType: Int): String? {
    val placementIdMap = getPlacementIdMapForNetwork()
    return placementIdMap?.get(adType)
  }

  /**
   * Finds the object by request id and checks the primary first, so if both objects share an id
   * the primary is destroyed. Returns false when no id matches or any step throws. Tracking
   * entries are written into the caller's map itself.
   */
  fun destroyRequest(
      adType: Int,
      sendTracking: Boolean,
      trackingData: MutableMap<String, String>,
      requestId: Int
  ): Boolean {
    try {
      primaryNetworkInstance ?: return false
      val instanceToDestroy: NetworkInterface?
      instanceToDestroy = when (requestId) {
        primaryNetworkInstance!!.getRequestId() -> primaryNetworkInstance
        // With no second object this evaluates to null, which never equals the Int requestId, so
        // the branch cannot match.
        secondNetworkInstance?.getRequestId() -> secondNetworkInstance
        else -> null
      }

      if (instanceToDestroy == null) return false // instance is null

      if (sendTracking) {
        // Per-impression revenue is scaled to a per-thousand value, so a revenue of 0.0025 is
        // reported as 2.5, written in plain rather than exponent notation.
        val usedCpm = instanceToDestroy.getRevenue(adType) * 1000L
        trackingData.put("network", networkKey)
        trackingData.put("current_used_cpm", MediationUtil.toNonScientificString(usedCpm))
        trackingData.put("requestId", instanceToDestroy.getRequestId().toString())
        PostBidAds.sendPostBidTracking("destroy", adType, trackingData)
      }
      instanceToDestroy.destroy(adType)
      return true

    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
      return false
    }
  }

  //get the placementId map from constants
  fun getPlacementIdMapForNetwork(): Map<Int, String>? {
    // Together with the next two lines this builds the lookup key as game id, underscore, then 0
    // on Android and 1 otherwise; for example, game id 42 on Android gives "42_0".
    val customVal: Int = AdmonMediation.instance.admonConfig.gameId()
    val isAndroid = if (MediationUtil.isAndroid()) 0 else 1
    val serverPlacementKey = "${customVal}_$isAndroid"
    val serverPlacementIdMap: Map<Int, String>?
    when (networkKey) {
      "am" -> serverPlacementIdMap = PostBidConstants.PB_ADMOB_PLACEMENT_ID[serverPlacementKey]
      "im" -> serverPlacementIdMap = PostBidConstants.PB_INMOBI_PLACEMENT_ID[serverPlacementKey]
      "bd" -> serverPlacementIdMap = PostBidConstants.PB_BIDMACHINE_PLACEMENT_ID[serverPlacementKey]
      else -> serverPlacementIdMap = null
    }

    return serverPlacementIdMap
  }

  fun initialize() {
    // Only the primary object is initialized here; a second object created later through
    // getNetworkObjectForKey is not passed to initialize by this method.
    primaryNetworkInstance?.initialize(pbNetworkCallbacks)
  }

  /* Request handling through callback interface implementation*/
  // ad type 1 is interstitial, 3 is rewarded
  override fun isRequestActive(adType: Int): Boolean = when (adType) {
    1 -> isItReqActive
    3 -> isRvReqActive
    else -> false
  }

  /**
   * Returns whether the network accepted the load. It returns false when there is no primary
   * object or placement id, and also when anything throws.
   */
  override fun sendInterLoadRequest(maxRevenue: Double, requestId: Int): Boolean {
    try {
      if (primaryNetworkInstance == null) {
        Logger.d("PostBid:", "1: $networkKey: load: primary ad object is null, returning..")
        return false // primary instance is null
      }

      val networkPlacementId = getNetworkPlacementIdForAdType(1)

      if (networkPlacementId.isNullOrBlank()) {
        Logger.d("PostBid:", "1: $networkKey: load: invalid network placement id, returning..")
        return false // invalid placement id.
      }

      // If getNetworkObjectForKey returns null here, the !! below throws and the catch turns that
      // into false, leaving isItReqActive unchanged.
      val loadInterstitialAd = if (primaryNetworkInstance!!.isAdLoaded(1)) {
        if (secondNetworkInstance == null) {
          Logger.d("PostBid:", "1: $networkKey: Creating second instance.")
          secondNetworkInstance = getNetworkObjectForKey()
        }
        // if the primary instance is already loaded,
        // send load req on secondInstance.
        Logger.d("PostBid:", "1: $networkKey: Sending load request to second instance.")
        secondNetworkInstance!!.loadInterstitialAd(
            networkPlacementId, maxRevenue, requestId, pbNetworkCallbacks
        )

      } else {
        // else send load req on primary instance.
        Logger.d("PostBid:", "1: $networkKey: sending load request on primary instance")
        primaryNetworkInstance!!.loadInterstitialAd(
            networkPlacementId, maxRevenue, requestId, pbNetworkCallbacks
        )
      }
      // The active flag is set only when the network accepts the load; a refused load leaves any
      // earlier value as it was.
      if (loadInterstitialAd) {
        isItReqActive = true
      }
      return loadInterstitialAd

    } catch (e: Exception) {
      Logger.e("PostBid:", "1: $networkKey: Exception in sending load request", e)
      return false
    }
  }

  override fun sendInterShowRequest(): Boolean {
    try {
      if (primaryNetworkInstance == null) {
        Logger.d("PostBid:", "1: $networkKey: show: primary ad object is null, returning..")
        return false // primary instance is null
      }

      val networkPlacementId = getNetworkPlacementIdForAdType(1)

      if (networkPlacementId.isNullOrBlank()) {
        Logger.d("PostBid:", "1: $networkKey: show: invalid network placement id, returning..")
        return false // invalid placement id.
      }

      // If neither object holds a loaded interstitial, nothing is shown, no view tracking is sent
      // and the method returns false.
      var hasSentShowReq = false
      if (primaryNetworkInstance!!.isAdLoaded(1)) {
        // if the primary instance is loaded
        // send show req to primary instance.
        Logger.d("PostBid:", "1: $networkKey: show: sending request to primary instance.")
        hasSentShowReq = primaryNetworkInstance!!
            .showInterstitialAd(networkPlacementId)
        // View tracking is sent even if showInterstitialAd returned false, and it carries the id
        // of the object that was asked to show.
        pbNetworkCallbacks.sendViewRequestTracking(
            primaryNetworkInstance!!.getRequestId(), 1, networkPlacementId
        )

      } else if (secondNetworkInstance != null &&
          secondNetworkInstance!!.isAdLoaded(1)) {
        // if second instance is loaded,
        // send show req to second instance
        Logger.d("PostBid:", "1: $networkKey: show: sending request to second instance.")
        hasSentShowReq = secondNetworkInstance!!
            .showInterstitialAd(networkPlacementId)
        pbNetworkCallbacks.sendViewRequestTracking(
            secondNetworkInstance!!.getRequestId(), 1, networkPlacementId
        )
      }

      return hasSentShowReq

    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
      return false
    }
  }

  /**
   * Returns false without notifying anyone when getInstanceToDestroy finds no loaded ad for
   * adType.
   */
  override fun sendLossNotifAndDestroy(
      adType: Int,
      winnerNetwork: String,
      winnerCpm: Double,
      trackingData: MutableMap<String, String>
  ): Boolean {
    if (primaryNetworkInstance == null) return false // primary instance is null

    Logger.d("PostBid:", "$adType: $networkKey: sending loss notification to network.")

    // get the instance to destroy.
    val instanceToDestroy = getInstanceToDestroy(adType) ?: return false
    val winnerNetworkName = MediationUtil.getNetworkNameForKey(winnerNetwork)

    // if the winner is this same network,
    // send winnerNetworkName as "applovin",
    // otherwise send the actual winnerNetworkName
    val netName = if (winnerNetwork == networkKey) "applovin" else winnerNetworkName
    instanceToDestroy.sendLossNotif(adType, netName, winnerCpm)

    Logger.d("PostBid:", "$adType: $networkKey: destroying request.")

    // Passing the chosen object's own request id lets destroyRequest resolve back to that object,
    // and the second argument makes it send destroy tracking with the caller's map.
    return destroyRequest(adType, true, trackingData, instanceToDestroy.getRequestId())
  }

  /* Rewarded ad implementation */

  override fun sendRewardedLoadRequest(maxRevenue: Double, requestId: Int): Boolean {
    try {
      if (primaryNetworkInstance == null) {
        Logger.d("PostBid:", "3: $networkKey: show: primary ad object is null, returning..")
        return false // primary instance is null
      }

      val networkPlacementId = getNetworkPlacementIdForAdType(3)

      if (networkPlacementId.isNullOrBlank()) {
        Logger.d("PostBid:", "3: $networkKey: show: invalid network placement id, returning..")
        return false // invalid placement id.
      }

      // A null second object makes the !! below throw, which the catch turns into false.
      val loadRewardedAd = if (primaryNetworkInstance!!.isAdLoaded(3)) {
        if (secondNetworkInstance == null) {
          Logger.d("PostBid:", "3: $networkKey: Creating second instance.")
          secondNetworkInstance = getNetworkObjectForKey()
        }
        // if the primary instance is already loaded,
        // send load req on secondInstance.
        Logger.d("PostBid:", "3: $networkKey: Sending load request to second instance.")
        secondNetworkInstance!!.loadRewardedAd(
            networkPlacementId, maxRevenue, requestId, pbNetworkCallbacks
        )

      } else {
        // else send load req on primary instance.
        Logger.d("PostBid:", "3: $networkKey: sending load request on primary instance")
        primaryNetworkInstance!!.loadRewardedAd(
            networkPlacementId, maxRevenue, requestId, pbNetworkCallbacks
        )
      }
      if (loadRewardedAd) {
        isRvReqActive = true
      }
      return loadRewardedAd

    } catch (e: Exception) {
      Logger.e("PostBid:", "3: $networkKey: Exception in sending load request", e)
      return false
    }
  }

  /**
   * Works like sendInterShowRequest with ad type 3: it tries the primary first, then the second
   * object, and returns false when neither holds a loaded ad.
   */
  override fun sendRewardedShowRequest(): Boolean {
    try {
      if (primaryNetworkInstance == null) {
        Logger.d("PostBid:", "3: $networkKey: show: primary ad object is null, returning..")
        return false // primary instance is null
      }

      val networkPlacementId = getNetworkPlacementIdForAdType(3)

      if (networkPlacementId.isNullOrBlank()) {
        Logger.d("PostBid:", "3: $networkKey: show: invalid network placement id, returning..")
        return false // invalid placement id.
      }

      var hasSentShowReq = false
      if (primaryNetworkInstance!!.isAdLoaded(3)) {
        // if the primary instance is loaded
        // send show req to primary instance.
        Logger.d("PostBid:", "3: $networkKey: show: sending request to primary instance.")
        hasSentShowReq = primaryNetworkInstance!!.showRewardedAd(networkPlacementId)
        // View tracking is sent even if showRewardedAd returned false.
        pbNetworkCallbacks.sendViewRequestTracking(
            primaryNetworkInstance!!.getRequestId(), 3, networkPlacementId
        )

      } else if (secondNetworkInstance != null &&
          secondNetworkInstance!!.isAdLoaded(3)) {
        // if second instance is loaded,
        // send show req to second instance
        Logger.d("PostBid:", "3: $networkKey: show: sending request to second instance.")
        hasSentShowReq = secondNetworkInstance!!.showRewardedAd(networkPlacementId)
        pbNetworkCallbacks.sendViewRequestTracking(
            secondNetworkInstance!!.getRequestId(), 3, networkPlacementId
        )
      }

      return hasSentShowReq

    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
      return false
    }
  }

  /**
   * Ends a live request by reporting a load failure with reason "request_timeout" for
   * forRequestId. It does not destroy either network object or clear the active flags, and it does
   * nothing if the ad type has no placement id.
   */
  override fun terminateRequest(adType: Int, forRequestId: Int) {
    primaryNetworkInstance ?: return // primary instance is null
    Logger.d("PostBid:", "$adType: $networkKey: Terminating live request.")

    val networkPlacementId = getNetworkPlacementIdForAdType(adType)
    if (networkPlacementId.isNullOrBlank()) return

    // This reports through this model's own pbNetworkCallbacks.
    pbNetworkCallbacks.onAdLoadFailed(
        networkPlacementId, networkKey, "request_timeout", forRequestId
    )
  }
}
