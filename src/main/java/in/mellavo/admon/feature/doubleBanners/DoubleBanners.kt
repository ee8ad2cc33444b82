package `in`.mellavo.admon.feature.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.min
import kotlin.math.pow

/**
 *
 * related runtimes: admon_2_banner_on_tablets_set1, admon_2_banner_on_tablets_set2
 *
 * short desc: the feature aims at to show 2 separate cards of banner ad for tablet users
 *
 * callbacks:
 * 1. onAppResume: Shows the banners again
 * 2. onAppPause: Marks both positions as not to be shown
 * 3. onAdLoaded: Shows the loaded banner in a matching or free position
 * 4. onAdLoadFailed: Retry loading the banner with exponential back off
 *
 */

class DoubleBanners: FeatureInterface {

    private var featureEnabled: Boolean = false
    private var doubleBannersRuntime = DoubleBannersRuntime()
    private var bannerPlacementAtTop: Boolean = false
    private var shouldChangeBannerPosition: Boolean = false

    internal val shouldShow = mutableMapOf<String, Boolean>()
    internal val placementNameInView = mutableMapOf<String, String>()
    private val bannerShownAt = mutableMapOf<String, Long>()
    internal val nextBannerAt = mutableMapOf<String, Long>()
    private val lastShownBannerRefreshInterval = mutableMapOf<String, Int>()

    internal var _doubleBannersInterface: DoubleBannersInterface? = null
    internal var shouldShowFlutterBanner: Boolean = false // whether flutter banner is to be shown or not during show/hide

    /**
     * Below coroutine mutex to be grabbed while checking and showing a placement.
     */
    private val mutex1 = Mutex()



    /**
     * Below coroutine mutex to be grabbed refresh timers
     */
    private val mutex2 = Mutex()

    /**
     * Whether the banners are currently hidden; passed along when a banner is shown.
     */
    private var isHidden = true

    /**
     * Whether any banner position was to be shown when the app was paused.
     */
    private var showOnResume = false


    fun getIsFeatureEnabled(): Boolean {
        return featureEnabled
    }

    fun getIsMultipleBannersEligible(): Boolean {
        return doubleBannersRuntime.getMultipleBannersSwitch()
    }

    fun setDoubleBannersInterface(doubleBannersInterface: DoubleBannersInterface) {
        this._doubleBannersInterface = doubleBannersInterface
    }

    /** Callback for getting called once the sdkInitialized flag is true **/
    fun init() {
        _doubleBannersInterface?.initialiseAdUnits()

    }


    override suspend fun initialize() {
        Logger.d("Feature:", "doubleBanners: initialize")
        if(!loadRuntime()) {
            return
        }

        updateEligibility() // update user's feature eligibility
    }

    override fun loadRuntime():Boolean {
        // Both runtimes are joined with "##" into one string for loadRuntimes.
        val runtimeString = AdmonMediation.instance.admonConfig.getRuntime("admon_2_banner_on_tablets_set1") + "##" +
                AdmonMediation.instance.admonConfig.getRuntime("admon_2_banner_on_tablets_set2")
        val res = doubleBannersRuntime.loadRuntimes(runtimeString)
        FeatureHealth.checkRuntime("DoubleBanners", res, runtimeString, doubleBannersRuntime.toString())

        return res
    }


