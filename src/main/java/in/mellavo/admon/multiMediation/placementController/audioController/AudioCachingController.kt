/*
 * Caches audio ads in two phases: it initializes eligible audio ad units one at a time, and later
 * picks and shows the best loaded one. initialize() must run first; it passes the eligible names
 * to initializeAdUnits, which spaces the units apart with fixed pauses and memory checks. At show
 * time, getSortedAdUnitNames ranks loaded units by effective CPM. isAnyAdAvailable and
 * showAnyAdAvailable both use that ranking with the device-volume gate in isSoundCheckPassed. Ad
 * units are looked up by name through the shared decisionMaker.
 */
package `in`.mellavo.admon.multiMediation.placementController.audioController

import `in`.mellavo.admon.mediation.MediationDecisionMaker
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.AudioMobAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.coroutines.delay

class AudioCachingController(private val decisionMaker: MediationDecisionMaker) {

    /**
     * Guards initialize() so a second call does nothing; it is public, so other code can read or
     * reset it.
     */
    var isInitialized = false

    /**
     * Works through the names in list order. The first unit starts at once; each later one first
     * waits in waitForMinMemoryAvailable. The waitInBetween seconds are passed into initAdUnit and
     * are also slept after each successful init.
     */
    private suspend fun initializeAdUnits(adUnitsToInitialize: List<String>, waitInBetweenSeconds: Int) {
        var waitInBetween = waitInBetweenSeconds

        Logger.d("Audio: Caching", "audioController: initializing audio adUnits.")

        // An empty eligible list turns off the caching feature before returning, so no unit is
        // initialized.
        if (adUnitsToInitialize.isEmpty()) {
            Logger.d("Audio: Caching", "audioController: adUnits empty, returning.")
            AudioAdsCaching.disableAudioAdsCachingFeature()
            return
        }

        Logger.d("Audio: Caching", "audioController: starting adUnit initialization")
        var i = 0
        for(adUnitName in adUnitsToInitialize) {
            // The first ad will be initialized immediately.
            if(i != 0) {
                waitForMinMemoryAvailable(waitInBetween, adUnitName)
            }

            Logger.d("Audio: Caching", "audioController: initializing adUnit: $adUnitName")

            // 7 = audio rewarded, 8 = audio skippable.
            val status : Boolean = when (MediationUtil.getAdTypeForAdUnitName(adUnitName)) {
                // Any ad type other than 7 or 8 counts as a failed init and gets no pause
                // afterwards.
                7 -> decisionMaker.audioAdRewardedModel.initAdUnit(adUnitName, waitInBetween)
                8 -> decisionMaker.audioAdSkippableModel.initAdUnit(adUnitName, waitInBetween)
                else -> false
            }
            Logger.d("Audio: Caching", "audioController: InitStatus: $adUnitName::$status")

            // Only a successful init earns the pause; with the 15 s from initialize(), three
            // successes add 45 s of delay.
            if(status) {
                delay(waitInBetween * 1000L)
            }
            i++
        }
    }

    /**
     * Polls available memory with exponential backoff until the threshold for this unit's ad type
     * is met. Rewarded units need at least 1000 and skippable units at least 500, as reported by
     * DeviceUtil.getAvailableMemory.
     */
    private suspend fun waitForMinMemoryAvailable(waitInBetweenSeconds: Int, adUnitName: String) {
        var waitTimeInSeconds = 2L
        val maxWaitTimeInSeconds: Long = 64
        while(true) {
            val memoryAvailable = DeviceUtil.getAvailableMemory()
            Logger.d("Audio: Caching", "audioController: currMemoryAvailable = $memoryAvailable")
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 7) {
                if (memoryAvailable >= 1000) {
                    Logger.d("Audio: Caching", "audioController: waitForMinMemoryAvailable audio rewarded and memory >= 1000, returning")
                    return
                }
            } else if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 8 && memoryAvailable >= 500) {
                Logger.d("Audio: Caching", "audioController: waitForMinMemoryAvailable audio skippable and memory >= 500, returning")
                return
            }

            Logger.d("Audio: Caching", "audioController: currMemoryAvailable is not sufficient, waiting for $waitTimeInSeconds seconds")

