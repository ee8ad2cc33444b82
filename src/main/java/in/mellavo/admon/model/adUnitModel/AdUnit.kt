/*
 * Holds the state of one ad unit in a mediation layer: its identity, request, retry and view
 * counters, event timestamps, and pricing fields such as floor, ceiling and multipliers. Callers
 * record events through the set*TimeStamp methods, and the adTimeSince* getters turn those stamps
 * into elapsed times. Before each ad request, updateDataBeforeRequest snapshots the retry
 * counters, reports the request to the historical client and, when it applies, refreshes the
 * request IDs. While automation is running, loadedNetwork, revenue and cpm return AutomationData
 * values when these are non-empty, in place of the stored ones.
 */
package `in`.mellavo.admon.model.adUnitModel

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.prebid.PrebidData
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.feature.historicalClient.AdInfo
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * kotlinx.serialization encodes the private backing fields below. Properties whose getters have no
 * backing field, such as cpm and the adTimeSince* getters, are never encoded.
 */
@Serializable
abstract class AdUnit() {
    /**
     * These identity fields are set only by the secondary constructor. gamePlacement and adUnitId
     * can be changed later; the other four are read-only from outside.
     */
    private var _name: String = ""
    private var _mediationAdType = 0
    private var _gamePlacement = 0
    private var _adUnitId: String = ""
    private var _trackAdType: String = ""
    private var _mediationSource = 1

    /**
     * A timestamp of 0 means the event never happened. The adTimeSince* getters return -1 in that
     * case instead of an elapsed time.
     */
    private var _requestTimeStamp: Long = 0
    private var _retryTimeStamp: Long = 0
    private var _loadTimeStamp: Long = 0
    private var _viewTimeStamp: Long = 0
    private var _gameViewRequestTimeStamp: Long = 0
    private var _revenueReceivedTimeStamp: Long = 0
    private var _clickTimeStamp: Long = 0
    private var _closeTimeStamp: Long = 0
    private var _retryCount = 0
    private var _requestCount: Int = 0
    private var _retryCountAtRequest: Int = 0
    private var _viewCount: Int = 0
    private var _gameViewRequestCount: Int = 0
    /**
     * Exposed as loadBucketIndex; -1 means no index has been assigned yet.
     */
    private var _reloadBucketCapIndex: Int = -1
    private var _reloadBucketRetryCount: Int = 0
    /**
     * Exposed as preloadAdCountAtRequest; it stays -1 until a caller sets it.
     */
    private var _admobPreloadedAdAtRequest = -1
    private var _retryCountTracking = 0
    private var _retryCountTrackingAtRequest = 0
    /**
     * Both request IDs are filled only by setRequestIDs, from the historical client's day data.
     */
    private var _adTypeRequestId: Int = 0
    private var _adUnitRequestId: Int = 0
    private var _loadInProgress: Boolean = false
    /**
     * Transient, so after deserialization this is null and prebidInfo is empty.
     */
    @Transient
    var prebidData: PrebidData? = null
    @Transient
    var prebidInfo = ""

    private var _loaded = false
    /**
     * Stored on a per-ad scale. cpm multiplies it by 1000, so a revenue of 0.002 reports a cpm of
     * 2.0.
     */
    private var _revenue = 0.0
    private var _cpmCeil = "0.0"
    private var _cpmFloor = "0.0"
    private var _creativeId: String = ""
    private var _adReviewCreativeId: String = ""

    private var _loadedNetwork: String = ""
    private var _waterFallName: String = ""

    private var _networkPlacement: String = ""

    private var _dynamicBidTrackingData: String = ""

    /**
     * These defaults are the same values that setNoFloor and setNoCeil write, apart from the
     * ceiling itself, which setNoCeil sets to "1000.0".
     */
    private var _userAvgCpm: String = "0.0"
    private var _cpmCeilMultiplier: String = "0.0"
    private var _cpmFloorMultiplier: String = "0.0"
    private var _multiplierType: String = "other_multiplier"
    private var _ceilType: String = "no_ceil"
    private var _floorType: String = "no_floor"
    private var _showMultiplier: Double = 1.0
    private var _requestBucket = -1
    var isAutomationLoad = false