    override suspend fun updateEligibility() {
        // define neg reasons and details for adding error in health
        val reasonBuilder = StringBuilder()
        val detailsBuilder = StringBuilder()

        // current calendar days
        val currentCalendarDays = AdmonMediation.instance.applicationData.calendarDay

        // check platform of user. the feature is only applicable for android tablet/ios ipad users
        var eligible = true
        if (!AdmonMediation.instance.admonConfig.isTabletOrIPad) {
            Logger.d("Feature:", "doubleBanners: user is not tablet or iPad user")
            reasonBuilder.append("tablet_user")
            detailsBuilder.append(AdmonMediation.instance.admonConfig.isTabletOrIPad)
            eligible = false
        }

        if(doubleBannersRuntime.getRuntimeId() < 0) {
            Logger.d("Feature:", "doubleBanners: user not eligible because of variants")
            if(reasonBuilder.isNotEmpty()) reasonBuilder.append("@")
            reasonBuilder.append("runtime_variant")
            if(detailsBuilder.isNotEmpty()) detailsBuilder.append("@")
            detailsBuilder.append(doubleBannersRuntime.getRuntimeId())
            eligible = false
        }

        // a min diff of -1 also makes the user not eligible
        if(doubleBannersRuntime.getMinDiff() == -1 || currentCalendarDays < doubleBannersRuntime.getMinDiff()) {
            Logger.d("Feature:", "doubleBanners: user not eligible because of min diff")
            if(reasonBuilder.isNotEmpty()) reasonBuilder.append("@")
            reasonBuilder.append("calendar_day")
            if(detailsBuilder.isNotEmpty()) detailsBuilder.append("@")
            detailsBuilder.append(currentCalendarDays.toString() + "@" + doubleBannersRuntime.getMinDiff())
            eligible = false
        }


        FeatureHealth.checkEligibility("DoubleBanners", eligible, reasonBuilder.toString(), detailsBuilder.toString())

        if (!eligible) {
            return
        }

        // if eligible, set featureEnabled = true
        Logger.d("Feature:", "doubleBanners: user eligible for feature")
        // featureEnabled is never cleared in this class, so a later failed eligibility check does
        // not turn the feature off.
        featureEnabled = true
    }

    //================================================
    //                UTILS
    //================================================


    private fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnitBanner? = AdmonMediation.instance.mediation.getAdUnitForAdUnitId(
        adUnitId
    ) as? AdUnitBanner

    internal fun getBannerAdUnitForName(name: String): AdUnitBanner? = AdmonMediation.instance.mediation.getAdUnitForName(name) as? AdUnitBanner

    internal fun updateNameToAdUnitMap(banner: AdUnitBanner?) {
        if (null == banner) {
            return
        }
        AdmonMediation.instance.mediation.updateNameToAdUnitMap(banner)
    }

    private fun getFirstBannerName(): String {
        return "BANNER".lowercase() + "_0"
    }

    /** Position of a flutter banner (left/right) from its ad unit name */
    fun getPositionForFlutterAdUnit(adUnit: AdUnitBanner): String {
        // Any name other than banner_0 or banner_1 gives an empty position.
        return if (adUnit.name == "banner_0") {
            "left"
        } else if (adUnit.name == "banner_1") {
            "right"
        } else {
            ""
        }
    }

    private fun getFlutterAdUnitIdForPosition(position: String): String {
        val key = when (position) {
            "left" -> "banner_0"
            "right" -> "banner_1"
            else -> return ""
        }
        // An empty string is returned when no unit is registered for the position.
        val adUnitId = getBannerAdUnitForName(key) ?: return ""
        return adUnitId.adUnitId ?: ""
    }

    //================================================
    //                   UTILS
    //================================================

