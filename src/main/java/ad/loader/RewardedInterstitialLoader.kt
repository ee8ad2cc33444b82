/*
 * Loads a rewarded interstitial ad for one request by walking a chain of SSPs, with an optional
 * bid round first. loadRewardedAd passes a frequency-cap check into loadAds, which filters and
 * sorts the SSPs and hands each chosen SSP to loadSspWaterfall and then loadSspAd. Each load gets
 * a RequestState whose AtomicBoolean is shared with its timeout task, so only the first of load,
 * failure or timeout acts on the guarded paths. Failures move to the next SSP through
 * retryOnFailure, or are counted per request id in loadIfAllBidsDone until the batch is done.
 * loadWithFallbackSsp then tries an in-house ad, and after that either schedules a backed-off
 * retry or completes. Arguments are passed by position, and several calls place a value in a
 * parameter with a different name, so one value can carry different names along the chain.
 */
package ad.loader

import ads.cache.AdCache
import ads.cache.AdHelper
import ads.cache.AdReturnTracker
import ads.cache.AdStatsTracker
import ads.cache.AdUnitUtils
import ads.cache.ErrorReporter
import ads.cache.FreqCapHelper
import ads.cache.FrequencyCapper
import ads.cache.MaxBidLoader
import ads.cache.ParallelAdCounter
import ads.cache.SspFloorPrice
import ads.cache.SspSelector
import ads.cache.isValid
import ads.cache.resetIfSameSsp
import ads.cache.addToCache
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/** This loader's names for the SSP's impression record and its revenue record. */
private typealias SspAdLoadCallback = SspInteractionTask
private typealias SspRewardCallback = RevenueCallback

/**
 * Has no fields of its own. Most calls back into the loader go through
 * CrackleRewardedInterstitialAd.adLoader, while RequestState calls the outer instance that created
 * it.
 */