            // Wait for 'waitTimeInSeconds' seconds.
            delay(waitTimeInSeconds * 1000)

            // Double the wait time while it is below the maximum.
            if (waitTimeInSeconds < maxWaitTimeInSeconds) {
                // Across failed checks the sleeps run 2, 4, 8, 16, 32, 64 s, and then stay at 64 s
                // for every check after that.
                waitTimeInSeconds *= 2
                // Make sure it caps at the maximum.
                if (waitTimeInSeconds > maxWaitTimeInSeconds) {
                    waitTimeInSeconds = maxWaitTimeInSeconds
                }
            }
        }
    }

    /**
     * Closes at most one ad; Odeeo is checked first, so AudioMobAds is only closed when no Odeeo
     * ad is playing.
     */
    fun forceCloseAd() {
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: forceCloseAudioAd")
        if(OdeeoAds.getIsAdPlaying()) {
            OdeeoAds.forceCloseAd()
        } else if(AudioMobAds.getIsAdPlaying()) {
            AudioMobAds.forceCloseAd()
        }
    }

    fun getSortedAdUnitNames(): List<String> {
        val rewardedMultiplier = AudioAdsCaching.getRewardedMultiplier()
        // Keeps only eligible names whose ad unit resolves and reports loaded == true, so unloaded
        // or unknown names never reach the ranking.
        val eligibleAdUnitNamesUnsorted =
            AudioAdsCaching.getEligibleAdUnits()
                // Filter the ones which are already loaded.
                .filter { decisionMaker.getAdUnitForAdUnitName(it)?.loaded == true }

        // Sort the list based on CPM in descending order
        // Get the list in sorted order of their cpm descending.
        // For eg: if CPMs of adUnit1, adUnit2, adUnit3 are 6, 3, 9,
        // The list will be: adUnit3, adUnit1, adUnit2
        val sortedAdUnitNames = eligibleAdUnitNamesUnsorted.sortedWith(Comparator {
                // Effective CPM is the raw CPM, times the rewarded multiplier for type 7. For
                // example, a rewarded unit with CPM 4 and multiplier 2 scores 8 and beats a
                // skippable unit at 6; a name that no longer resolves scores 0.0.
                adUnitName1,
                adUnitName2
            ->
            val cpm1 =  decisionMaker.getAdUnitForAdUnitName(adUnitName1)?.run {
                if(this.mediationAdType == 7) {
                    this.cpm * rewardedMultiplier
                } else {
                    this.cpm
                }
            } ?: 0.0

            val cpm2 =  decisionMaker.getAdUnitForAdUnitName(adUnitName2)?.run {
                if(this.mediationAdType == 7) {
                    this.cpm * rewardedMultiplier
                } else {
                    this.cpm
                }
            } ?: 0.0
            // The arguments are swapped so the order is descending. sortedWith is stable, so units
            // with equal scores keep their eligible-list order.
            return@Comparator compareValues(cpm2, cpm1)
        })
        Logger.d("Audio: Caching", "audioController: sortedAdUnitNames = $sortedAdUnitNames")
        return sortedAdUnitNames
    }

    suspend fun initialize() {
        if(isInitialized) return
        // Set before any suspension point, so a concurrent or repeated call returns immediately.
        // The flag stays true even if the setup below is cancelled partway.
        isInitialized = true

        Logger.d("Audio: Caching", "audioController: controller initialize")

        val eligibleAdUnitNames = AudioAdsCaching.getEligibleAdUnits()

        // Runs after the eligible list has been read, so that list does not depend on this load.
        AudioInfra.loadJsonAdUnits()

        Logger.d("Audio: Caching", "audioController: eligibleAdUnits to init = $eligibleAdUnitNames")

        // Initialize all eligible ad units.
        val waitInBetweenSeconds = 15
        initializeAdUnits(eligibleAdUnitNames, waitInBetweenSeconds)
    }

    /**
     * Returns a pair: the first value is whether any ranked unit resolves, and the second is
     * whether any ranked unit also passes the volume check. Both are false when nothing is loaded.
     */
    fun isAnyAdAvailable(): Pair<Boolean, Boolean> {
        val sortedAdUnitNames = getSortedAdUnitNames()
        if(sortedAdUnitNames.isEmpty()) {
            return Pair(false, false)
        }

        val loadAnyAd = sortedAdUnitNames.any { decisionMaker.getAdUnitForAdUnitName(it) != null }

        val showAnyAd = sortedAdUnitNames.any {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(it)
            return@any adUnit != null && isSoundCheckPassed(adUnit)
        }

        return Pair(loadAnyAd, showAnyAd)
    }

    /**
     * Picks a volume threshold by mediation source and ad type. Source 2 reads index 0 of the
     * matching list and source 7 reads index 1. Any other source, ad type, or a list that is too
     * short gives no threshold, and the check fails.
     */
    fun isSoundCheckPassed(adUnit: AdUnit): Boolean {
        // Numbers between 0 - 100
        val deviceVolumePercentage = DeviceUtil.getDeviceVolumePercentage()

        val source = adUnit.mediationSource
        val adName = adUnit.mediationAdType
        Logger.d("Audio: Caching", "source = $source")
        Logger.d("Audio: Caching", "adName = $adName")

        val rewardedSoundLimitList = AudioAdsCaching.getSoundLimitForRewardedAds()
        val skippableSoundLimitList = AudioAdsCaching.getSoundLimitForSkippableAds()

        // Source 2 uses the first limit of each list, source 7 the second.
        val soundLimit = when(source) {
            2 -> {
                if(adName == 7 && rewardedSoundLimitList.isNotEmpty()) {
                    rewardedSoundLimitList[0]
                } else if(adName == 8 && skippableSoundLimitList.isNotEmpty()){
                    skippableSoundLimitList[0]
                } else {
                    null
                }
            }
            7 -> {
                if(adName == 7 && rewardedSoundLimitList.size > 1) {
                    rewardedSoundLimitList[1]
                } else if(adName == 8 && skippableSoundLimitList.size > 1){
                    skippableSoundLimitList[1]
                } else {
                    null
                }
            }
            else -> null
        }

        Logger.d("Audio: Caching", "device volume = $deviceVolumePercentage")
        Logger.d("Audio: Caching", "soundLimit required = $soundLimit")

        // A device at 40% volume fails against a limit of 50 and passes against a limit of 40,
        // since the comparison is inclusive.
        return soundLimit != null && deviceVolumePercentage >= soundLimit
    }

    /**
     * Tries ranked units from the highest effective CPM down and stops at the first one that shows
     * successfully. It returns false if the list is empty or every unit is skipped or fails.
     */
    fun showAnyAdAvailable(): Boolean {
        val sortedAdUnitNames = getSortedAdUnitNames()

        if(sortedAdUnitNames.isEmpty()) {
            Logger.d("Audio: Caching", "audioController: showAnyAdAvailable: no ad unit is available to show ad")
            return false
        }

        // Loop for each adUnit and call show.
        for(adUnitName in sortedAdUnitNames) {
            // Check sound limit.
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: continue
            // A unit that fails the volume check is tracked with the current volume, source and ad
            // type, then skipped so a lower-ranked unit can still be tried.
            if(!isSoundCheckPassed(adUnit)) {

                val deviceVolumePercentage = DeviceUtil.getDeviceVolumePercentage()
                val sourceName = MediationUtil.getMediationSourceName(adUnit.mediationSource)
                val adNameForTracking = MediationUtil.getTrackAdType(adUnit.mediationAdType)
                val deviceVolumePercentageString = "$deviceVolumePercentage"
                TrackingManager.instance.track(
                    "ad_tracking_audio",
                    "AudioAdsCaching",
                    "sound_check_failed",
                    adUnitName,
                    deviceVolumePercentageString,
                    sourceName,
                    adNameForTracking
                )
                Logger.d("Audio: Caching", "audioController: showAnyAdAvailable: sound check failed for $adUnitName")
                continue
            }

            // A false result just moves on to the next-ranked unit rather than ending the loop.
            val result = decisionMaker.checkAndShowAd(adUnitName, 6)
            if(result) return true
        }
        return false
    }
}