    /**
     * Delegates to the no-arg constructor, so every field default is applied first and only the
     * six identity fields are then overwritten.
     */
    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int
    ) : this() {
        this._name = name
        this._mediationAdType = mediationAdType
        this._gamePlacement = gamePlacement
        this._adUnitId = adUnitId
        this._trackAdType = trackAdType
        this._mediationSource = mediationSource
    }

    val name: String
        get() = _name

    val mediationAdType: Int
        get() = _mediationAdType

    var gamePlacement: Int
        get() = _gamePlacement
        set(value) {
            _gamePlacement = value
        }

    var adUnitId: String
        get() = _adUnitId
        set(value) {
            _adUnitId = value
        }

    val trackAdType: String
        get() = _trackAdType

    val mediationSource: Int
        get() = _mediationSource

    val requestTimeStamp: Long
        get() = _requestTimeStamp

    val loadTimeStamp: Long
        get() = _loadTimeStamp

    val viewTimeStamp: Long
        get() = _viewTimeStamp

    val revenueReceivedTimeStamp: Long
        get() = _revenueReceivedTimeStamp

    val clickTimeStamp: Long
        get() = _clickTimeStamp

    val closeTimeStamp: Long
        get() = _closeTimeStamp

    val retryCount: Int
        get() = _retryCount

    val requestCount: Int
        get() = _requestCount

    val retryCountAtRequest: Int
        get() = _retryCountAtRequest

    val viewCount: Int
        get() = _viewCount

    val gameViewRequestCount: Int
        get() = _gameViewRequestCount

    val reloadBucketRetryCount: Int
        get() = _reloadBucketRetryCount

    val retryCountTrackingAtRequest: Int
        get() = _retryCountTrackingAtRequest

    val adTypeRequestId: Int
        get() = _adTypeRequestId

    val adUnitRequestId: Int
        get() = _adUnitRequestId

    var loadInProgress: Boolean
        get() = _loadInProgress
        set(loadInProgress) {
            _loadInProgress = loadInProgress
        }

    var loaded: Boolean
        get() = _loaded
        set(value) {
            Logger.d("MultiMediation:", "adUnitLoaded: $name:: $value")
            _loaded = value
            // Clearing prebidInfo when the unit unloads keeps a prebid description from one load
            // from carrying over to the next.
            if (!_loaded) {
                prebidInfo = ""
            }
        }

    var loadedNetwork: String
        get() {
            // An empty automation name falls through to the stored network, so automation
            // overrides only the units it knows about.
            if (AdmonMediation.instance.isAutomationRunning) {
                val networkName = AutomationData.instance.getNetworkName(this)
                if (networkName.isNotEmpty()) {
                    return networkName
                }
            }
            return _loadedNetwork
        }
        set(value) {
            _loadedNetwork = value
        }

    var cpmCeil: String
        get() = _cpmCeil
        set(value) {
            _cpmCeil = value
        }

    var cpmFloor: String
        get() = _cpmFloor
        set(value) {
            _cpmFloor = value
        }

    var creativeId: String
        get() = _creativeId
        set(value) {
            _creativeId = value
        }

    var adReviewCreativeId: String
        get() = _adReviewCreativeId
        set(value) {
            _adReviewCreativeId = value
        }

    var waterFallName: String
        get() = _waterFallName
        set(value) {
            _waterFallName = value
        }

    var networkPlacement: String
        get() = _networkPlacement
        set(value) {
            _networkPlacement = value
        }

    var cpmCeilMultiplier: String
        get() = _cpmCeilMultiplier
        set(value) {
            _cpmCeilMultiplier = value
        }

    var cpmFloorMultiplier: String
        get() = _cpmFloorMultiplier
        set(value) {
            _cpmFloorMultiplier = value
        }

    var multiplierType: String
        get() = _multiplierType
        set(type) {
            _multiplierType = type
        }

    var ceilType: String
        get() = _ceilType
        set(type) {
            _ceilType = type
        }

    var floorType: String
        get() = _floorType
        set(type) {
            _floorType = type
        }

    var showMultiplier: Double
        get() = _showMultiplier
        set(value) {
            _showMultiplier = value
        }

    var requestBucket: Int
        get() = _requestBucket
        set(value) {
            _requestBucket = value
        }

    // last dynamic bid record data, "@"-separated:
    // userAvgCpm@floorType@floorMultiplier@ceilType@ceilMultiplier
    var dynamicBidTrackingData:String
        get() = _dynamicBidTrackingData
        set(value) {
            _dynamicBidTrackingData = value
            val arrayres: List<String> = _dynamicBidTrackingData.split("@")
            if (arrayres.size >= 5) {
                userAvgCpmAtRequest = arrayres[0]
                floorType = arrayres[1]
                cpmFloorMultiplier = arrayres[2]
                ceilType = arrayres[3]
                cpmCeilMultiplier = arrayres[4]
            }
        }

    var revenue:Double
        get() {
            if (AdmonMediation.instance.isAutomationRunning) {
                val adUnitCpm = AutomationData.instance.getAdUnitCpm(this)
                if (adUnitCpm.isNotEmpty()) {
                    return adUnitCpm.toDouble() / 1000
                }
            }
            return _revenue
        }
        set(value) {
            _revenue = value
        }

    var loadBucketIndex:Int
        get() {
            return _reloadBucketCapIndex
        }
        set(value) {
            _reloadBucketCapIndex = value
        }


    var preloadAdCountAtRequest: Int
        get() = _admobPreloadedAdAtRequest
        set(count) {
            _admobPreloadedAdAtRequest = count
        }

    var userAvgCpmAtRequest:String
        get() = _userAvgCpm
        set(average) {
            _userAvgCpm = average
        }

    // Getters
    val cpm: Double
        get() {
            // Mirrors revenue. The automation CPM is returned as is; otherwise the stored _revenue
            // is scaled up, so with no automation value, cpm equals 1000 times revenue.
            if (AdmonMediation.instance.isAutomationRunning) {
                val adUnitCpm = AutomationData.instance.getAdUnitCpm(this)
                if (adUnitCpm.isNotEmpty()) {
                    return adUnitCpm.toDouble()
                }
            }
            return 1000 * _revenue
        }

    val adTimeSinceGameViewRequest: Long
        get() = if (_gameViewRequestTimeStamp == 0L) -1 else MediationUtil.getCurrentTimestamp() - _gameViewRequestTimeStamp

    val adTimeSinceLoad: Long
        get() = if (_loadTimeStamp == 0L) -1 else MediationUtil.getCurrentTimestamp() - _loadTimeStamp

    val adTimeSinceRequest: Long
        get() = if (_requestTimeStamp == 0L) -1 else MediationUtil.getCurrentTimestamp() - _requestTimeStamp

    val adTimeSinceRetry: Long
        get() = if (_retryTimeStamp == 0L) -1 else MediationUtil.getCurrentTimestamp() - _retryTimeStamp

    val adTimeSinceView: Long
        get() = if (_viewTimeStamp == 0L) -1 else MediationUtil.getCurrentTimestamp() - _viewTimeStamp

    fun incGameViewRequestCount() {
        _gameViewRequestCount++
    }

    fun incReloadBucketRetryCount() {
        _reloadBucketRetryCount++
    }

    fun incRequestCount() {
        _requestCount++
    }

    fun incRetryCount() {
        _retryCount++
    }

    fun incRetryCountTracking() {
        _retryCountTracking++
    }

    fun incViewCount() {
        _viewCount++
    }

    fun resetGamePlacement() {
        // Type 1 units whose name is exactly "INTERSTITIAL" or contains lowercase "interstitial"
        // get placement 1, and "RV_BACKFILL" gets 3. Other type 1 names, such as
        // "MY_INTERSTITIAL", keep their placement. Types 3 and 4 map to placements 3 and 4, and
        // any other type is left unchanged.
        if (mediationAdType == 1) {
            if (name == "INTERSTITIAL" || name.contains("INTERSTITIAL".lowercase(Locale.ROOT))) {
                gamePlacement = 1
            } else if (name == "RV_BACKFILL") {
                gamePlacement = 3
            }
        } else if (mediationAdType == 3) {
            gamePlacement = 3
        } else if (mediationAdType == 4) {
            gamePlacement = 4
        }
    }

    fun resetReloadBucketRetryCount() {
        _reloadBucketRetryCount = 0
    }

    fun resetRetryCount() {
        // Zeroing the retry timestamp as well makes adTimeSinceRetry return -1 until the next
        // retry request.
        _retryCount = 0
        _retryTimeStamp = 0
    }

    fun resetRetryCountTracking() {
        _retryCountTracking = 0
    }
    fun setClickTimeStamp() {
        _clickTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun setCloseTimeStamp() {
        _closeTimeStamp = MediationUtil.getCurrentTimestamp()
    }
    fun setNoCeil() {
        // The ceiling multiplier is zeroed and the ceiling is set to "1000.0".
        ceilType = "no_ceil"
        cpmCeilMultiplier = "0.0"
        cpmCeil = "1000.0"
    }

    fun setNoFloor(cpm: Double) {
        // The floor is cleared to zero, and the given cpm is recorded as the user average in
        // non-scientific notation, so a value such as 1.0E-4 is not stored in exponent form.
        floorType = "no_floor"
        cpmFloorMultiplier = "0.0"
        cpmFloor = "0.0"
        userAvgCpmAtRequest = MediationUtil.toNonScientificString(cpm)
    }
    fun setRequestIDs() {

        // Missing day data for the unit name, or for the placement, gives an ID of 0.
        val historicalAdInfo: AdInfo? =
            AdmonMediation.instance.featureController.historicalClient
                .getAdUnitDayData(name)
        _adUnitRequestId = historicalAdInfo?.requestCount ?: 0


        val historicalAdTypeInfo: AdInfo? =
            AdmonMediation.instance.featureController.historicalClient
                .getAdTypeDayData(gamePlacement)
        _adTypeRequestId = historicalAdTypeInfo?.requestCount ?: 0

    }
    fun setGameViewRequestTimeStamp() {
        _gameViewRequestTimeStamp = MediationUtil.getCurrentTimestamp()
    }
    fun setLoadTimeStamp() {
        _loadTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun setRequestTimeStamp() {
        _requestTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun setRevenueReceivedTimeStamp() {
        _revenueReceivedTimeStamp = MediationUtil.getCurrentTimestamp()
    }
    fun setViewTimeStamp() {
        _viewTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun updateDataBeforeRequest(requestReason: String, isBackgrounded: Boolean = false) {
        // This local counter grows on every request, retries included, unlike the historical count
        // incremented below.
        _requestCount++
        _retryCountAtRequest = _retryCount
        _retryCountTrackingAtRequest = _retryCountTracking
        // Every request, retries included, is reported to the historical client by unit name.
        AdmonMediation.instance.featureController.historicalClient.onAdRequest(_name)
        // A foreground retry skips the historical increment and keeps its previous request IDs.
        // setRequestIDs runs after incRequestCount, so it reads the counts as they stand after
        // that call.
        if (isBackgrounded || requestReason != "retry_request") {
            AdmonMediation.instance.featureController.historicalClient.incRequestCount(_name,_gamePlacement)
            setRequestIDs()
        }
        // The retry timestamp depends only on the reason, so a backgrounded retry still sets it.
        if (requestReason == "retry_request") {
            _retryTimeStamp = MediationUtil.getCurrentTimestamp()
        }
    }
}
