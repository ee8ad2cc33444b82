/*
 * Builds ad-lifecycle tracking events for the mediation system and sends them on. Each public
 * method gathers values from an AdUnit, app-wide session and screen data, the decision maker's
 * sorted CPM lists and the historical client's counters, joins them into fixed '@', '#' and ':'
 * strings, and passes them to sendUnifiedTracking. sendUnifiedTracking turns every ':' into '~' in
 * all seven fields and forwards them to TrackingManager.instance.track. initialize must run first,
 * because it sets decisionMaker, historicalClient and isInitialized, and most public methods
 * return early until it has. Most public methods catch any Exception, so a failure while building
 * or sending an event is logged rather than thrown to the caller.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.networks.BidmachineNet
import `in`.mellavo.admon.networks.InmobiNet
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Unified Event Tracking System
 * 
 * This class centralizes all event tracking for the mediation system.
 */
class UnifiedTracking {

    /**
     * Set only by initialize, from AdmonMediation's mediation. It supplies the sorted CPM lists,
     * ad-unit lookups by name, ranks, eligibility strings and banner timing. Reading it before
     * initialize throws, which is why the guarded event methods check isInitialized first.
     */
    lateinit var decisionMaker: MultiMediationDecisionMaker
    /**
     * Also set only by initialize. It gives per-placement game request counts and impression
     * counts since a time stamp.
     */
    lateinit var historicalClient: HistoricalClient
    /**
     * Becomes true in initialize and is never reset here. It is the guard that keeps the two
     * lateinit fields from being read before they are set.
     */
    private var isInitialized = false

    /**
     * Track when an ad fails to load
     * 
     * @param adUnit The ad unit that failed to load
     * @param error The reason for load failure
     */
    fun loadFail(adUnit: AdUnit?, error: String) {
        // Three arguments select the overload below, so this only fills postBidNetworkName with an
        // empty string. The S field then reads '<error>@'.
        loadFail(adUnit, error, "")
    }

    /**
     * Track ad request events
     * 
     * @param adUnit The ad unit being requested
     * @param requestReason The reason for the request
     */
    fun requestTracking(adUnit: AdUnit?, requestReason: String) {
        // Delegates with an empty post-bid name and floor. The empty floor makes requestTracking
        // fall back to adUnit.cpmFloor.
        requestTracking(adUnit, requestReason, "", "")
    }