class RewardedInterstitialLoader {
  /**
   * Picks the SSPs for one step of the chain and starts them. sspAttempt is the index in the
   * sorted list where this step begins, and attempt counts retries after an empty list.
   * addOnSspLimit is passed down and arrives as the auctionCount that loadWithFallbackSsp checks
   * against maxRetries. Both bid callbacks re-enter with sspSkipBidding true, so a bid round that
   * returns is not repeated later in the same chain.
   */
  fun loadAds(
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadFallback: Boolean,
    onComplete: () -> Unit,
    attempt: Int,
    sspAttempt: Int,
    mediationRecord: MediationRecord,
    sspSkipBidding: Boolean,
    adError: AdsError,
    addOnSspLimit: Int,
  ) {
    try {
      // Keeps SSPs that are enabled for this ad unit and can serve this format or bid, leaving out
      // the entry keyed "13", which loadWithFallbackSsp uses with in-house info. It then keeps
      // only SSPs with an ad unit at the highest of three floors that are not frequency capped.
      // Example: a caller floor of 0.5, a record price of 1.2 and a minimum of 0.8 check ad units
      // at 1.2.
      val availableSspList =
        AdCache.sspsByName
          .filter {
            adUnitInfo.sspConfig.enabledSsps.contains(it.key) &&
              it.key != "13" &&
              (it.value.isRewardedInterstitialSupported || it.value.isBidSupported)
          }
          .filter {
            AdUnitUtils.hasFloorPriceAdUnit(
              adUnitInfo,
              context,
              it.value,
              maxOf(floorPrice, maxOf(mediationRecord.price, adUnitInfo.minFloorPrice))
            )
          }
          .filter {
            !FreqCapHelper.isFrequencyCapped(it.key, adUnitInfo)
          }

      if (availableSspList.isNotEmpty()) {
        // In sequential mode with bidding still allowed, bid-capable SSPs take part only through
        // one bid round, and the winner comes back as the mediation record.
        if (adUnitInfo.parallelCount == 1 && sspSkipBidding.not()) {
          val sspList =
            availableSspList
              .filter { it.value.isBidSupported }
              .values
              .toMutableList()
          if (sspList.isNotEmpty()) {
            val sortedSsp =
              SspSelector.sortSsps(sspList, adUnitInfo, "", mediationRecord, floorPrice)
            // Either result restarts loadAds with sspSkipBidding true. An error keeps the old
            // mediation record and stores the error. A bid replaces the record, so its price
            // raises the floor filter above and its network becomes the target once the waterfall
            // runs out.
            MaxBidLoader.requestBids(
              context,
              sortedSsp,
              listOf(AdFormat.RI),
              adUnitInfo,
              loadFallback,
              { err -> loadAds(context, adUnitInfo, adrequestId, adListener, crackleUserRewardListener, floorPrice, loadFallback, onComplete, attempt, sspAttempt, mediationRecord, true, err, addOnSspLimit) },
              { bid -> loadAds(context, adUnitInfo, adrequestId, adListener, crackleUserRewardListener, floorPrice, loadFallback, onComplete, attempt, sspAttempt, bid, true, adError, addOnSspLimit) }
            )
            // Without this return, the non-bid waterfall would start at the same time as the bid
            // round.
            return
          }
        }
        // In sequential mode, bid-capable SSPs never enter the waterfall list and are reached only
        // through the bid round and the mediation record. In parallel mode, every available SSP is
        // loaded directly.
        val unsortedSspList =
          if (adUnitInfo.parallelCount == 1) {
            availableSspList
              .filter { !it.value.isBidSupported }
              .values
              .toMutableList()
          } else {
            availableSspList.values.toMutableList()
          }
        val sspList =
          SspSelector.sortSsps(unsortedSspList, adUnitInfo, adrequestId, mediationRecord, floorPrice)
        // The sequential id joins the mediation network, the sorted waterfall names and the other
        // bid-capable names. For example, network A, waterfall B and C, and bidders A and D give
        // "ABCD". Parallel mode sorts the list with SspComparator and joins it through
        // AdNameExtractor.
        var auctionId =
          if (adUnitInfo.parallelCount == 1) {
            StringBuilder()
              .apply {
                append(mediationRecord.network)
                sspList.forEach {
                  append(it.ssp.name)
                }
                availableSspList.filter {
                  it.value.isBidSupported &&
                    it.value.name != mediationRecord.network
                }.forEach {
                  append(it.value.name)
                }
              }
              .toString()
          } else {
            sspList.sortedWith(SspComparator()).joinToString(separator = "", transform = AdNameExtractor)
          }
        // The mediation network counts as one more slot when present, and sequential mode waits
        // for this many reports in loadIfAllBidsDone. Example: three waterfall SSPs plus a bid
        // winner give 4.
        var totalSspCount = sspList.size
        if (mediationRecord.network.isNotEmpty()) {
          totalSspCount++
        }
        // Starts parallelCount SSPs from sspAttempt, and getOrNull drops indices past the end.
        // With 3 SSPs, sspAttempt 2 and parallelCount 2, only index 2 loads. Each entry's own
        // price becomes the adHighPrice used to pick its ad unit.
        if (sspAttempt < sspList.size) {
          for (i in sspAttempt until sspAttempt + adUnitInfo.parallelCount) {
            sspList.getOrNull(i)?.run {
              CrackleRewardedInterstitialAd.adLoader.loadSspWaterfall(
                ssp,
                context,
                adUnitInfo,
                adrequestId,
                adListener,
                crackleUserRewardListener,
                floorPrice,
                loadFallback,
                onComplete,
                i,
                sspList.size,
                totalSspCount,
                price,
                mediationRecord,
                sspSkipBidding,
                auctionId,
                addOnSspLimit,
                null
              )
            }
          }
        } else if (mediationRecord.isValid() && availableSspList.any { it.key == mediationRecord.network }) {
          // Once the waterfall is exhausted, the mediation record's network loads at the record's
          // price. In sequential mode, loadSspWaterfall then uses the record's id as the ad unit.
          availableSspList.get(mediationRecord.network)?.run {
            CrackleRewardedInterstitialAd.adLoader.loadSspWaterfall(
              this,
              context,
              adUnitInfo,
              adrequestId,
              adListener,
              crackleUserRewardListener,
              floorPrice,
              loadFallback,
              onComplete,
              sspAttempt,
              sspList.size,
              totalSspCount,
              mediationRecord.price,
              mediationRecord,
              sspSkipBidding,
              auctionId,
              addOnSspLimit,
              null,
            )
          }
        } else {
          // Nothing is left to try in this step, so the chain moves to the in-house and retry
          // stage with an empty auction id.
          CrackleRewardedInterstitialAd.adLoader.loadWithFallbackSsp(
            context,
            adUnitInfo,
            adrequestId,
            adListener,
            crackleUserRewardListener,
            floorPrice,
            loadFallback,
            onComplete,
            sspAttempt,
            sspList.size,
            totalSspCount,
            mediationRecord,
            sspSkipBidding,
            "",
            addOnSspLimit,
            null
          )
        }
      } else {
        // No SSP passed the filters. The step is retried once after 200 ms, because retryLoadAds
        // raises attempt to 1. A second empty result goes straight to the fallback stage with zero
        // counts.
        if (attempt < 1) {
          TaskExecutor.runBackgroundTaskWithDelay(
            { retryLoadAds(this, context, adUnitInfo, adrequestId, adListener, crackleUserRewardListener, floorPrice, loadFallback, onComplete, attempt, sspAttempt, mediationRecord, sspSkipBidding, adError, addOnSspLimit) },
            200
          )
        } else {
          CrackleRewardedInterstitialAd.adLoader.loadWithFallbackSsp(
            context,
            adUnitInfo,
            adrequestId,
            adListener,
            crackleUserRewardListener,
            floorPrice,
            loadFallback,
            onComplete,
            sspAttempt,
            0,
            0,
            mediationRecord,
            sspSkipBidding,
            "",
            addOnSspLimit,
            null
          )
        }
      }
    } catch (e: Throwable) {
      // onComplete runs only when loadFallback is set, which is the rule every catch block in this
      // class follows.
      ErrorReporter.reportErrorWithDefaults(
        e.stackTraceToString(),
        "CrackleRewardedInterstitialAd" + "_static_" + "Function",
        "2"
      )
      if (loadFallback) {
        onComplete.invoke()
      }
    }
  }