    /** Scheduleable task: called at the show interval, with the check of last banner show time */
    internal suspend fun checkAndShowPlacement(adUnitToShow: AdUnitBanner?, position: String) {

        // Kotlin's Mutex is not reentrant, so nothing inside this block may call
        // checkAndShowPlacement directly. Refresh tasks call it later, after the lock is released.
        mutex1.withLock {
            Logger.d("Feature:", "doubleBanners: checkAndShowPlacement: adUnitToShow - $adUnitToShow $position")

            /** check if the feature is enabled, else return **/
            if (!featureEnabled) {
                return
            }

            // a show from the game while the position is already set to be shown only updates the banner position
            if ((adUnitToShow == null && (shouldShow[position] ?: false))) {
                if(shouldChangeBannerPosition) {
                    _doubleBannersInterface?.changeBannersPosition(bannerPlacementAtTop)
                }
                return
            }

            // return only when appPause is true and user is eligible for multiple banners
            if(AdmonMediation.instance.applicationData.appPause && _doubleBannersInterface?.getIsUserEligibleForMultipleBanners() == true) {
                return
            }

            shouldShow[position] = true


            val adUnitIds: String = AdmonMediation.instance.mediation.getAdUnitIdWithBestLoadedCpm(
                2)
            val placementNameInView = placementNameInView
            Logger.d("Feature:", "doubleBanners: show: $adUnitToShow $adUnitIds $placementNameInView")


            var newElement: AdUnitBanner? = getBannerAdUnitForAdUnitId(adUnitIds)
            Logger.d("Feature:", "doubleBanners: show: ${newElement?.getJSONObject()}")

            val isShown: Boolean
            val currentTimeStamp = MediationUtil.getCurrentTimestamp()
            if (!MediationUtil.isValidString(placementNameInView[position])) {
                // The show is only attempted when a best-CPM unit was found. Its show time is
                // recorded before the show call.
                if (!(shouldShow[position] ?: false) || newElement == null) {
                    return
                }

                bannerShownAt[position] = currentTimeStamp  // current time
                isShown = showPlacement(newElement.adUnitId ?: "", position)
            } else {
                /** Behaviour when there is already a banner in view and show is being asked again
                 */
                val shownAt = bannerShownAt[position] ?: 0L
                val lastShownRefreshInterval = lastShownBannerRefreshInterval[position] ?: 0
                /**
                 * When an ad unit is pushed and the user is not eligible for multiple banners or the refresh interval
                 * has not passed since the latest show, only the ad unit already in view is shown again.
                 */
                if (adUnitToShow != null && (_doubleBannersInterface?.getIsUserEligibleForMultipleBanners() != true || currentTimeStamp < shownAt + lastShownRefreshInterval)) {
                    if (placementNameInView[position] == adUnitToShow.name) {
                        newElement = getBannerAdUnitForName(placementNameInView[position] ?: "") ?: return
                        newElement.showScheduled = false  // do not schedule the same ad unit for show if the call is coming again that means that it is already scheduled for
                                                          // refresh
                        updateNameToAdUnitMap(newElement)
                    } else {
                        return
                    }
                } else {
                    val elementInView = getBannerAdUnitForName(
                        placementNameInView[position] ?: ""
                    )
                    Logger.d("Feature:", "doubleBanners: going to check hide of " + elementInView?.name)

                    /**
                     * hide the banner in view when there is a new one to show,
                     * and show the banner in view again if it is still loaded
                     */
                    if (elementInView != null && newElement != null) {
                        _doubleBannersInterface?.hideBanner(
                            elementInView
                        ) // need to call fb sdk hide
                    }
                    // A still-loaded banner in view takes precedence over the best-CPM unit, so
                    // the same unit is shown again at this position.
                    if (elementInView != null && elementInView.loaded) {
                        elementInView.showScheduled = false
                        updateNameToAdUnitMap(elementInView)
                        newElement = elementInView
                    }
                }

                // The show time is updated only when there is a unit to show.
                isShown = if (newElement != null) {
                    bannerShownAt[position] = currentTimeStamp
                    showPlacement(
                        newElement.adUnitId ?: "",
                        position
                    )
                } else {
                    false
                }
            }

            if (isShown && _doubleBannersInterface?.getIsUserEligibleForMultipleBanners() == true && newElement != null) {
                /**
                 * when user is eligible for multiple banners, schedule a reload and a refresh for the shown banner
                 */
                lastShownBannerRefreshInterval[position] = getRefreshInterval()

                // The loadScheduled flag allows at most one pending reload timer per ad unit.
                if (!newElement.loadScheduled) {
                    newElement.loadScheduled = true
                    updateNameToAdUnitMap(newElement)
                    val bannerToLoad = newElement
                    val reloadInterval = getReloadInterval()
                    /** reload an ad unit */
                    ExecutorUtil.scheduleTask({
                        // Cleared before checkAndLoad because checkAndLoad refuses any banner
                        // whose loadScheduled is still true, so keeping it set would silently drop
                        // this reload.
                        bannerToLoad.loadScheduled = false
                        updateNameToAdUnitMap(bannerToLoad)
                        Logger.d(
                            "Feature:",
                            "doubleBanners: reload call for $position position ${bannerToLoad.name} at time ${
                                MediationUtil.getCurrentTimestamp()
                            }"
                        )
                        checkAndLoad(
                            bannerToLoad.adUnitId,
                            false,
                            "view"
                        )
                    }, (reloadInterval * 1000).toLong(), { e ->
                        Logger.e("Feature:", "doubleBanners: exception while performing reload call", e)
                    })
                }

                // The showScheduled flag allows at most one pending refresh timer per ad unit;
                // refreshCall's task clears it.
                if (!newElement.showScheduled) {
                    newElement.showScheduled = true
                    updateNameToAdUnitMap(newElement)
                    refreshCall(newElement, position)
                }
            }
        }
    }


    /** schedules a refresh call for ad unit when next show would be allowed to prevent
     * a single ad unit getting more than one refresh calls
     *
     * When the both are loaded, both have refresh calls but when schedule task wakes up, first left is checked for show, right is checked only
     * when left is refreshed or not allowed for show.
     * Thus would be a single show call per refresh intervals.
     */
    internal suspend fun refreshCall(banner: AdUnitBanner, position: String) {
        mutex2.withLock {
            // The next allowed show is the last show time plus the refresh interval. The same sum
            // is compared with getCurrentTimestamp when the task wakes, so both values must share
            // a unit.
            nextBannerAt[position] = (bannerShownAt[position] ?: 0L) + getRefreshInterval()
            val toShowTime = nextBannerAt[position] ?: 0L
            ExecutorUtil.scheduleTask({
                val leftBannerNextTime = nextBannerAt["left"] ?: 0L
                // A right refresh that wakes while left is due and still wanted is pushed back by
                // a full interval instead of showing, so only left is checked on that wake and the
                // two positions do not both refresh at once.
                if (position == "right" && leftBannerNextTime <= MediationUtil.getCurrentTimestamp() && (shouldShow["left"] ?: false)) {
                    /** next refresh for right banner call is triggered before triggering left banner call */
                    val rightAdUnit = getBannerAdUnitForName(placementNameInView["right"] ?: "")
                    rightAdUnit?.also {
                        refreshCall(rightAdUnit, "right")
                    }
                    return@scheduleTask
                }
                Logger.d(
                    "Feature:",
                    "doubleBanners: refresh call for $position position ${banner.name} at time ${MediationUtil.getCurrentTimestamp()}"
                )
                banner.showScheduled = false
                updateNameToAdUnitMap(banner)
                // showScheduled is cleared first so a later show can schedule again. The show
                // itself is skipped if the task woke before the computed show time.
                if (toShowTime > MediationUtil.getCurrentTimestamp()) return@scheduleTask
                if (shouldShow[position] ?: false) {
                    checkAndShowPlacement(banner, position)
                }
            }, (getRefreshInterval() * 1000).toLong(), { e ->
                Logger.e("Feature:", "doubleBanners: exception while performing refresh call", e)
            })
        }
    }

    /** Show requested from the game: flutter banners are shown directly at left and right,
     * otherwise left and right placements are checked and shown.
     */
    fun show(isFlutterAd: Boolean): Boolean {
        ExecutorUtil.launchDefault {
            Logger.d("Feature:", "doubleBanners: show: placement from game")
            if (isFlutterAd) {
                shouldShowFlutterBanner = true
                // Flutter banners skip checkAndShowPlacement and its mutex and are shown straight
                // at both positions.
                showPlacement("", "left", isFlutterAd)
                showPlacement("", "right", isFlutterAd)
            } else {
                checkAndShowPlacement(null, "left")
                checkAndShowPlacement(null, "right")
            }
        }
        // This returns true as soon as the work is launched, whatever the show outcome.
        return true
    }

    internal fun showPlacement(adUnitId: String, position: String, isFlutterAd: Boolean = false): Boolean {
        Logger.d("Feature:", "doubleBanners: showPlacement: adUnitId - $adUnitId isFlutterAd=$isFlutterAd")

        /**
         * return false if feature is not enabled
         */
        if (!featureEnabled) {
            return false
        }

        var shownAdUnitId = adUnitId

        if (isFlutterAd) {
            // for flutter ads, the banner view is created with the ad unit mapped to the position
            val flutterAdUnitId = getFlutterAdUnitIdForPosition(position)
            shownAdUnitId = flutterAdUnitId
            // A flutter show fails unless banner_0 or banner_1 is registered for that position.
            val setAdUnit = getBannerAdUnitForAdUnitId(shownAdUnitId) ?: return false
            _doubleBannersInterface?.createBannerAdView(setAdUnit, true)
        }

        if (shouldChangeBannerPosition) {
            _doubleBannersInterface?.changeBannersPosition(bannerPlacementAtTop, isFlutterAd)
        }

        val _adUnit = if (isFlutterAd) _doubleBannersInterface?.getFlutterBannerAdUnit(shownAdUnitId) else getBannerAdUnitForAdUnitId(shownAdUnitId)
        if (null == _adUnit) {
            Logger.d("Feature:", "doubleBanners: adUnit not present for banner in show $shownAdUnitId")
            return false
        }

        Logger.d(
            "Feature:",
            "doubleBanners: Coming here to show banner ad at $position for ${_adUnit.name} at time ${MediationUtil.getCurrentTimestamp()}"
        )

        if (_adUnit.loadInProgress) {
            Logger.d("Feature:", "doubleBanners: Load already in progress $shownAdUnitId")
            return false
        }

        // An unloaded unit starts a load and returns false. The show then happens from onAdLoaded
        // once the load completes.
        if (!_adUnit.loaded) {
            Logger.d("Feature:", "doubleBanners: adUnit not loaded $shownAdUnitId")
            checkAndLoad(
                shownAdUnitId,
                false,
                "force_retry_request",
                isFlutterAd
            ) // adUnit is not loaded, check load and return
            return false
        }

        /**
         * If placement is shownm,
         * a) Set placement in view as the showing placement.
         * b) count the ad unit view and set position
         * c) set view timestamp and reset revenue and loaded state
         */
        if (!isFlutterAd) {
            // Flutter banners are not recorded in placementNameInView, so their hide looks the
            // unit up by position instead.
            placementNameInView[position] = _adUnit.name ?: ""
        }
        _adUnit.incViewCount()
        _adUnit.position = position
        _doubleBannersInterface?.showBanner(_adUnit, isFlutterAd, position, isHidden)
        _adUnit.setViewTimeStamp()
        _adUnit.revenue = 0.0
        // Marking the unit not loaded after a show makes the next checkAndLoad request a new ad
        // instead of refusing it as already loaded.
        _adUnit.loaded = false
        updateNameToAdUnitMap(_adUnit)
        // The value passed to showBanner is the state before this show, so only the first show
        // after a hide receives true.
        isHidden = false
        return true
    }

    /**
    Hides left, then right; both are always processed.
     */
    fun hide(isFlutterAd: Boolean = false): Boolean {
        Logger.d("Feature:", "doubleBanners: hide from game isFlutterAd=$isFlutterAd")
        // Both positions are always processed, and the result is true only if both were hidden.
        val isHidden = checkAndHide("left", isFlutterAd) and checkAndHide("right", isFlutterAd)

        // This flag is used to internally hide/ show appOpen banner in load method.
        this.isHidden = true
        // A hide from the game also cancels the show pending from a pause.
        showOnResume = false

        return isHidden
    }

    /** gets called when a banner load fails;
     * schedules a retry with exponential back off when the user is eligible for multiple banners
     */
    fun onAdLoadFailed(adUnitId: String) {
        if (!getIsFeatureEnabled()) {return}
        Logger.d("Feature:", "doubleBanners: Banner load failed $adUnitId")

        val mediationRef = AdmonMediation.instance.mediation
        val decisionMakerRef = mediationRef.decisionMaker

        // get the banner from adUnit
        val banner = decisionMakerRef?.getAdUnitForAdUnitId(adUnitId)
        if (null == banner) {
            Logger.w("Feature:", "doubleBanners: adUnit not present for banner in onAdLoadFailed $adUnitId")
            return
        }

        /** when user is eligible for multiple banners.
         *  do exponential back off for failed request.
         */
        if (_doubleBannersInterface?.getIsUserEligibleForMultipleBanners() == true) {
            val count: Int = banner.retryCount
            // Back-off doubles per retry and is capped at 2^6 seconds: retryCount 0 waits 1000 ms,
            // 3 waits 8000 ms, and 10 or more waits 64000 ms. retryCount is only read here, not
            // changed.
            val retryTime = ((2.0.pow(min(6.0, count.toDouble())))*1000).toLong()
            ExecutorUtil.scheduleTask({
                checkAndLoad(
                    banner.adUnitId,
                    true,
                    "retry_request"
                )
            }, retryTime, { e ->
                Logger.e("Feature:", "doubleBanners: exception while scheduling load call after load fail", e)
            })
        }
    }

    /** checks if the banner which is loaded, is shownabe and the view in which is is shown is not already occupied.
    Logic:
    1. loaded banner == left or left is empty, show in left
    2. else if loaded banner == right or right is empty, show in right
     */

    fun onAdLoaded(banner: AdUnitBanner?) {
        /** return if featureEnabled is false */
        if (!getIsFeatureEnabled()) {
            return
        }

        if (null == banner) {
            Logger.w("Feature:", "doubleBanners: adUnit not present for banner in onAdLoaded")
            return
        }
        val adUnitId = banner.adUnitId
        val placementNameInView = placementNameInView
        val isFlutterAd = banner.isFlutterBanner
        Logger.d(
            "Feature:",
            "doubleBanners: adsSdk: onAdLoaded: $adUnitId and currently showing: $placementNameInView $isFlutterAd"
        )


        // Show the flutter banner at its position when it is loaded
        if (shouldShowFlutterBanner && banner.isFlutterBanner) {
            val showPosition = getPositionForFlutterAdUnit(banner)
            showPlacement(banner.adUnitId ?: "", showPosition, isFlutterAd = true)
            return
        }


        /** return if shouldShow for position is false
         *  the below acts like a gate of show for stl banner
         * */
        if (!(shouldShow["left"] ?: false)) {
            // Both positions must be marked to show. onAppPause clears both, so banners that load
            // while paused are not shown.
            return
        }
        if (!(shouldShow["right"] ?: false)) {
            return
        }

        ExecutorUtil.launchDefault {
            // position in which ad unit is to be shown
            val position: String

            /** when banner is left ad unit */
            if (banner.name == placementNameInView["left"]  || !MediationUtil.isValidString(placementNameInView["left"])) {
                position = "left"
            }
            /** when banner is right ad unit */
            else if (banner.name == placementNameInView["right"] || !MediationUtil.isValidString(placementNameInView["right"])) {
                position = "right"
            } else {
                return@launchDefault
            }

            // Only multiple-banner users go through the mutex-guarded path with reload and refresh
            // scheduling; others get a plain show.
            if (_doubleBannersInterface?.getIsUserEligibleForMultipleBanners() == true) {
                checkAndShowPlacement(banner, position)
            } else {
                showPlacement(banner.adUnitId ?: "", position)
            }
        }
    }

    fun onAppPause() {
        if(!getIsFeatureEnabled())
            return
        showOnResume = showOnResume || true == shouldShow["left"] || true == shouldShow["right"]
        shouldShow["left"] = false
        shouldShow["right"] = false
    }

    fun onAppResume() {
        if (!getIsFeatureEnabled()) {
            return
        }
        // One show(false) covers both positions, because show checks left and right.
        if (showOnResume) {
            showOnResume = false
            show(false)
        }

        /** If flutter app ad is set to show from the beginning, show flutter banner here */
        if (shouldShowFlutterBanner) show(true)
    }

    fun checkAndLoad(
        adUnitId: String?,
        forceSetCeil: Boolean,
        requestReason: String,
        isFlutterAd: Boolean = false
    ): Boolean {
        Logger.d("Feature:", "doubleBanners: checkAndLoad: adUnitId - $adUnitId forceSetCeil - $forceSetCeil")
        /**
         * return false if feature is not enabled
         */
        if (!featureEnabled) {
            return false
        }
        Logger.d("Feature:", "doubleBanners: Calling to load banner $adUnitId")
        // get banner adUnit obj for adUnitId
        val banner = if(!MediationUtil.isValidString(adUnitId)) {
            // If AdUnitId is null or empty, initialise with first banner.
            getBannerAdUnitForName(getFirstBannerName())
        } else if (isFlutterAd) {
            _doubleBannersInterface?.getFlutterBannerAdUnit(adUnitId!!)
        } else {
            getBannerAdUnitForAdUnitId(adUnitId!!)
        }

        if (banner == null) {
            Logger.d(
                "Feature:",
                "doubleBanners: adUnit not present for multiple banner in load $adUnitId"
            )
            return false
        }


        if (banner.loadInProgress) {
            Logger.d("Feature:", "doubleBanners: Load is in progress $adUnitId")
            return false
        }

        if (banner.loadScheduled) {
            Logger.d("Feature:", "doubleBanners: Load is already scheduled $adUnitId")
            return false
        }

        if (banner.loaded) {
            Logger.d("Feature:", "doubleBanners: Banner already loaded")
            return false
        }

        // updateDataBeforeRequest before the request call
        banner.updateDataBeforeRequest(requestReason)
        /** Add load in progress */
        banner.loadInProgress = true
        /** Setting the request timestamp */
        banner.setRequestTimeStamp()
        updateNameToAdUnitMap(banner)

        Logger.d("Feature:", "doubleBanners: Load call for $adUnitId")
        val res = _doubleBannersInterface?.loadBanner(banner, forceSetCeil, requestReason, isFlutterAd) ?: false

        /** If any banner has been hidden, then hide both ads because both will be hidden */
        if (shouldShow["left"] == false || shouldShow["right"] == false) {
            checkAndHide("left", isFlutterAd)
            checkAndHide("right", isFlutterAd)
        }

        return res
    }

    private fun checkAndHide(position: String, isFlutterAd: Boolean = false): Boolean {
        Logger.d("Feature:", "doubleBanners: hide")
        if (!featureEnabled) {
            return false
        }

        if (isFlutterAd) {
            shouldShowFlutterBanner = false
        } else {
            shouldShow[position] = false
        }

        Logger.d("Feature:", "doubleBanners: Coming here to hide banner ad $placementNameInView")

        // An empty position counts as already hidden.
        if (!isFlutterAd && !MediationUtil.isValidString(placementNameInView[position])) {
            return true
        }

        // get the banner adUnit for the banner nme in view
        val _adUnit = if(isFlutterAd) _doubleBannersInterface?.getFlutterBannerAdUnit(getFlutterAdUnitIdForPosition(position)) else getBannerAdUnitForName(
            placementNameInView[position] ?: ""
        )

        if (null == _adUnit) {
            Logger.w("Feature:", "doubleBanners: adUnit not present for banner in hide $placementNameInView")
            return false
        }
        // The name is cleared before the hide call so a later show treats the position as free.
        if (!isFlutterAd) placementNameInView[position] = ""

        _doubleBannersInterface?.hideBanner(_adUnit, isFlutterAd)
        return true
    }

    /** sets whether banners are to be placed at the top, applied on the next show **/
    fun changePosition(bannerPlacementAtTop: Boolean) {
        // This flag is never reset here, so once set, every later show re-applies the position.
        shouldChangeBannerPosition = true
        this.bannerPlacementAtTop = bannerPlacementAtTop
    }

    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        _doubleBannersInterface?.updateAdUnit(placementName, adUnitIds)
    }

    fun getReloadInterval(): Int {
        // Return this refresh interval ONLY if Limited Ad types is eligible and if it has a valid refresh rate
        // Check for the phase user is in
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            val refreshIntervalDynamic = AdmonMediation.instance.featureController.limitedAdTypesInit.getBannerRefreshRate()
            // The dynamic rate applies only from phase 2 onward and only when it is positive;
            // otherwise the interface interval plus the runtime extra is used.
            if (currentPhase >= 2 && refreshIntervalDynamic > 0) {
                return refreshIntervalDynamic
            }
        }

        // Used as seconds (multiplied by 1000 for the timer). With no interface set, only the
        // runtime's additional interval remains.
        return (_doubleBannersInterface?.bannerReloadInterval ?: 0) + doubleBannersRuntime.getAdditionalReloadInterval()
    }

    private fun getRefreshInterval(): Int {
        // Return this refresh interval ONLY if Limited Ad types is eligible and if it has a valid refresh rate
        // Check for the phase user is in
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            val refreshIntervalDynamic = AdmonMediation.instance.featureController.limitedAdTypesInit.getBannerRefreshRate()
            if (currentPhase >= 2 && refreshIntervalDynamic > 0) {
                return refreshIntervalDynamic
            }
        }

        // Same rule as getReloadInterval: a dynamic rate from phase 2 if positive, else the
        // interface interval plus the runtime extra, in seconds.
        return (_doubleBannersInterface?.bannerRefreshInterval ?: 0) + doubleBannersRuntime.getAdditionalRefreshInterval()
    }

}