    /**
     * Track ad load events
     * 
     * @param adUnit The ad unit that loaded
     */
    fun loadTracking(adUnit: AdUnit?) {
        try {
            // The early return matters here because both banner and full-screen builders read
            // decisionMaker, which is lateinit.
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: loadTracking:")
                return
            }

            Logger.d("Tracking:", "loadTracking: sending..")

            // placement 2 is the banner placement
            val (trackF, trackS) = if (adUnit.gamePlacement == 2) {
                // Banner units are ranked only among the loaded units of placement 2. Every other
                // unit is described across every placement in placementArray. Both builders return
                // the F and S fields as a pair.
                buildBannerLoadTrackingInfo(adUnit)
            } else {
                buildFullScreenLoadTrackingInfo(adUnit)
            }

            val trackAdType = adUnit.trackAdType
            // Seven '@'-joined values: the three time-since values, the two request ids, today's
            // session number and the retry count at request.
            val trackC = "${adUnit.adTimeSinceRequest}@${adUnit.adTimeSinceRetry}@${adUnit.adTimeSinceLoad}@${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}"

            // The CPM is written with toNonScientificString. prebidInfo is added as an extra '@'
            // field only when it is non-empty, so this field's length varies between events.
            var trackAS = "${adUnit.loadedNetwork}@${MediationUtil.toNonScientificString(adUnit.cpm)}"
            if (adUnit.prebidInfo.isNotEmpty()) {
                trackAS = "$trackAS@${adUnit.prebidInfo}"
            }

            // The lowercased source name picks the event category. For example, a source name
            // 'ABC' gives category ad_tracking_admon_abc.
            val mediationSource = MediationUtil.getMediationSourceName(adUnit.mediationSource)

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSource.lowercase()}",
                trackAdType,
                "load",
                trackF,
                trackC,
                trackAS,
                trackS
            )
        } catch (e: Exception) {
            // Any Exception from building or sending is logged here and not rethrown.
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Sends a load_fail event with an empty F field. Its C field uses the same seven-value layout
     * as loadTracking.
     */
    fun loadFail(adUnit: AdUnit?, error: String, postBidNetworkName: String = "") {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: loadFail:")
                return
            }

            Logger.d("Tracking:", "loadFail: sending..")

            val trackC =
                "${adUnit.adTimeSinceRequest}@${adUnit.adTimeSinceRetry}@${adUnit.adTimeSinceLoad}@${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}"
            val trackAdType = adUnit.trackAdType
            val mediationSource = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            // Only the first 50 characters of the error are kept: an 80-character message is cut
            // to 50. Then '@' and the post-bid network name follow, which is empty when the
            // two-argument overload was used.
            val trackS = "${error.take(50)}@${postBidNetworkName}"
            // Unit id and name are joined with '.', not '@', so together they stay one '@' token.
            val trackSS = "${adUnit.adUnitId}.${adUnit.name}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSource.lowercase()}",
                trackAdType,
                "load_fail",
                "",
                trackC,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Sends a request event. A non-empty postBidFloorCpm replaces the unit's own floor in the
     * report. With '' the unit's cpmFloor is sent; with '0.5' that string is sent instead.
     */
    fun requestTracking(
        adUnit: AdUnit?,
        requestReason: String,
        postBidNetworkName: String = "",
        postBidFloorCpm: String = ""
    ) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: requestTracking:")
                return
            }

            Logger.d("Tracking:", "requestTracking: sending..")

            val (trackF, trackS) = if (adUnit.gamePlacement == 2) {
                buildBannerRequestTrackingInfo(adUnit)
            } else {
                buildFullScreenRequestTrackingInfo(adUnit)
            }

            val applicableFloorCpm =
                if (postBidFloorCpm.isEmpty()) adUnit.cpmFloor else postBidFloorCpm
            val trackAdType = adUnit.trackAdType
            // Shorter than the load C field. It has no time-since values, only the two request
            // ids, the session number and the retry count.
            val trackC =
                "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}"

            // Nine '@'-joined values: the reason, the multiplier and floor types, the floor
            // multiplier, the applicable floor, the ceiling type, multiplier and value, and the
            // post-bid network name, which may be empty.
            val trackAS =
                "$requestReason@${adUnit.multiplierType}@${adUnit.floorType}@${adUnit.cpmFloorMultiplier}@${applicableFloorCpm}@${adUnit.ceilType}@${adUnit.cpmCeilMultiplier}@${adUnit.cpmCeil}@${postBidNetworkName}"
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "request",
                trackF,
                trackC,
                trackAS,
                trackS
            )
            Logger.d("Tracking:", "requestTracking: sent success")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Build load tracking information for banner ads
     */
    private fun buildBannerLoadTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        // getSortedCpmArray(2, true) yields 'name:cpm' entries for the banner placement. The
        // filter keeps only entries whose unit is loaded, so positions below are ranks among
        // loaded banners only.
        val bannerCpmArray = decisionMaker.getSortedCpmArray(2, true)
        val filteredBannerCpmArray = getLoadedAdUnitNameCpmArray(bannerCpmArray)

        // Matching uses contains on the whole 'name:cpm' text, so the first entry whose text
        // includes adUnit.name is taken as this unit's position.
        val loadedIndex = filteredBannerCpmArray.indexOfFirst { cpmNameString ->
            cpmNameString.contains(adUnit.name)
        }

        // A 1-based rank followed by five empty slots, so a unit third in the list gives '3@@@@@'.
        // If the unit is not found, indexOfFirst gives -1 and the rank becomes 0, giving '0@@@@@'.
        val trackF = "${loadedIndex + 1}@@@@@"
        val loadedAdUnitName = adUnit.adUnitId + "@" + adUnit.networkPlacement
        // Unit id and network placement come first. Then come the top loaded banner entry (or
        // nothing), six empty slots, and the user's average CPM at request.
        val trackS =
            "$loadedAdUnitName@${if (filteredBannerCpmArray.isNotEmpty()) filteredBannerCpmArray[0] else ""}@@@@@@${adUnit.userAvgCpmAtRequest}"

        return Pair(trackF, trackS)
    }

    /**
     * Build request tracking information for banner ads
     */
    private fun buildBannerRequestTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        // Returns the top loaded banner entry and the loaded count for placement 2, or ('', 0)
        // when no banner is loaded.
        val loadedAdUnitInfo = getLoadedAdUnitsForPlacement(2)

        // The count comes first, then six empty slots, one more than the load variant's five. Two
        // loaded banners give '2@@@@@@'.
        val trackF = "${loadedAdUnitInfo.second}@@@@@@"
        val loadedAdUnitName = adUnit.adUnitId + "@"
        // The top entry is written only for a positive count. With zero loaded, the field reads
        // '<id>@@@@@@@<avgCpm>'.
        val trackS =
            "$loadedAdUnitName${if (loadedAdUnitInfo.second <= 0) "" else loadedAdUnitInfo.first}@@@@@@${adUnit.userAvgCpmAtRequest}"

        return Pair(trackF, trackS)
    }

    /**
     * Build full screen load tracking information
     */
    private fun buildFullScreenLoadTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        // Builds one slot per placement, in placementArray order. F collects this unit's 1-based
        // rank in each placement. S collects each placement's top loaded entry after the unit id
        // and network placement.
        val trackF = mutableListOf<String>()
        val trackS = StringBuilder()
        trackS.append("${adUnit.adUnitId}@${adUnit.networkPlacement}@")

        // The banner placement contributes only empty slots, which keeps every slot at the same
        // position as its placement in placementArray.
        MediationConstants.placementArray.forEach { placement ->
            if (placement == 2) {
                trackF.add("")
                trackS.append("@")
            } else {
                val cpmArray = decisionMaker.getSortedCpmArray(placement, true)
                val filteredCpmArray = getLoadedAdUnitNameCpmArray(cpmArray)

                // A placement with any loaded unit always writes its top entry to S, even when
                // this unit is not among them. In that case its F slot stays empty.
                if (filteredCpmArray.isNotEmpty()) {
                    trackS.append(filteredCpmArray[0])

                    val loadedIndex = filteredCpmArray.indexOfFirst { cpmNameString ->
                        cpmNameString.contains(adUnit.name)
                    }
                    val position: Int

                    // Worked example: placementArray is [1, 2, 3], and this unit is second in
                    // placement 1 and absent from placement 3's loaded list. F becomes '2@@', and
                    // S holds placement 1's and placement 3's top entries in their slots.
                    if (loadedIndex == -1) {
                        position = loadedIndex
                    } else {
                        position = loadedIndex + 1
                    }

                    trackF.add(if (position == -1) "" else "$position")
                } else {
                    trackF.add("")
                }

                trackS.append("@")
            }
        }

        // The user's average CPM ends S, after the separator of the last placement.
        trackS.append(adUnit.userAvgCpmAtRequest)

        return Pair(trackF.joinToString("@"), trackS.toString())
    }

    /**
     * Build full screen request tracking information
     */
    private fun buildFullScreenRequestTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        // Walks the placements like the load variant. Here F holds the number of loaded units per
        // placement instead of a rank, and S starts with only the unit id.
        val trackF = mutableListOf<String>()
        val trackS = StringBuilder()
        var trackAS = ""
        trackS.append("${adUnit.adUnitId}@")

        MediationConstants.placementArray.forEach { placement ->
            if (placement == 2) {
                trackF.add("")
                trackS.append("@")
            } else {
                val cpmArray = decisionMaker.getSortedCpmArray(placement, true)
                val filteredCpmArray = getLoadedAdUnitNameCpmArray(cpmArray)

                if (filteredCpmArray.isNotEmpty()) {
                    trackS.append(filteredCpmArray[0])
                    // Three loaded units in a placement give '3' in that slot. No loaded units
                    // leaves it empty.
                    trackF.add("${filteredCpmArray.size}")
                } else {
                    trackF.add("")
                }

                trackS.append("@")
            }
        }

        // Game placement 1 ranks the interstitial post-bid unit name in placements 1 and 3. Game
        // placement 3 ranks the rewarded post-bid name in the same two placements. Any other
        // placement leaves trackAS empty and adds no suffix.
        when (adUnit.gamePlacement) {
            1 -> {
                val rankInterstitial =
                    decisionMaker.getAdUnitRankForPlacement(
                        1,
                        PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME
                    )
                val rankRewarded =
                    decisionMaker.getAdUnitRankForPlacement(
                        3,
                        PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME
                    )
                trackAS = "@PostBid:${rankInterstitial}#${rankRewarded}"
            }

            3 -> {
                val rankInterstitial = decisionMaker.getAdUnitRankForPlacement(
                    1,
                    PostBidConstants.PB_REWARDED_AD_UNIT_NAME
                )
                val rankRewarded = decisionMaker.getAdUnitRankForPlacement(
                    3,
                    PostBidConstants.PB_REWARDED_AD_UNIT_NAME
                )
                trackAS = "@PostBid:${rankInterstitial}#${rankRewarded}"
            }
        }

        trackS.append(adUnit.userAvgCpmAtRequest)

        // The post-bid suffix goes after the joined slots, giving for example '2@@1@PostBid:3#4'.
        return Pair(trackF.joinToString("@") + trackAS, trackS.toString())
    }

    /** Build mediation source status */
    private fun buildMediationSourceStatus(): String {
        // Five fixed source ids with their labels, always in this order. Each is reported as
        // 'LABEL:<init status>', and the five are joined with '@'.
        val trackS = listOf(
            Pair(1, "MAX"),
            Pair(4, "IS"),
            Pair(5, "ADMOB"),
            Pair(3, "POST"),
            Pair(6, "PRE")
        ).joinToString("@") { pair ->
            "${pair.second}:${decisionMaker.getInitStatusOfSource(pair.first)}"
        }

        return trackS
    }

    /** Build mediation source tracking info */
    private fun buildMediationSourceTrackingInfo(adUnitArray: Map<Int, List<String>>): String {
        // Every source in mediationSourceArray gets 'Name:units@', with its units '#'-joined. A
        // source with no entry in the map still appears as 'Name:@', and the whole string ends
        // with '@'.
        val sb = StringBuilder()
        MediationConstants.mediationSourceArray.forEach { source ->
            sb.append(MediationUtil.getMediationSourceName(source))
            sb.append(":")
            sb.append(adUnitArray[source]?.joinToString("#") ?: "")
            sb.append("@")
        }

        return sb.toString()
    }

    /** Build network status */
    private fun buildNetworkStatus(): String {
        // Reads two networks' init flags, giving a string such as 'INM:true@BID:false'.
        val vINM = InmobiNet.isInitialized
        val vBID = BidmachineNet.isInitialized()
        val trackS = listOf("INM:$vINM", "BID:$vBID").joinToString("@")

        return trackS
    }

    /**
     * Build view caching CPM tracking information
     */
    private fun buildViewCachingCpmTrackingInfo(
        adUnit: AdUnit,
        arrayC: List<String>
    ): Triple<String, String, String> {

        // Request ids, session number and retry count come first, then the game request count for
        // the unit's placement from historicalClient.
        val trackF = "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${
            AdmonMediation.instance.applicationData.sessionNumOfTheDay
        }@${adUnit.retryCountAtRequest}@${
            historicalClient.getGameRequestCountForPlacement(
                adUnit.gamePlacement
            )
        }"
        // Each 'name:cpm' entry is rebuilt from the named unit's current cpm field, not the number
        // in the sorted list. Entries that do not split into two parts, and names that do not
        // resolve, are dropped.
        val rawInfo = arrayC.mapNotNull {
            val list = it.split(":")

            if (list.size == 2) {
                val ele = decisionMaker.getAdUnitForAdUnitName(list[0])

                if (ele != null) {
                    "${ele.name}:${MediationUtil.toNonScientificString(ele.cpm)}"
                } else {
                    null
                }
            } else {
                null
            }
        }

        val trackS = rawInfo.joinToString("#")
        // Removes a trailing '_FL' only when present: 'abc_FL' becomes 'abc', and 'abc' stays
        // unchanged.
        val eligibleAdUnitName = adUnit.name.removeSuffix("_FL")
        // Unit id, network placement, the top loaded entry (or nothing), the trimmed name and the
        // unit's own cpm.
        val trackSdt = "${adUnit.adUnitId}@${adUnit.networkPlacement}@${
            if (arrayC.isNotEmpty()) arrayC[0] else ""
        }@${eligibleAdUnitName}@${MediationUtil.toNonScientificString(adUnit.cpm)}"

        return Triple(trackF, trackS, trackSdt)
    }

    /**
     * Build view request tracking information
     */
    private fun buildViewRequestTrackingInfo(
        adUnit: AdUnit,
        arrayC: List<String>
    ): Triple<String, String, String> {

        // Same as the caching F field, but led by the time since load and the time since view.
        val trackF = "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${
            AdmonMediation.instance.applicationData.sessionNumOfTheDay
        }@${adUnit.retryCountAtRequest}@${
            historicalClient.getGameRequestCountForPlacement(
                adUnit.gamePlacement
            )
        }"

        // The count, then all entries '#'-joined, so ['A:2','B:1'] gives '2@A:2#B:1'. An empty
        // list gives just '@'. The ':' later becomes '~'.
        val trackS =
            if (arrayC.isNotEmpty()) "${arrayC.size}@${arrayC.joinToString("#")}" else "@"

        //adUnitName, trackSS
        val trackSS = "${adUnit.adUnitId}@${if (arrayC.isNotEmpty()) arrayC[0] else ""}"

        return Triple(trackF, trackS, trackSS)
    }

    /**
     * Build view tracking information
     */
    private fun buildViewTrackingG(
        adUnit: AdUnit,
        arrayC: List<String>,
        gaCpm: Double
    ): String {
        // eaName keeps the raw first loaded entry, and eaC pairs that entry's name with its unit's
        // current cpm. Both stay empty when nothing is loaded. eaC also stays empty when the name
        // does not resolve.
        var eaC = ""
        var eaName = ""
        if (arrayC.isNotEmpty()) {
            eaName = arrayC[0]

            val ea = arrayC[0].split(":")
            val ec = decisionMaker.getAdUnitForAdUnitName(ea[0])

            if (ec != null) {
                eaC = "${ea[0]}:${MediationUtil.toNonScientificString(ec.cpm)}"
            }
        }

        // S holds the network, the given CPM, then this unit's name with gaCpm scaled by the
        // decision maker's comparison multiplier. For example, gaCpm 2.0 and multiplier 1.5 report
        // the product 3 beside the name.
        val multiplier = decisionMaker.getCpmComparisonMultiplier(adUnit)
        val trackS =
            "${adUnit.loadedNetwork}@${MediationUtil.toNonScientificString(gaCpm)}@${adUnit.name}:${
                MediationUtil.toNonScientificString(multiplier * gaCpm)
            }@${eaC}@${eaName}"

        // A non-empty prebidInfo becomes one extra trailing '@' field, as in loadTracking.
        return if (adUnit.prebidInfo.isNotEmpty()) "$trackS@${adUnit.prebidInfo}"
        else trackS
    }

    /**
     * Filter characters that could cause tracking issues
     */
    private fun filterInvalidCharacters(input: String): String {
        // Replaces every ':' with '~' and changes nothing else, so 'A:1.5#B:0.8' becomes
        // 'A~1.5#B~0.8'. sendUnifiedTracking runs this on every field, so the ':' separators built
        // by the helpers arrive as '~'.
        return input.replace(":", "~")
    }

    /**
     * Get ad type units information
     */
    private fun getAdTypeUnitsInfo(adUnitArray: MutableMap<Int, MutableList<String>>): List<String> {
        // each string is related to each each ad type
        val adTypeUnits = mutableListOf<String>()

        // For each ad type, the unit string is split on both ':' and '#', with ':' turned into '#'
        // first. Each name that resolves to an ad unit is added to adUnitArray under that unit's
        // mediation source, which fills the caller's map as a side effect.
        MediationConstants.adTypeArray.forEach { adType ->
            val units = decisionMaker.getAdUnitsForAdType(adType)
            val eAU = units.replace(":", "#").split("#")

            eAU.forEach { e ->
                val eE = decisionMaker.getAdUnitForAdUnitName(e)

                if (eE != null) {
                    val source = eE.mediationSource

                    if (!adUnitArray.containsKey(source)) {
                        adUnitArray[source] = mutableListOf()
                    }

                    // Names are appended without removing duplicates, so a name listed under two
                    // ad types appears twice in its source's list. Names that do not resolve are
                    // skipped here but still appear in the returned string.
                    adUnitArray[source]?.add(e)
                }
            }

            // Units 'a:b#c' for an ad type give '<identifier>:a#b#c'.
            adTypeUnits.add("${MediationUtil.getIdentifierForAdType(adType)}:${eAU.joinToString("#")}")
        }

        return adTypeUnits
    }

    /**
     * Get eligible ad units for all ad types
     */
    private fun getEligibleAdUnitsForAllAdTypes(): List<String> {
        // One eligible-names string is collected per placement first, so that repeats across
        // placements can be removed before grouping.
        val placementArrayC = mutableListOf<String>()

        MediationConstants.placementArray.forEach { placement ->
            placementArrayC.add(decisionMaker.getEligibleAdUnitNamesForPlacement(placement))
        }

        val returnStr = mutableListOf<String>()

        MediationConstants.adTypeArray.forEach { adType ->
            val type = MediationUtil.getIdentifierForAdType(adType)
            // A placement's string is kept for an ad type when it contains the type's identifier
            // anywhere, ignoring case. The same string can therefore appear under several ad
            // types.
            val filteredArrayC = placementArrayC.distinct().filter {
                it.contains(type, ignoreCase = true)
            }

            returnStr.add("${MediationUtil.getIdentifierForAdType(adType)}:${filteredArrayC.joinToString("#")}")
        }

        return returnStr
    }

    /**
     * Get loaded ad unit name and CPM array
     */
    private fun getLoadedAdUnitNameCpmArray(cpmArray: Array<String>?): List<String> {
        // Null or empty input gives an empty list. Otherwise entries keep their order and text,
        // and are kept only when they split on ':' into exactly two parts and the named unit
        // exists and is loaded. For example, ['A:1.5','B:0.8','C'] with only A loaded gives
        // ['A:1.5'].
        if (cpmArray.isNullOrEmpty()) return emptyList()

        return cpmArray.mapNotNull { entry ->
            val ea = entry.split(":")

            if (ea.size == 2) {
                decisionMaker.getAdUnitForAdUnitName(ea[0])?.takeIf {
                    it.loaded
                }?.let {
                    entry
                }
            } else {
                null
            }
        }
    }

    /**
     * Get loaded ad units for a specific placement
     */
    private fun getLoadedAdUnitsForPlacement(placement: Int): Pair<String, Int> {
        // Uses the same loaded-only filter as the other builders, so the first entry is the first
        // loaded unit in getSortedCpmArray's order.
        val cpmArray = decisionMaker.getSortedCpmArray(placement, true)
        val filteredCpmArray = getLoadedAdUnitNameCpmArray(cpmArray)

        // adUnitName, loadedCount
        return if (filteredCpmArray.isNotEmpty()) {
            Pair(filteredCpmArray[0], filteredCpmArray.size)
        } else {
            Pair("", 0)
        }
    }

    /**
     * Get placement enabled status
     */
    private fun getPlacementEnabledStatus(isRewardEssential: Boolean): List<String> {
        // A placement counts as enabled when its eligible-names string is not blank. The list ends
        // with an extra entry for placement 6 that carries isRewardEssential, so its length is
        // placementArray's size plus one.
        val placementEnabledStatus = mutableListOf<String>()

        MediationConstants.placementArray.forEach { placement ->
            val eligible = decisionMaker.getEligibleAdUnitNamesForPlacement(placement)

            //placementName: enabled
            placementEnabledStatus.add("${MediationUtil.getNameForGamePlacement(placement)}:${eligible.isNotBlank()}")
        }

        placementEnabledStatus.add("${MediationUtil.getNameForGamePlacement(6)}:$isRewardEssential")
        return placementEnabledStatus
    }

    /**
     * Filter all fields and hand the event to the tracking manager
     */
    private fun sendUnifiedTracking(
        category: String,
        eI: String,
        dI: String,
        trackF: String,
        trackC: String,
        trackS: String,
        trackSS: String
    ) {
        // All seven fields are filtered the same way, including the category and the two
        // identifiers, before the single call to the tracker. The order of the parameters here is
        // the order the tracker receives.
        val filteredCategory = filterInvalidCharacters(category)
        val filteredEI = filterInvalidCharacters(eI)
        val filteredDI = filterInvalidCharacters(dI)
        val filteredTrackF = filterInvalidCharacters(trackF)
        val filteredTrackC = filterInvalidCharacters(trackC)
        val filteredTrackS = filterInvalidCharacters(trackS)
        val filteredTrackSS = filterInvalidCharacters(trackSS)
        TrackingManager.instance.track(
            filteredCategory,
            filteredEI,
            filteredDI,
            filteredTrackF,
            filteredTrackC,
            filteredTrackS,
            filteredTrackSS
        )
    }

    /**
     * Ad on inactivity event handler
     */
    fun adOnInactivityNotShownTracking(reason: String, networks: String) {
        // Reads only application data, so it does not depend on initialize having run. The puzzle
        // value is sent through toString.
        sendUnifiedTracking(
            "ad_tracking_admon",
            "ad_on_inactivity",
            "ad_not_shown",
            AdmonMediation.instance.applicationData.screen,
            reason,
            networks,
            AdmonMediation.instance.applicationData.puzzle.toString()
        )
    }

    /**
     * Sends the two flags in C as 'lessPriority@enabled', for example 'true@false', with the
     * screen in F.
     */
    fun adOnInactivityToasterClosed(toasterLessPriority: Boolean, toasterEnabled: Boolean) {
        sendUnifiedTracking(
            "ad_tracking_admon",
            "ad_on_inactivity",
            "toaster_close",
            AdmonMediation.instance.applicationData.screen,
            "$toasterLessPriority@$toasterEnabled",
            "",
            ""
        )
    }

    /**
     * Only the screen is sent, and the remaining three fields are empty.
     */
    fun adOnInactivityToasterShow() {
        sendUnifiedTracking(
            "ad_tracking_admon",
            "ad_on_inactivity",
            "toaster_view",
            AdmonMediation.instance.applicationData.screen,
            "",
            "",
            ""
        )
    }

    /**
     * Track when a banner is hidden
     * 
     * This event is triggered when a banner advertisement is hidden
     */
    fun bannerHidden(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: bannerHidden:")
                return
            }

            Logger.d("Tracking:", "bannerHidden: sending..")

            // Timing and the hidden count come from the decision maker. The timing string built
            // here is passed in the fifth slot and the screen in the fourth, the same slot order
            // as the other display-side events below.
            val timeFromLastRequest = decisionMaker.timeFromLastBannerViewRequest
            val lastBannerLoadTime = decisionMaker.lastBannerLoadTime
            val trackF = "$timeFromLastRequest@${lastBannerLoadTime}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}"
            val trackC = AdmonMediation.instance.applicationData.screen
            val trackAdType = adUnit.trackAdType
            val mediationSource = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackS = "${decisionMaker.bannerHiddenCount}"
            // The '_FL' suffix is trimmed before the name is paired with the unit id as
            // '<id>.<name>'.
            val eligibleAdUnitName = adUnit.name.removeSuffix("_FL")
            val trackSS = "${adUnit.adUnitId}.${eligibleAdUnitName}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSource.lowercase()}",
                trackAdType,
                "hidden",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when a banner is shown
     *
     */
    fun bannerShow(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: bannerShow:")
                return
            }

            Logger.d("Tracking:", "bannerShow: sending..")

            // Only the time since the last banner hide and the session number go into this timing
            // string, and S is always empty for this event.
            val timeToLastHide = decisionMaker.timeFromLastBannerHide
            val trackF =
                "$timeToLastHide@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}"
            val trackC = AdmonMediation.instance.applicationData.screen
            val trackAdType = adUnit.trackAdType
            val trackAS = ""
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val eligibleAdUnitName = adUnit.name.removeSuffix("_FL")
            val trackSS = "${adUnit.adUnitId}.${eligibleAdUnitName}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "game_show",
                trackC,
                trackF,
                trackAS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when an ad is clicked
     *
     */
    fun clickTracking(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: clickTracking:")
                return
            }

            Logger.d("Tracking:", "clickTracking: sending..")

            // Unlike load and request events, the second field here is the placement's name, not
            // adUnit.trackAdType.
            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen
            // Five values: the two request ids, the session number, the retry count and the game
            // request count for the unit's placement.
            val trackF =
                "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@${
                    historicalClient.getGameRequestCountForPlacement(
                        adUnit.gamePlacement
                    )
                }"
            val trackS = "${adUnit.loadedNetwork}"
            val trackSS = "${adUnit.adUnitId}@${adUnit.networkPlacement}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "click",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when an ad is closed
     *
     */
    fun closeTracking(adUnit: AdUnit?, dismiss: Boolean) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: closeTracking:")
                return
            }

            Logger.d("Tracking:", "closeTracking: sending..")

            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen
            // Extends the click layout. After the game request count come '#' and the dismiss
            // flag, then the time since view, an empty slot, and the close type from forceCloseV2.
            // It reads like '...@7#true@1200@@<type>'.
            val trackF =
                "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@${
                    historicalClient.getGameRequestCountForPlacement(
                        adUnit.gamePlacement
                    )
                }#${dismiss}@${adUnit.adTimeSinceView}@@${AdmonMediation.instance.featureController.forceCloseV2.getAdCloseType()}"
            val trackS = "${adUnit.loadedNetwork}"
            val trackSS = "${adUnit.adUnitId}@${adUnit.networkPlacement}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "close",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track creative information of an ad unit
     * 
     * This captures creative metadata for analysis
     */
    fun creativeTracking(adUnit: AdUnit?, uacpm: Double) {
        // The creative id goes in the third field, where other events put the action name. The
        // given uacpm, not adUnit.cpm, is sent last.
        if (!isInitialized || adUnit == null) {
            Logger.d("Tracking:", "notInitialized/null: creativeTracking")
            return
        }
        val creativeId = adUnit.creativeId
        val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
        val trackAdType = adUnit.trackAdType
        val loadedNetwork = adUnit.loadedNetwork
        val networkPlacement = adUnit.networkPlacement
        val cpm = MediationUtil.toNonScientificString(uacpm)
        sendUnifiedTracking(
            "ad_tracking_creative_${mediationSourceName.lowercase()}",
            trackAdType,
            creativeId,
            loadedNetwork,
            networkPlacement,
            "",
            cpm
        )
    }

    /**
     * Generate the tracking string for SS parameter based on ad type and tracking data
     */
    private fun buildDestroyTrackingS(adUnit: AdUnit): String {
        // Banner units report the top loaded banner entry. Other units walk placementArray like
        // the full-screen builders, one '@'-terminated slot per placement.
        val sb = StringBuilder()
        val eligibleAdUnit = adUnit.adUnitId

        sb.append("$eligibleAdUnit@")

        if (adUnit.gamePlacement == 2) {
            val bannerCpmArray = decisionMaker.getSortedCpmArray(2, true)
            val filteredBannerCpmArray = getLoadedAdUnitNameCpmArray(bannerCpmArray)

            // With a top entry this yields '<id>@<entry>@@@@@@'. Without one it yields
            // '<id>@@@@@@@'.
            sb.append("${if (filteredBannerCpmArray.isNotEmpty()) "${filteredBannerCpmArray[0]}@" else "@"}@@@@@")
        } else {
            MediationConstants.placementArray.forEach { p ->
                if (p == 2) {
                    sb.append("@")
                } else {
                    val cpmArray = decisionMaker.getSortedCpmArray(p, true)
                    val filteredCpmArray  = getLoadedAdUnitNameCpmArray(cpmArray)

                    if(filteredCpmArray.isNotEmpty()){

                        // A placement's top entry is written only when this unit appears somewhere
                        // in that placement's loaded list. Otherwise the slot stays empty, and the
                        // banner placement is always empty.
                        var loadedIndex = -1
                        filteredCpmArray.forEachIndexed { index, cpmNameString ->
                            if (cpmNameString.contains(adUnit.name)) {
                                loadedIndex = index; return@forEachIndexed
                            }
                        }
                        if(loadedIndex!=-1){
                            sb.append("${filteredCpmArray[0]}")
                        }
                    }
                    sb.append("@")
                }
            }
        }

        return sb.toString()
    }

    /**
     * Track when an ad unit is destroyed
     */
    fun destroyTracking(adUnit: AdUnit?, featureName: String, destroyReason: String, destroyGamePlacement: Int) {
        // The whole body runs inside ExecutorUtil.launchDefault. The unit and the decision maker
        // are therefore read when the task runs, not at call time, and exceptions are caught
        // inside the task.
        ExecutorUtil.launchDefault({
            try {
                if (!isInitialized || adUnit == null) {
                    Logger.d("Tracking:", "notInitialized/null: destroyTracking")
                    return@launchDefault
                }

                Logger.d("Tracking:", "destroyTracking: sending..")

                val trackAdType = adUnit.trackAdType
                val mediationSourceName =
                    MediationUtil.getMediationSourceName(adUnit.mediationSource)

                //Impressions showed in same placement for which destroy is called
                val impsSinceLoad =
                    historicalClient.getImpsSinceTimeStampForAdType(
                        adUnit.gamePlacement,
                        adUnit.loadTimeStamp
                    )
                // The rank is looked up in destroyGamePlacement, which can differ from the unit's
                // own gamePlacement used for the impression count.
                val trackF =
                    "$featureName@$destroyReason@$impsSinceLoad@${
                        decisionMaker.getAdUnitRankForPlacement(
                            destroyGamePlacement,
                            adUnit.name
                        )
                    }"
                // Same seven-value C layout as loadTracking and loadFail.
                val trackC =
                    "${adUnit.adTimeSinceRequest}@${adUnit.adTimeSinceRetry}@${adUnit.adTimeSinceLoad}@${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}"
                val trackAS = "${adUnit.loadedNetwork}@${MediationUtil.toNonScientificString(adUnit.cpm)}"
                val trackS = buildDestroyTrackingS(adUnit)
                sendUnifiedTracking(
                    "ad_tracking_admon_${mediationSourceName.lowercase()}",
                    trackAdType,
                    "destroy",
                    trackF,
                    trackC,
                    trackAS,
                    trackS
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        })
    }

    /**
     * Track when a game view request is made
     *
     */
    fun gameViewRequest(gamePlacement: Int) {
        try {
            if (!isInitialized) {
                Logger.d("Tracking:", "notInitialized: gameViewRequest:")
                return
            }

            Logger.d("Tracking:", "gameViewRequest: sending..")

            // Needs only a placement, not an ad unit, and sends the placement's name as the second
            // field.
            val deI = MediationUtil.getNameForGamePlacement(gamePlacement)
            val trackC = AdmonMediation.instance.applicationData.screen
            val trackF =
                "${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${historicalClient.getGameRequestCountForPlacement(gamePlacement)}"

            val cpmArray = decisionMaker.getSortedCpmArray(gamePlacement, true)
            val filteredCpmArray = getLoadedAdUnitNameCpmArray(cpmArray)

            //totalLoadedAdUnitsC, totalLoadedAdUnits
            val trackS = "${filteredCpmArray.size}@${filteredCpmArray.joinToString("#")}"
            // The top loaded entry, or empty when nothing is loaded. S above is then '0@'.
            val trackSS =
                if (filteredCpmArray.isNotEmpty()) filteredCpmArray[0] else ""

            sendUnifiedTracking("ad_tracking_admon", deI, "game_view_request", trackC, trackF, trackS, trackSS)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when initialization callback is received
     */
    fun initCallback() {
        // The init check sits outside the try here. Building the two status strings reads
        // decisionMaker and two network flags.
        if (!isInitialized) {
            Logger.d("Tracking:", "notInitialized: initCallback:")
            return
        }

        try {
            Logger.d("Tracking:", "initCallback: sending")

            val trackC = "${AdmonMediation.instance.applicationData.sessionNumOfTheDay}"
            val trackS = buildMediationSourceStatus()
            val trackSS = buildNetworkStatus()

            sendUnifiedTracking("ad_tracking_admon", "", "init_callback", "", trackC, trackS, trackSS)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Initialize unified tracking system with decision maker and historical client
     * 
     * @param historic Historical client for impression tracking
     */
    fun initialize(historic: HistoricalClient) {
        // If mediation has no decision maker yet, the !! throws before isInitialized is set. On a
        // first call, every guarded method then stays a no-op. Calling this again replaces both
        // references.
        decisionMaker = AdmonMediation.instance.mediation.multiMediationDecisionMaker!!
        historicalClient = historic
        isInitialized = true
    }

    /**
     * Track multi mediation ad unit initialization
     */
    fun multiMedAdUnitInit(adUnit: AdUnit?) {
        // The unit is checked for null and not read further. getAdTypeUnitsInfo must fill the map
        // before buildMediationSourceTrackingInfo reads it.
        if (adUnit == null) return

        //sourceName:adUnits@sourceName:adUnits@...
        val adUnitArray = mutableMapOf<Int, MutableList<String>>()
        getAdTypeUnitsInfo(adUnitArray)
        val trackC = "${AdmonMediation.instance.applicationData.sessionNumOfTheDay}"
        val trackS = buildMediationSourceTrackingInfo(adUnitArray)
        val trackSS = ""

        sendUnifiedTracking("ad_tracking_admon", "", "ad_unit_initialize", "", trackC, trackS, trackSS)
    }

    /**
     * Track multi mediation placement type information
     */
    fun multiMedPlacementTypeInfo(
        sdkEnabledForWifiUsers: Boolean,
        sdkEnabledForCurrentLocation: Boolean,
        isRewardEssential: Boolean
    ) {
        try {
            if (!isInitialized) {
                Logger.d("Tracking:", "notInitialized: placementTypeInfo:")
                return
            }

            Logger.d("Tracking:", "placementTypeInfo: sending..")

            // Differs from placementTypeInfo only in SS. Here SS lists the eligible-unit strings
            // per ad type; there it lists the configured units from getAdTypeUnitsInfo's return.
            // getAdTypeUnitsInfo still runs first so the map is filled for the second event.
            val adUnitArray = mutableMapOf<Int, MutableList<String>>()
            getAdTypeUnitsInfo(adUnitArray)
            val adTypeEligibleAdUnits = getEligibleAdUnitsForAllAdTypes()
            val placementEnabledStatus = getPlacementEnabledStatus(isRewardEssential)
            val sessionNumber = "${AdmonMediation.instance.applicationData.sessionNumOfTheDay}"

            val trackF = placementEnabledStatus.joinToString("@")
            val trackC = sessionNumber
            val trackS =
                "${AdmonMediation.instance.applicationData.currentPhase}@$sdkEnabledForWifiUsers@$sdkEnabledForCurrentLocation"
            val trackSS = adTypeEligibleAdUnits.joinToString("@")

            // Two events go out in order: placement_type_info, then ad_unit_initialize with the
            // per-source unit lists. If the first throws, the second is not sent.
            sendUnifiedTracking("ad_tracking_admon", "", "placement_type_info", trackF, trackC, trackS, trackSS)

            // sourceName:adUnits@sourceName:adUnits@...
            val trackSD = ""
            val trackSDt = buildMediationSourceTrackingInfo(adUnitArray)
            sendUnifiedTracking("ad_tracking_admon",
                eI = "",
                dI = "ad_unit_initialize",
                trackF = trackSD,
                trackC = sessionNumber,
                trackS = trackSDt,
                trackSS = ""
            )

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when an ad is paused
     *
     */
    fun pauseTracking(adUnit: AdUnit?, pauseReason: String) {
        try {
            if (!isInitialized || adUnit == null) {
                // Logs under its own tag, and its catch hands the exception to
                // admonConfig.logException instead of Logger.
                Logger.d("Audio: Caching", "unified: notInitialized/null: pauseTracking:")
                return
            }

            Logger.d("Audio: Caching", "unified: pauseTracking: sending..")

            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen
            val trackF = pauseReason
            val trackS = "${adUnit.loadedNetwork}"
            // Unit id and name are joined with '@' here, so they form two '@' tokens, unlike the
            // '.' join in loadFail.
            val trackSS = "${adUnit.adUnitId}@${adUnit.name}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "pause",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Track placement type information
     */
    fun placementTypeInfo(
        sdkEnabledForWifi: Boolean,
        sdkEnabledForCurrentLocation: Boolean,
        isRewardEssential: Boolean
    ) {
        try {
            if (!isInitialized) {
                Logger.d("Tracking:", "notInitialized: placementTypeInfo:")
                return
            }

            Logger.d("Tracking:", "placementTypeInfo: sending..")


            val adUnitArray = mutableMapOf<Int, MutableList<String>>()
            // The returned per-ad-type strings become SS of the first event, and the filled map
            // feeds the ad_unit_initialize event that follows.
            val returnStr = getAdTypeUnitsInfo(adUnitArray)
            val placementEnabledStatus = getPlacementEnabledStatus(isRewardEssential)

            val sessionNumber = "${AdmonMediation.instance.applicationData.sessionNumOfTheDay}"

            val trackF = placementEnabledStatus.joinToString("@")
            val trackC = sessionNumber
            val trackS =
                "${AdmonMediation.instance.applicationData.currentPhase}@$sdkEnabledForWifi@$sdkEnabledForCurrentLocation"
            val trackSS = returnStr.joinToString("@")

            sendUnifiedTracking("ad_tracking_admon", dI = "placement_type_info",
                eI = "",
                trackF = trackF,
                trackS = trackS,
                trackC = trackC,
                trackSS = trackSS)

            // sourceName:adUnits@sourceName:adUnits@...
            val trackSD = ""
            val trackSDt = buildMediationSourceTrackingInfo(adUnitArray)

            sendUnifiedTracking("ad_tracking_admon",
                eI = "",
                dI = "ad_unit_initialize",
                trackF = trackSD,
                trackC = sessionNumber,
                trackS = trackSDt,
                trackSS = ""
            )

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     *  track toaser postion
     *
     */
    fun toasterTracking(adUnit: AdUnit, uiVariant: String) {
        // Takes a non-null unit and reads only the unit and application data, so it does not
        // depend on initialize. The event name is logo_position, and F carries uiVariant.
        try {
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val trackC = AdmonMediation.instance.applicationData.screen
            val trackF = uiVariant
            val trackS = ""
            val trackSS = "${adUnit.adUnitId}.${adUnit.name}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "logo_position",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Track device volume percentage
     *
     */
    fun trackDeviceVolumePercentage(adUnitName: String, adLifeStatus: String) {
        if (!isInitialized) {
            Logger.d("Tracking:", "notInitialized/null: deviceVolume")
            return
        }

        // The volume percentage from DeviceUtil goes into F through toString. The ad unit name and
        // life status fill the two identifier fields.
        val trackS = DeviceUtil.getDeviceVolumePercentage()

        sendUnifiedTracking("ad_tracking_admon", adUnitName, adLifeStatus, trackS.toString(), "", "", "")
    }

    /**
     * Track user activity
     *
     */
    fun userActivityTracking(activityCount: Int) {
        // Sends only the activity count, in F, with the other three fields empty.
        sendUnifiedTracking(
            "ad_tracking_admon",
            eI = "ad_on_inactivity",
            dI = "user_active",
            trackF = activityCount.toString(),
            trackC = "",
            trackS = "",
            trackSS = ""
        )
    }

    /**
     * Track user inactivity
     *
     */
    fun userInactivityTracking(timeSpent: Long, isUserTouch: Boolean) {
        // C is 'touch@online', for example 'true@false' for a touch while offline. The time spent
        // goes into F.
        val color = "$isUserTouch@${DeviceUtil.isOnline()}"
        sendUnifiedTracking(
            "ad_tracking_admon",
            eI = "ad_on_inactivity",
            dI = "user_inactivity",
            trackF = timeSpent.toString(),
            trackC = color,
            trackS = "",
            trackSS = ""
        )
    }

    /**
     * Track when an ad view fails
     * 
     * Similar to loadFail but specifically for view/display failures
     */
    fun viewFailTracking(adUnit: AdUnit?, errorMessage: String) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: viewFailTracking:")
                return
            }

            Logger.d("Tracking:", "viewFailTracking: sending..")

            // The error text is cut to its first 50 characters, as in loadFail, and SS is the bare
            // unit id.
            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen
            val trackF =
                "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@${
                    historicalClient.getGameRequestCountForPlacement(
                        adUnit.gamePlacement
                    )
                }"
            val trackS = "${adUnit.loadedNetwork}@${errorMessage.take(50)}"
            val trackSS = adUnit.adUnitId

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "view_fail",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when an ad view is requested
     */
    fun viewRequest(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: viewRequest:")
                return
            }

            Logger.d("Tracking:", "viewRequest: sending..")

            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen

            // The loaded list is computed once and shared by both events, so view_request and
            // view_caching_cpm describe the same set of units.
            val cpmArray = decisionMaker.getSortedCpmArray(adUnit.gamePlacement, true)
            val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(cpmArray)

            val (trackF, trackS, trackSS) = buildViewRequestTrackingInfo(adUnit, loadedAdUnitNameCpmArray)
            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "view_request",
                trackC,
                trackF,
                trackS,
                trackSS
            )


            // Sent only after view_request has been sent without error, since both share one try
            // block.
            val (trackFC, trackSC, trackSSC) = buildViewCachingCpmTrackingInfo(adUnit, loadedAdUnitNameCpmArray)

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "view_caching_cpm",
                trackC,
                trackFC,
                trackSC,
                trackSSC
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when an ad is viewed
     */
    fun viewTracking(adUnit: AdUnit?, uacpm: Double, assumedCPMTimeStamp: Long) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: viewTracking:")
                return
            }

            Logger.d("Tracking:", "viewTracking: sending..")

            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen

            val cpmArray = decisionMaker.getSortedCpmArray(adUnit.gamePlacement, true)
            val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(cpmArray)

            val trackF =
                "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@${
                    historicalClient.getGameRequestCountForPlacement(
                        adUnit.gamePlacement
                    )
                }"
            // uacpm is passed as gaCpm, so S reports the given CPM and its multiplied value rather
            // than adUnit.cpm.
            val trackS = buildViewTrackingG(adUnit, loadedAdUnitNameCpmArray, uacpm)
            val trackSS = buildString {
                // adUnitName, trackSS
                append("${adUnit.adUnitId}@${adUnit.networkPlacement}@")

                // The time stamp is appended only when mediationAdType is not 2 and the stamp is
                // not -1. Otherwise SS ends with '@', as in '<id>@<placement>@'.
                if (adUnit.mediationAdType != 2 &&
                    assumedCPMTimeStamp != -1L) {
                    append(assumedCPMTimeStamp)
                }
            }

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "view",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    fun xButtonViewTracking(adUnit: AdUnit?, xButtonStartTime: Int) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "unified: notInitialized/null: xButton View Tracking:")
                Logger.d("Tracking:", "forceCloseButton: UnifiedTracking: xButtonViewTracking() - not initialized or adUnit is null")
                return
            }

            Logger.d("Tracking:", "unified: x button view tracking: sending..")
            Logger.d("Tracking:", "forceCloseButton: UnifiedTracking: xButtonViewTracking() called with xButtonStartTime: $xButtonStartTime")

            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            var trackC = AdmonMediation.instance.applicationData.screen
            // Game placements 8 and 9 get '.b2b' appended to the screen in C.
            if (adUnit.gamePlacement == 8 || adUnit.gamePlacement == 9) {
                trackC += ".b2b"
            }
            Logger.d("Tracking:", "forceCloseButton: UnifiedTracking: xButtonViewTracking() - gamePlacement: $trackAdType, mediationSource: $mediationSourceName, screen: $trackC")

            // Same layout as the grant events, plus the x button start time as the last value.
            val trackF =
                "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@${
                    historicalClient.getGameRequestCountForPlacement(
                        adUnit.gamePlacement
                    )
                }@${adUnit.adTimeSinceView}@${xButtonStartTime}"
            val trackS = adUnit.loadedNetwork
            val trackSS = "${adUnit.adUnitId}@${adUnit.networkPlacement}"

            Logger.d("Tracking:", "forceCloseButton: UnifiedTracking: xButtonViewTracking() - trackF: $trackF, trackS: $trackSS")

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "x_button_view",
                trackC,
                trackF,
                trackS,
                trackSS
            )

            Logger.d("Tracking:", "forceCloseButton: UnifiedTracking: xButtonViewTracking() - tracking sent successfully")

        } catch (e: Exception) {
            Logger.e("Tracking:", "forceCloseButton: UnifiedTracking: xButtonViewTracking() - exception occurred: $e")
            // The catch both logs the exception and forwards it to logException.
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Track when a grant is approved for a user
     */
    fun grantApprovedTracking(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: grantApprovedTracking:")
                return
            }

            Logger.d("Tracking:", "grantApprovedTracking: sending..")

            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen
            // Five request, session and count values plus the time since view. grantTracking
            // builds an identical payload and differs only in the event name.
            val trackF =
                "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@${
                    historicalClient.getGameRequestCountForPlacement(
                        adUnit.gamePlacement
                    )
                }@${adUnit.adTimeSinceView}"
            val trackS = adUnit.loadedNetwork
            val trackSS = "${adUnit.adUnitId}@${adUnit.networkPlacement}"

            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "grant_approved",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Track when a grant is provided to a user
     * 
     * This event is triggered when a user is provided a grant
     */
    fun grantTracking(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: grantTracking:")
                return
            }

            Logger.d("Tracking:", "grantTracking: sending..")

            val trackAdType = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationSourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
            val trackC = AdmonMediation.instance.applicationData.screen
            val trackF =
                "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}@${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@${
                    historicalClient.getGameRequestCountForPlacement(
                        adUnit.gamePlacement
                    )
                }@${adUnit.adTimeSinceView}"
            val trackS = adUnit.loadedNetwork
            val trackSS = "${adUnit.adUnitId}@${adUnit.networkPlacement}"

            // The payload matches grantApprovedTracking field for field, so only the 'grant' event
            // name tells the two apart.
            sendUnifiedTracking(
                "ad_tracking_admon_${mediationSourceName.lowercase()}",
                trackAdType,
                "grant",
                trackC,
                trackF,
                trackS,
                trackSS
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }
}