  /**
   * Re-enters loadAds on the given loader with attempt raised by one and every other argument
   * unchanged. This is how the 200 ms retry in loadAds is kept to a single run.
   */
  fun retryLoadAds(
    loader: RewardedInterstitialLoader,
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadFallback: Boolean,
    onComplete: () -> Unit,
    attempt: Int,
    sspAttempt: Int,
    mediationRecord: MediationRecord,
    sspSkipBidding: Boolean,
    adError: AdsError,
    addOnSspLimit: Int,
  ) {
    loader.loadAds(
      context,
      adUnitInfo,
      adrequestId,
      adListener,
      crackleUserRewardListener,
      floorPrice,
      loadFallback,
      onComplete,
      attempt + 1,
      sspAttempt,
      mediationRecord,
      sspSkipBidding,
      adError,
      addOnSspLimit
    )
  }

  /**
   * Starts one SSP's attempt. The ad unit is the mediation record's id when the record's network
   * is this SSP in sequential mode, and otherwise comes from the floor-price lookup at
   * adHighPrice. An SSP that is not listed for this format, or has no ad unit and no in-house
   * info, counts as finished at once. In sequential mode retryOnFailure moves on, and in both
   * modes loadIfAllBidsDone records the report.
   */
  fun loadSspWaterfall(
    ssp: SSP,
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadFallback: Boolean,
    onComplete: () -> Unit,
    adNameIndex: Int,
    sspCount: Int,
    auctionCount: Int,
    adHighPrice: Double,
    mediationRecord: MediationRecord,
    sspSkipBidding: Boolean,
    auctionId: String,
    addOnSspLimit: Int,
    inHouseInfo: InHouseInfo?,
  ) {
    try {
      val adUnitId =
        if (mediationRecord.network == ssp.name && adUnitInfo.parallelCount == 1) {
          mediationRecord.id
        } else {
          AdUnitUtils.getFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, adHighPrice)
        }
      val sspLists = AdHelper.getSspList(context, AdFormat.RI)
      // The second list holds the SSP names usable for this format. The first list is passed on to
      // the bid request map.
      val (isAdUnitPresent, isSspPresent) = sspLists
      if (isSspPresent.contains(ssp.name) &&
        ((adUnitId.isNotEmpty() || inHouseInfo != null))
      ) {
        // Bid-capable SSPs in parallel mode place a single bid at adHighPrice before any ad load.
        // createRequestState arms no timeout here, since the load after a winning bid arms its own.
        if (ssp.isBidSupported && (adUnitInfo.parallelCount == 1) == false) {
          createRequestState(
            ssp.name,
            context,
            adUnitInfo,
            adrequestId,
            adListener,
            crackleUserRewardListener,
            floorPrice,
            loadFallback,
            onComplete,
            adNameIndex,
            sspCount,
            auctionCount,
            mediationRecord,
            sspSkipBidding,
            auctionId,
            addOnSspLimit,
            System.currentTimeMillis(),
            inHouseInfo,
            false
          )
          // A failed bid only counts as a finished report. A winning bid loads with the bid's id
          // as the ad unit, its price as adHighPrice and the bid itself as the mediation record,
          // so the bid's payload becomes the token list. The frequency cap is not recorded for
          // this load.
          MaxBidLoader.requestBids(
            context,
            listOf(SspFloorPrice(ssp, adHighPrice)),
            listOf(AdFormat.RI),
            adUnitInfo,
            loadFallback,
            { loadIfAllBidsDone(context, adUnitInfo, adrequestId, adListener, crackleUserRewardListener, floorPrice, loadFallback, onComplete, adNameIndex, sspCount, auctionCount, mediationRecord, sspSkipBidding, auctionId, addOnSspLimit, inHouseInfo) },
            { bid -> loadSspAd(ssp, context, adUnitInfo, adrequestId, adListener, crackleUserRewardListener, floorPrice, loadFallback, onComplete, adNameIndex, sspCount, auctionCount, sspSkipBidding, auctionId, addOnSspLimit, inHouseInfo, bid.id, bid.price, bid, sspLists.first, false) }
          )
        } else {
          // In-house info overrides the ad unit id. The last argument means the frequency cap is
          // recorded only for SSPs that cannot bid.
          val upAdUnitId = inHouseInfo?.adUnitId ?: adUnitId
          loadSspAd(
            ssp,
            context,
            adUnitInfo,
            adrequestId,
            adListener,
            crackleUserRewardListener,
            floorPrice,
            loadFallback,
            onComplete,
            adNameIndex,
            sspCount,
            auctionCount,
            sspSkipBidding,
            auctionId,
            addOnSspLimit,
            inHouseInfo,
            upAdUnitId,
            adHighPrice,
            mediationRecord,
            isAdUnitPresent,
            ssp.isBidSupported.not()
          )
        }
      } else {
        if (adUnitInfo.parallelCount == 1) {
          // No request state exists for this attempt, so a fresh flag is passed. The move to the
          // next SSP therefore runs unless an ad was already returned for this request id.
          retryOnFailure(
            AtomicBoolean(false),
            ssp.name,
            context,
            adUnitInfo,
            adrequestId,
            adListener,
            crackleUserRewardListener,
            floorPrice,
            loadFallback,
            onComplete,
            adNameIndex,
            sspCount,
            auctionCount,
            mediationRecord,
            sspSkipBidding,
            auctionId,
            addOnSspLimit,
            inHouseInfo
          )
        }
        // Runs in both modes, so a skipped SSP still moves the counter toward the number of
        // reports the batch waits for.
        CrackleRewardedInterstitialAd.adLoader.loadIfAllBidsDone(
          context,
          adUnitInfo,
          adrequestId,
          adListener,
          crackleUserRewardListener,
          floorPrice,
          loadFallback,
          onComplete,
          adNameIndex,
          sspCount,
          auctionCount,
          mediationRecord,
          sspSkipBidding,
          auctionId,
          addOnSspLimit,
          inHouseInfo
        )
      }
    } catch (e: Throwable) {
      ErrorReporter.reportErrorWithDefaults(
        e.stackTraceToString(),
        "CrackleRewardedInterstitialAd" + "_static_" + "Function",
        "3"
      )
      if (loadFallback) {
        onComplete.invoke()
      }
    }
  }

  /**
   * Builds the listener handed to the SSP and, when the caller waits for completion, arms a
   * timeout that shares the listener's AtomicBoolean. Only calls with isBid true, without in-house
   * info and with a non-zero timeout arm one. Sequential mode arms one per SSP, and it moves on to
   * the next SSP. Parallel mode arms one only for index 0, and it jumps to the fallback stage.
   * Whichever guarded path sets the flag first acts, and the later ones do nothing.
   */
  fun createRequestState(
    sspName: String,
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadFallback: Boolean,
    onComplete: () -> Unit,
    adNameIndex: Int,
    sspCount: Int,
    addOnSspLimit: Int,
    mediationRecord: MediationRecord,
    sspSkipBidding: Boolean,
    auctionId: String,
    auctionCount: Int,
    adRequestId: Long,
    inHouseInfo: InHouseInfo?,
    isBid: Boolean,
  ): RequestState {
    val isAdsReturned = AtomicBoolean(false)
    if (loadFallback) {
      try {
        if (adUnitInfo.loadTimeoutMillis != 0L && inHouseInfo == null && isBid) {
          if (adUnitInfo.parallelCount == 1) {
            TaskExecutor.runBackgroundTaskWithDelay(
              { retryWithNextSsp(isAdsReturned, sspName, context, adUnitInfo, adrequestId, adListener, crackleUserRewardListener, floorPrice, loadFallback, onComplete, adNameIndex, sspCount, addOnSspLimit, mediationRecord, sspSkipBidding, auctionId, auctionCount, inHouseInfo) },
              adUnitInfo.loadTimeoutMillis.toLong()
            )
          } else if (adNameIndex == 0) {
            TaskExecutor.runBackgroundTaskWithDelay(
              { loadIfNotReturned(adrequestId, isAdsReturned, context, adUnitInfo, adListener, crackleUserRewardListener, floorPrice, loadFallback, onComplete, adNameIndex, sspCount, addOnSspLimit, mediationRecord, sspSkipBidding, auctionId, auctionCount, inHouseInfo) },
              adUnitInfo.loadTimeoutMillis.toLong()
            )
          }
        }
      } catch (e: Throwable) {
        ErrorReporter.reportErrorWithDefaults(
          e.stackTraceToString(),
          "CrackleRewardedInterstitialAd_static_Function",
          "4"
        )
        // If arming fails, the caller is still released, because no timeout will run to release
        // it.
        onComplete.invoke()
      }
    }

    // The Long argument is the start time in milliseconds and becomes initiationTime for the
    // load-time stats.
    return RequestState(
      adrequestId,
      mediationRecord,
      sspName,
      loadFallback,
      onComplete,
      isAdsReturned,
      adUnitInfo,
      adRequestId,
      context,
      adListener,
      crackleUserRewardListener,
      floorPrice,
      adNameIndex,
      sspCount,
      addOnSspLimit,
      sspSkipBidding,
      auctionId,
      auctionCount,
      inHouseInfo
    )
  }

  /**
   * Issues one SSP load with a fresh request state as its listener. The token list is the six
   * in-house payload parts when in-house info is present, and otherwise the mediation record's
   * payload. Add-on ad units are sent only if the SSP supports them for this format. Frequency and
   * request stats are updated after the load call returns, so a throw from that call skips both.
   */
  fun loadSspAd(
    ssp: SSP,
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadFallback: Boolean,
    onComplete: () -> Unit,
    adNameIndex: Int,
    sspCount: Int,
    addOnSspLimit: Int,
    sspSkipBidding: Boolean,
    auctionId: String,
    auctionCount: Int,
    inHouseInfo: InHouseInfo?,
    upAdUnitId: String,
    adHighPrice: Double,
    mediationRecord: MediationRecord,
    isAdUnitPresent: List<String>,
    isSspIncremented: Boolean
  ) {
    try {
      val mediationRecordMain =
        createRequestState(
          ssp.name,
          context,
          adUnitInfo,
          adrequestId,
          adListener,
          crackleUserRewardListener,
          floorPrice,
          loadFallback,
          onComplete,
          adNameIndex,
          sspCount,
          addOnSspLimit,
          mediationRecord,
          sspSkipBidding,
          auctionId,
          auctionCount,
          System.currentTimeMillis(),
          inHouseInfo,
          true
        )
      val sspAdLoadCallback = SspAdLoadCallback(context, adUnitInfo, ssp, inHouseInfo)

      val rewardListener = SspRewardCallback(adUnitInfo, ssp)
      val bidTokenInfo = inHouseInfo?.let {
        listOf(it.payloadPart1, it.payloadPart2, it.payloadPart3, it.payloadPart4, it.payloadPart5, it.payloadPart6)
      } ?: mediationRecord.payload
      ssp.loadRewardedInterstitialAd(
        context,
        upAdUnitId,
        mediationRecordMain,
        sspAdLoadCallback,
        rewardListener,
        adHighPrice,
        bidTokenInfo,
        if (ssp.isAddOnAdUnitIdSupported(AdFormat.RI)) {
          AdUnitUtils.getAddOnAdUnits(adUnitInfo, context, ssp, adHighPrice)
        } else {
          emptyMap()
        },
        adUnitInfo.loadTimeoutMillis,
        AdCache.getBidRequestHashMap(
          context,
          ssp,
          upAdUnitId,
          floorPrice,
          auctionId,
          loadFallback,
          isAdUnitPresent
        ),
        adUnitInfo.adParams,
        adUnitInfo.adUnitId
      )

      if (isSspIncremented) {
        FreqCapHelper.recordLoad(ssp.name, adUnitInfo)
      }
      AdStatsTracker.trackSspRequest(adUnitInfo.adUnitId, ssp.name, loadFallback)
    } catch (e: Throwable) {
      ErrorReporter.reportErrorWithDefaults(
        e.stackTraceToString(),
        "CrackleRewardedInterstitialAd" + "_static_" + "Function",
        "3F"
      )
      if (loadFallback) {
        onComplete.invoke()
      }
    }
  }

  /**
   * Moves a sequential chain on after one SSP fails, times out or is skipped. Nothing happens once
   * an ad was returned for this request id, or if this attempt's flag was already set. With
   * loadFallback set and a valid mediation record from another network, it jumps straight to that
   * network. Otherwise it advances while indices remain, and after the last index it tries the
   * mediation network if that differs; if not, it starts nothing.
   */
  fun retryOnFailure(
    isAdsReturned: AtomicBoolean,
    sspName: String,
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadFallback: Boolean,
    onComplete: () -> Unit,
    adNameIndex: Int,
    sspCount: Int,
    addOnSspLimit: Int,
    mediationRecord: MediationRecord,
    sspSkipBidding: Boolean,
    auctionId: String,
    auctionCount: Int,
    inHouseInfo: InHouseInfo?,
  ) {
    try {
      if (AdReturnTracker.isAdReturned(adrequestId).not()) {
        if (isAdsReturned.getAndSet(true)) {
          return
        }
        // This path calls loadSspWaterfall with loadFallback true and returns, skipping the
        // remaining waterfall SSPs.
        if (loadFallback && mediationRecord.isValid() && mediationRecord.network != sspName) {
          AdCache.sspsByName[mediationRecord.network]?.let {
            CrackleRewardedInterstitialAd.adLoader.loadSspWaterfall(
              it,
              context,
              adUnitInfo,
              adrequestId,
              adListener,
              crackleUserRewardListener,
              floorPrice,
              true,
              onComplete,
              adNameIndex,
              sspCount,
              addOnSspLimit,
              mediationRecord.price,
              mediationRecord,
              sspSkipBidding,
              auctionId,
              auctionCount,
              inHouseInfo
            )
          }
          return
        }
        // Example: with sspCount 3, index 1 restarts loadAds at sspAttempt 2 with attempt 0, so
        // the empty-list retry is allowed again. The mediation record first passes through
        // resetIfSameSsp with the failed SSP's name.
        if (adNameIndex < sspCount - 1) {
          loadAds(
            context,
            adUnitInfo,
            adrequestId,
            adListener,
            crackleUserRewardListener,
            floorPrice,
            loadFallback,
            onComplete,
            0,
            adNameIndex + 1,
            mediationRecord.resetIfSameSsp(sspName),
            sspSkipBidding,
            AdErrors.internalError,
            auctionCount
          )
        } else if (mediationRecord.isValid() && mediationRecord.network != sspName) {
          AdCache.sspsByName[mediationRecord.network]?.let {
            CrackleRewardedInterstitialAd.adLoader.loadSspWaterfall(
              it,
              context,
              adUnitInfo,
              adrequestId,
              adListener,
              crackleUserRewardListener,
              floorPrice,
              loadFallback,
              onComplete,
              adNameIndex,
              sspCount,
              addOnSspLimit,
              mediationRecord.price,
              mediationRecord,
              sspSkipBidding,
              auctionId,
              auctionCount,
              inHouseInfo
            )
          }
        }
      }
    } catch (e: Throwable) {
      ErrorReporter.reportErrorWithDefaults(
        e.stackTraceToString(),
        "CrackleRewardedInterstitialAd" + "_static_" + "Function",
        "5"
      )
      if (loadFallback) {
        onComplete.invoke()
      }
    }
  }

  /**
   * Final stage of a chain. If no in-house load was tried yet, it looks for in-house info at the
   * higher of the floor and the unit's minimum. When that info exists and the entry "13" exists,
   * it loads that and returns; the load reports back with its info set, so the next visit skips
   * this step. Otherwise it completes when caching is off, an ad was returned, or auctionCount has
   * reached maxRetries. In every other case it schedules a new full request after a backoff and
   * completes at once.
   */
  fun loadWithFallbackSsp(
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadFallback: Boolean,
    onComplete: () -> Unit,
    sspCount: Int,
    adNameIndex: Int,
    addOnSspLimit: Int,
    mediationRecord: MediationRecord,
    sspSkipBidding: Boolean,
    auctionId: String,
    auctionCount: Int,
    inHouseInfo: InHouseInfo?,
  ) {
    try {
      if (inHouseInfo == null) {
        AdUnitUtils.selectInHouseInfo(adUnitInfo, maxOf(floorPrice, adUnitInfo.minFloorPrice))
          ?.let { AdCache.sspsByName["13"]?.run {
            CrackleRewardedInterstitialAd.adLoader.loadSspWaterfall(
              this,
              context,
              adUnitInfo,
              adrequestId,
              adListener,
              crackleUserRewardListener,
              floorPrice,
              loadFallback,
              onComplete,
              sspCount,
              adNameIndex,
              addOnSspLimit,
              maxOf(floorPrice, adUnitInfo.minFloorPrice),
              mediationRecord,
              sspSkipBidding,
              auctionId,
              auctionCount,
              it
            )
            return
          } }
      }
      // auctionCount carries loadRewardedAd's attempt along the chain. With maxRetries 3, attempt
      // 3 stops here, while attempt 1 schedules a retry with attempt 2 after
      // computeBackoffDelay(2).
      if (AdCache.shouldCacheAd(adUnitInfo).not() ||
        AdReturnTracker.isAdReturned(adrequestId) || adUnitInfo.maxRetries <= auctionCount
      ) {
        if (loadFallback) {
          onComplete.invoke()
        }
      } else {
        // The retry reuses this adrequestId, so returned-ad checks in the retried chain look up
        // the same id.
        TaskExecutor.runBackgroundTaskWithDelay(
          {
            retryAfterDelay(
              context,
              adUnitInfo,
              adrequestId,
              adListener,
              crackleUserRewardListener,
              floorPrice,
              auctionCount
            )
          },
          CrackleAdManager.computeBackoffDelay(auctionCount + 1)
        )
        // The current caller is released now rather than waiting. The scheduled retry runs with
        // loadAdFallback false and the default callback.
        if (loadFallback) {
          onComplete.invoke()
        }
      }
    } catch (e: Throwable) {
      ErrorReporter.reportErrorWithDefaults(
        e.stackTraceToString(),
        "CrackleRewardedInterstitialAd" + "_static_" + "Function",
        "7"
      )
      if (loadFallback) {
        onComplete.invoke()
      }
    }
  }

  /**
   * Starts a new request through loadRewardedAd, so the frequency-cap check runs again. The last
   * parameter receives auctionCount, and plus one it becomes the new attempt.
   */
  fun retryAfterDelay(
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    adNameIndex: Int
  ) {
    loadRewardedAd(
      context,
      adUnitInfo,
      adrequestId,
      adListener,
      crackleUserRewardListener,
      floorPrice,
      false,
      attempt = adNameIndex + 1
    )
  }

  /**
   * Timeout task armed for index 0 in parallel mode. It acts only if no ad was returned for this
   * id and index 0's flag was still unset; it then sets the flag and goes to the fallback stage. A
   * load or failure of index 0 that came first makes it do nothing.
   */
  fun loadIfNotReturned(
    adRequestId: String,
    isReturned: AtomicBoolean,
    context: Context,
    adUnitInfo: AdUnitInfo,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    adFloorPrice: Double,
    loadAdFallback: Boolean,
    onComplete: () -> Unit,
    attempt: Int,
    sspIndex: Int,
    addOnIndex: Int,
    connectedSspObj: MediationRecord,
    sspSkipBidding: Boolean,
    auctionId: String,
    auctionCount: Int,
    inHouseInfo: InHouseInfo?,
  ) {
    if (AdReturnTracker.isAdReturned(adRequestId).not()) {
      if (isReturned.getAndSet(true).not()) {
        CrackleRewardedInterstitialAd.adLoader.loadWithFallbackSsp(
          context,
          adUnitInfo,
          adRequestId,
          adListener,
          crackleUserRewardListener,
          adFloorPrice,
          loadAdFallback,
          onComplete,
          attempt,
          sspIndex,
          addOnIndex,
          connectedSspObj,
          sspSkipBidding,
          auctionId,
          auctionCount,
          inHouseInfo
        )
      }
    }
  }

  /**
   * Entry for timeouts and failures in sequential mode. It forwards unchanged to retryOnFailure,
   * where the shared flag decides which of the two goes ahead.
   */
  fun retryWithNextSsp(
    isReturned: AtomicBoolean,
    sspName: String,
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    floorPrice: Double,
    loadAdFallback: Boolean,
    onComplete: () -> Unit,
    attempt: Int,
    sspIndex: Int,
    addOnSspAttempt: Int,
    connectedSspObj: MediationRecord,
    sspSkipBidding: Boolean,
    auctionId: String,
    auctionCount: Int,
    inHouseInfo: InHouseInfo?,
  ) {
    CrackleRewardedInterstitialAd.adLoader.retryOnFailure(
      isReturned,
      sspName,
      context,
      adUnitInfo,
      adrequestId,
      adListener,
      crackleUserRewardListener,
      floorPrice,
      loadAdFallback,
      onComplete,
      attempt,
      sspIndex,
      addOnSspAttempt,
      connectedSspObj,
      sspSkipBidding,
      auctionId,
      auctionCount,
      inHouseInfo
    )
  }

  /**
   * Gate between one batch of SSP reports and the fallback stage. In sequential mode the target is
   * addOnSspAttempt, which receives totalSspCount from loadAds through the chain, so two waterfall
   * SSPs plus a mediation network need three reports.
   */
  fun loadIfAllBidsDone(
    context: Context,
    adUnitInfo: AdUnitInfo,
    adrequestId: String,
    adListener: CrackleAdListener?,
    crackleUserRewardListener: CrackleUserRewardListener?,
    adFloorPrice: Double,
    loadAdFallback: Boolean,
    onComplete: () -> Unit,
    attempt: Int,
    sspIndex: Int,
    addOnSspAttempt: Int,
    connectedSspObj: MediationRecord,
    sspSkipBidding: Boolean,
    auctionId: String,
    sspCount: Int,
    inHouseInfo: InHouseInfo?,
  ) {
    try {
      // Every call counts one finished request for this ad request id, whether it loaded, failed
      // or was skipped. In parallel mode the target is capped at parallelCount: with parallelCount
      // 3 and addOnSspAttempt 5, the third report triggers the fallback. The counter is removed
      // once it fires, so a later batch for the same id starts from zero. A pending in-house load
      // reports alone, so it always reaches the target.
      ParallelAdCounter.incrementParallelCount(adrequestId)
      val bidCount = if (inHouseInfo != null) {
        ParallelAdCounter.getParallelCount(adrequestId)
      } else if (adUnitInfo.parallelCount == 1) {
        addOnSspAttempt
      } else {
        minOf(addOnSspAttempt, adUnitInfo.parallelCount)
      }
      // Continue only once every parallel request for this ad request has reported back
      if (ParallelAdCounter.getParallelCount(adrequestId) == bidCount) {
        ParallelAdCounter.removeParallelCount(adrequestId)
        CrackleRewardedInterstitialAd.adLoader.loadWithFallbackSsp(
          context,
          adUnitInfo,
          adrequestId,
          adListener,
          crackleUserRewardListener,
          adFloorPrice,
          loadAdFallback,
          onComplete,
          attempt,
          sspIndex,
          addOnSspAttempt,
          connectedSspObj,
          sspSkipBidding,
          auctionId,
          sspCount,
          inHouseInfo
        )
      }
    } catch (e: Throwable) {
      ErrorReporter.reportErrorWithDefaults(
        e.stackTraceToString(),
        "CrackleRewardedInterstitialAd" + "_static_" + "Function",
        "6"
      )
      if (loadAdFallback) {
        onComplete.invoke()
      }
    }
  }

  /**
   * Receives one SSP attempt's load result. A load puts the in-app bid back for later and, when
   * the caller waits, completes the request (the ad is served from the cache). A failure moves on
   * like a timeout, and counts toward the parallel total.
   */
  inner class RequestState(
    private val adrequestId: String, private val mediationRecord: MediationRecord, private val sspName: String,
    private val loadFallback: Boolean, private val onComplete: () -> Unit, private val isAdsReturned: AtomicBoolean,
    private val adUnitInfo: AdUnitInfo, private val initiationTime: Long, private val context: Context,
    private val adListener: CrackleAdListener?, private val rewardListener: CrackleUserRewardListener?,
    private val floorPrice: Double, private val adNameIndex: Int, private val sspCount: Int,
    private val addOnSspLimit: Int, private val sspSkipBidding: Boolean, private val auctionId: String,
    private val auctionCount: Int, private val inHouseInfo: InHouseInfo?,
  ) : CrackleAdListener {
    /**
     * Only the first guarded outcome for this attempt acts. Clearing the request's counter drops
     * the reports counted so far for this batch. addToCache runs on the mediation record with this
     * SSP's name.
     */
    override fun onAdLoaded(eCPM: Double) {
      if (isAdsReturned.getAndSet(true)) return
      ParallelAdCounter.removeParallelCount(adrequestId)
      mediationRecord.addToCache(sspName)
      AdStatsTracker.trackSspLoaded(initiationTime, inHouseInfo != null, adUnitInfo.adUnitId, sspName)
      if (loadFallback) onComplete.invoke()
    }

    /**
     * In sequential mode, a failure both moves on through retryWithNextSsp and counts a report,
     * and the count happens even if a timeout already set the flag. In parallel mode it counts
     * only if this attempt had not already settled, so a failure after its own load or timeout is
     * not counted.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
      AdStatsTracker.trackSspFailedToLoad(initiationTime, adUnitInfo.adUnitId, sspName)
      if (adUnitInfo.parallelCount == 1) {
        retryWithNextSsp(isAdsReturned, sspName, context, adUnitInfo, adrequestId, adListener, rewardListener, floorPrice, loadFallback, onComplete, adNameIndex, sspCount, addOnSspLimit, mediationRecord, sspSkipBidding, auctionId, auctionCount, inHouseInfo)
        loadIfAllBidsDone(context, adUnitInfo, adrequestId, adListener, rewardListener, floorPrice, loadFallback, onComplete, adNameIndex, sspCount, addOnSspLimit, mediationRecord, sspSkipBidding, auctionId, auctionCount, inHouseInfo)
      } else if (!isAdsReturned.getAndSet(true)) {
        loadIfAllBidsDone(context, adUnitInfo, adrequestId, adListener, rewardListener, floorPrice, loadFallback, onComplete, adNameIndex, sspCount, addOnSspLimit, mediationRecord, sspSkipBidding, auctionId, auctionCount, inHouseInfo)
      }
    }

    /**
     * Show and click events go straight to the caller's listener, and a null listener drops them.
     */
    override fun onAdDisplayed() { adListener?.onAdDisplayed() }
    override fun onAdClicked() { adListener?.onAdClicked() }
    override fun onAdDismissed() { adListener?.onAdDismissed() }
    override fun onAdFailedToShow(adsError: AdsError) { adListener?.onAdFailedToShow(adsError) }
  }

  companion object {
    /**
     * Public entry for one request. The adrequestId, taken from the current time unless one is
     * given, keys the parallel counter and the returned-ad checks for the whole chain. The chain
     * starts with an empty mediation record, sspAttempt 0 and bidding allowed. attempt rides along
     * as addOnSspLimit and becomes the retry count.
     */
    fun loadRewardedAd(
      context: Context,
      adUnitInfo: AdUnitInfo,
      adrequestId: String = System.currentTimeMillis().toString(),
      adListener: CrackleAdListener? = null,
      crackleUserRewardListener: CrackleUserRewardListener? = null,
      floorPrice: Double = 0.0,
      loadAdFallback: Boolean = false,
      onComplete: () -> Unit = EmptyCallback,
      attempt: Int = 0
    ) {
      try {
        // The initialized flag, a RewardedInterstitialLoadTask and the direct-load lambda are all
        // passed to FrequencyCapper.checkFrequencyCap.
        FrequencyCapper.checkFrequencyCap(
          adUnitInfo,
          null,
          adListener,
          loadAdFallback,
          CrackleRewardedInterstitialAd.initialized,
          RewardedInterstitialLoadTask(context, adUnitInfo, adListener, crackleUserRewardListener, floorPrice, onComplete, attempt),
          { CrackleRewardedInterstitialAd.adLoader.loadAds(context, adUnitInfo, adrequestId, adListener, crackleUserRewardListener, floorPrice, loadAdFallback, onComplete, 0, 0, MediationRecord(), false, AdErrors.internalError, attempt) }
        )
        // The request is counted after the cap check returns, unless that check throws.
        AdStatsTracker.trackRequest(adUnitInfo.adUnitId)
      } catch (e: Throwable) {
        ErrorReporter.reportErrorWithDefaults(
          e.stackTraceToString(),
          "CrackleRewardedInterstitialAd" + "_static_" + "Function",
          "1"
        )
        if (loadAdFallback) {
          onComplete.invoke()
        }
      }
    }
  }
}
