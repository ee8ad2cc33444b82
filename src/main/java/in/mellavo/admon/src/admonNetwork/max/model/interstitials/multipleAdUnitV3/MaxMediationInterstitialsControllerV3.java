/*
 * Manages a set of AppLovin MAX interstitial ad units, plus an optional RV_BACKFILL unit, as a
 * single process-wide controller. Ad units are registered by name in the shared interstitial ad
 * model, and each one's MaxInterstitialAd object is kept in a separate id-to-object model.
 * Configuration arrives through setITCachingV3Data (tuning values) and updateAdUnit (ad unit ids).
 * updateAdUnit reads totalAdUnitsAllowedInSession, so setITCachingV3Data must run first for the
 * configured limit to apply. Loads can carry dynamic ceil/floor bids. Failed loads are retried
 * after growing delays, extra units are added one at a time by a delayed scheduler, and a periodic
 * check reloads units left unshown. Most steps send "@"-joined tracking events through MaxAds.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnitV3;

import J9.i;

import android.app.Activity;
import android.os.Handler;
import android.util.Pair;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.admon.model.adTypeModel.InterstitialAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxMediationInterstitialsControllerV3
{
    /**
     * Lazily created shared instance returned by getMaxMediationInterstitialsControllerInstance.
     */
    private static MaxMediationInterstitialsControllerV3 maxMediationInterstitialsControllerV3;
    /**
     * Holds the ad unit id to MaxInterstitialAd map, the floor switch and the low-level load and
     * show calls. A null entry in that map marks a unit that is registered but has no ad object
     * yet.
     */
    private final MaxMediationInterstitialModelV3 _maxMediationMultipleInterstitialsV3;
    private final MaxAds _maxAds;
    /**
     * Ad unit names such as interstitial_2 or VIDEO_1, decoded from the "reloadAdUnits"
     * abbreviations. The list is filled only while it is empty, so later configuration calls leave
     * it unchanged.
     */
    private final List<String> reloadAdUnits = new ArrayList<>();
    /**
     * True from onAdDisplayed until onAdHidden.
     */
    private boolean isAdPlaying = false;
    /**
     * Consecutive scheduler attempts since the last successful unit initialisation. It drives the
     * backoff in scheduleInterstitialAdUnitInitializer and is reset to 0 on success.
     */
    private int initRetryCount = 0;
    /**
     * Sampling counters for memory tracking on load, view and close. The value -1 makes the first
     * event tracked. After that, an event is tracked once the counter exceeds the sampling rate.
     */
    private int memoryTrackingLoadCount = -1;
    private int memoryTrackingViewCount = -1;
    private int memoryTrackingCloseCount = -1;
    /**
     * Available-memory limit below which the scheduler postpones adding a unit. The value -1 turns
     * the check off.
     */
    private int memoryThreshold = 0;
    /**
     * How many more units the delayed scheduler may still initialise. It is set to the configured
     * maximum minus one, because the first interstitial is initialised directly by updateAdUnit.
     */
    private int maxInterstitialAdUnitsAllowed = 0;
    private int reloadAdUnitCount = 0;
    private double reloadItCpmThreshold = 0.0;
    private double reloadRvCpmThreshold = 0.0;
    /**
     * Delay in seconds between initialising a unit and running the scheduler again. A negative
     * value falls back to 30.
     */
    private int timeToInitialize = 30;
    /**
     * Retry delay parameters for loads within the reload cap: [base seconds, maximum seconds]. A
     * first value of -1, or fewer than two entries, means retry at once.
     */
    private List<Integer> retryTimeGap = Arrays.asList(2,64);
    /**
     * Minimum user calendar day for rewarded-in-interstitial eligibility. The value -1 makes the
     * user ineligible.
     */
    private int rvEligibleDiff = 7;
    private int minRvDauDayForRv = 2;
    /**
     * Upper limits on the average rewarded impressions per DAU day. The placement limit is used
     * unless it is -1, in which case the ad-type limit is used.
     */
    private Double maxAvgRvAdTypeDauDayForRV = -1.0;
    private Double maxAvgRvPlacementDauDayForRV = -1.0;
    /**
     * Element 0 is the rewarded-to-interstitial placement ratio limit. Element 1 selects how the
     * ratio check and the average check combine: -1, 0 or 1.
     */
    private List<Double> rvToItRatioRuntime = Arrays.asList(0.2,1.0);
    /**
     * Hour ranges [start, end) each paired with a multiplier that is applied to the floor price at
     * request time.
     */
    private List<Pair<Pair<Integer, Integer>, Double>> localTimeFloorModifier = new ArrayList<>();
    /**
     * Time a loaded unit may stay unshown before checkTimeoutReload destroys and reloads it. It is
     * compared with AdUnit.getTimeFromLastLoad.
     */
    private int reloadNotShownCooldown = 3600;
    /**
     * Bucket label attached to requests and tracking. It comes from the server data, or from
     * getAdLoadBucket when dynamic bids are computed locally.
     */
    private String cpmCeilFloorBucket = "";
    /**
     * Ceil and floor bid prices kept as strings. An empty string means not set, and getCpmFloor
     * then returns 0.0.
     */
    private String cpmCeil = "";
    private String cpmFloor = "";
    /**
     * Retry-attempt cap that comes from the server dynamic bids data. With both floor switches on,
     * the per-bucket cap in bucketReloadCap replaces it.
     */
    private int reloadCap = 0;
    /**
     * Bucket seen at the last load failure. A change of bucket resets the unit's bucket retry
     * counter.
     */
    private int reloadCapBucketIndex = -1;
    private int rvMinFloorSwitch = 0;
    /**
     * Average recent interstitial CPM from the last dynamic bids update. It is stored on each unit
     * at request time.
     */
    private double avgCpm = 0.0;
    /**
     * Enables applying cpmCeil and cpmFloor in load. It is set either by server dynamic bids data
     * or by updateDynamicBidsData.
     */
    private boolean dynamicBidsInterstitialOn = false;
    /**
     * Upper bound on how many interstitial_N names updateAdUnit walks. It is also reported in
     * tracking.
     */
    private int totalAdUnitsAllowedInSession = 1;
    private StringBuilder dynamicBidTrackingData = new StringBuilder("@@@@@");
    /**
     * Ascending loaded-unit-count thresholds that define the buckets. The three lists below are
     * indexed by the same bucket number.
     */
    private List<Integer> adLoadedBuckets = new ArrayList<>();
    private List<List<Double>> bucketCeilMultiplier = new ArrayList<>();
    private List<List<Double>> bucketFloorMultiplier = new ArrayList<>();
    private List<Integer> bucketReloadCap = new ArrayList<>();
    /**
     * Fraction of the average recent CPM used as the reload threshold when thresholds are computed
     * locally.
     */
    private double reloadCpmThreshold = 0.0;
    /**
     * Number of recent impressions used for CPM averages.
     */
    private int priceHistImps = 25;
    private final int minImpressionsForDynamicBids = 5;
    /**
     * Set when the six-part "ffs" data is parsed. It turns on locally computed buckets, bids and
     * thresholds in place of server-sent ones.
     */
    private boolean floorFixSwitch = false;
    private boolean destroyAndReloadFixSwitch = false;
    private boolean v3_1FixSwitch = false;
    private boolean cachingMultipleInterstitialOn = false;
    private boolean isInterstitialReloadThresholdCalculated = false;
    private boolean isRewardedVideoReloadThresholdCalculated = false;
    /**
     * Created on the first scheduleTimeoutReload call. Its non-null value stops a second executor
     * from being started.
     */
    private ScheduledExecutorService timeoutReloadExecutor;

    public MaxMediationInterstitialsControllerV3(MaxAds _maxAds)
    {
        // The model and the controller share the same MaxAds instance.
        this._maxMediationMultipleInterstitialsV3 = new MaxMediationInterstitialModelV3(_maxAds);
        this._maxAds = _maxAds;
    }

    /**
     * Later calls return the first instance and ignore the argument.
     */
    public static MaxMediationInterstitialsControllerV3 getMaxMediationInterstitialsControllerInstance
            (MaxAds _maxAds)
    {
        if(maxMediationInterstitialsControllerV3 == null)
        {
            maxMediationInterstitialsControllerV3 =
                    new MaxMediationInterstitialsControllerV3(_maxAds);
        }
        return maxMediationInterstitialsControllerV3;
    }

    public void init()
    {

    }

    /**
     * Walks the thresholds in order and returns the index of the last one that does not exceed the
     * loaded count, stopping at the first larger threshold. For example, thresholds [0,2,4] with 3
     * loaded units return 1. With 0 loaded and thresholds starting at 1, or with an empty list, it
     * returns -1, which callers treat as no bucket.
     */
    private int getAdLoadBucket()
    {
        int adLoadedBucket = -1;
        int interstitialLoaded =
                Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits();
        int i = 0;
        for(; i < adLoadedBuckets.size(); i++)
        {
            if(adLoadedBuckets.get(i) > interstitialLoaded)
            {
                break;
            }
            adLoadedBucket = i;
        }
        return adLoadedBucket;
    }

    /*
     * Maps an abbreviation to its ad unit name:
     * ITn -> interstitial_n
     * RVn -> VIDEO_n
     */
    private String getAdUnitNameFromAbbreviation(String adUnitAbbreviation)
    {
        // The suffix goes through Integer.parseInt, so "IT3" and "IT03" both give interstitial_3,
        // "RV2" gives VIDEO_2, and a non-numeric suffix gives "".
        if(adUnitAbbreviation.startsWith("IT") && adUnitAbbreviation.length() > 2)
        {
            try
            {
                return "interstitial_" + Integer.parseInt(adUnitAbbreviation.substring(2));
            }
            catch (NumberFormatException numberFormatException)
            {
                return "";
            }
        }
        else
        {
            if(adUnitAbbreviation.startsWith("RV") && adUnitAbbreviation.length() > 2)
            {
                try
                {
                    return "VIDEO_" + Integer.parseInt(adUnitAbbreviation.substring(2));
                }
                catch (NumberFormatException numberFormatException)
                {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Finds the next unit for the scheduler: the first non-type-3 unit, in sorted name order,
     * whose ad object is still null. The sort is lexicographic, so interstitial_10 comes before
     * interstitial_2. With no match, the final lookup is made with an empty id.
     */
    private AdUnitIt getAdUnitWithNullAdObj()
    {
        String adUnitId = "";
        List<String> interstitialKeys = new ArrayList<>(Mediation.getInstance()
                .getInterstitialAdModel().getNameToAdUnitMap(1).keySet());
        Collections.sort(interstitialKeys);
        for(String name : interstitialKeys)
        {
            AdUnit adUnit =
                    Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(name);
            if(adUnit != null)
            {
                if(adUnit.getPsAdType() == 3)
                {
                    continue;
                }
                MaxInterstitialAd maxInterstitialAd =
                        _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId());
                if(maxInterstitialAd == null)
                {
                    adUnitId = adUnit.getAdUnitId();
                    break;
                }
            }
        }
        return Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
    }

    /**
     * Returns the multiplier of the first range that holds the current hour, using an inclusive
     * start and exclusive end. For example, "0_6^0.8" at hour 3 gives 0.8. A range such as 22_2
     * never matches. With no match or an error, the result is 1.0.
     */
    private double getLocalTimeModifierValue()
    {
        try
        {
            int currentHour = MediationUtil.getCurrentHour();
            for(Pair<Pair<Integer, Integer>, Double> mapping : localTimeFloorModifier)
            {
                if(currentHour >= mapping.first.first && currentHour < mapping.first.second)
                {
                    return mapping.second;
                }
            }
        }
        catch (Exception e)
        {
            Analytics.logException(e);
        }
        return 1.0;
    }

    /**
     * With both floor switches on and a valid bucket that has a cap entry, the bucket's cap is
     * used. For example, with caps [3,5] and bucket 1, the cap is 5. Otherwise the server-sent
     * reloadCap is used.
     */
    private int getReloadCap()
    {
        int reloadCap = this.reloadCap;
        if(_maxMediationMultipleInterstitialsV3.getFloorSwitch() && floorFixSwitch)
        {
            int adLoadBucket = getAdLoadBucket();
            if(adLoadBucket != -1 && bucketReloadCap.size() > adLoadBucket)
            {
                reloadCap = bucketReloadCap.get(adLoadBucket);
            }
        }
        return reloadCap;
    }

    /**
     * Sends a "load_fail" event and a "retry" event that share the loaded/initialised summary, the
     * ceil/floor details and the unit name with the top adjusted CPM. In the ceil/floor details, a
     * ceil counts as applied unless it is "1000.0" or "0.0". The floor counts as applied when it
     * is not "0.0" and the floor switch is on.
     */
    private void sendLoadFailTracking(AdUnit adUnit, String errorMessage)
    {
        String bucket;
        if(floorFixSwitch)
        {
            bucket = String.valueOf(getAdLoadBucket());
        }
        else
        {
            bucket = cpmCeilFloorBucket;
        }
        String data = Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits() + "@"
                + getNumberOfAdUnitsInitialised() + "@"
                + isRvBackFillAdUnitAvailable() + "@" + totalAdUnitsAllowedInSession;
        String data1 = (MediationUtil.getCurrentTimestamp() - adUnit.getAdRequestTime()) + "@" +
                adUnit.getRetryAttempt() + "@" + adUnit.getRequestCount();
        String data2 = adUnit.getCpmCeil() + "@" + (!(adUnit.getCpmCeil().equals("1000.0") ||
                adUnit.getCpmCeil().equals("0.0"))) + "@" + adUnit.getCpmFloor() + "@"
                + (!adUnit.getCpmFloor().equals("0.0") &&
                _maxMediationMultipleInterstitialsV3.getFloorSwitch())  + "@" +
                adUnit.getRequestAdLoadBucket() + "@" + bucket + "@" +
                adUnit.getDynamicBidTrackingDataForIT();
        String data3 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@"
                + getHighestAdjustedCpmKeyValue();
        _maxAds.sendAdTracking("multiple_interstitials", "load_fail",
                data, data1, data2, data3);

        String data4 = getReloadCap() + "@" + adUnit.getRetryAttempt() + "@" +
                (MediationUtil.getCurrentTimestamp() - adUnit.getAdRequestTime()) + "@" +
                adUnit.getRequestCount();
        _maxAds.sendAdTracking("multiple_interstitials", "retry", data,
                data4, data2, data3);
    }

    private void updateCpmCeil(List<Double> arrayWithoutOutliers, int bucket)
    {
        List<Double> multiplierArray = bucketCeilMultiplier.get(bucket);
        if(multiplierArray.size() < 2)
        {
            return;
        }
        double avgCpm = arrayWithoutOutliers.stream().mapToDouble(d -> d).average().orElse(0.0);
        Collections.sort(arrayWithoutOutliers);
        int index80 = (int)Math.round(0.8 * arrayWithoutOutliers.size());
        double value80 = 0.0;
        if(index80 > 0)
        {
            value80 = arrayWithoutOutliers.get(index80 - 1);
        }
        int index85 = (int)Math.round(0.85 * arrayWithoutOutliers.size());
        double value85 = 0.0;
        if(index85 > 0)
        {
            value85 = arrayWithoutOutliers.get(index85 - 1);
        }
        int index90 = (int)Math.round(0.9 * arrayWithoutOutliers.size());
        double value90 = 0.0;
        if(index90 > 0)
        {
            value90 = arrayWithoutOutliers.get(index90 - 1);
        }
        double avgCpmPercentile = (value80 + value85 + value90) / 3.0;
        double computedCeil1 = avgCpm * multiplierArray.get(0);
        double computedCeil2 = avgCpmPercentile * (multiplierArray.get(1));
        if(computedCeil1 >= computedCeil2)
        {
            dynamicBidTrackingData.append("@cm1@");
            dynamicBidTrackingData.append(multiplierArray.get(0));
            cpmCeil = String.valueOf(computedCeil1);
        }
        else
        {
            dynamicBidTrackingData.append("@cm2@");
            dynamicBidTrackingData.append(multiplierArray.get(1));
            cpmCeil = String.valueOf(computedCeil2);
        }
    }

    private void updateCpmFloor(List<Double> arrayWithoutOutliers, int bucket)
    {
        List<Double> multiplierArray = bucketFloorMultiplier.get(bucket);
        if(multiplierArray.size() < 2)
        {
            return;
        }
        double avgCpm = arrayWithoutOutliers.stream().mapToDouble(d -> d).average().orElse(0.0);
        double maxLoadedCpm = _maxAds.getMaxLoadedCpm(true);
        double computedFloor1 = avgCpm * multiplierArray.get(0);
        double computedFloor2 = maxLoadedCpm * (multiplierArray.get(1));
        if(maxLoadedCpm == 0.0 || computedFloor1 <= computedFloor2)
        {
            dynamicBidTrackingData.append("@fm1@");
            dynamicBidTrackingData.append(multiplierArray.get(0));
            cpmFloor = String.valueOf(computedFloor1);
        }
        else
        {
            dynamicBidTrackingData.append("@fm2@");
            dynamicBidTrackingData.append(multiplierArray.get(1));
            cpmFloor = String.valueOf(computedFloor2);
        }
    }

    private void updateDynamicBidsData()
    {
        // With v3_1FixSwitch, at least 5 impressions are fetched so the size check can pass, and
        // the list is then trimmed back to priceHistImps. For example, priceHistImps 3 fetches 5
        // and averages the first 3.
        int cpmImpressionsCount = v3_1FixSwitch ? Math.max(priceHistImps,
                minImpressionsForDynamicBids) : priceHistImps;
        List<Double> adTypeCpmLastNImpsArray =
                Mediation.getInstance().getFeatureController().getHistoricDataNative()
                        .getAdTypeCpmLastNImps("INTERSTITIAL",
                                cpmImpressionsCount);
        // Nothing changes unless there are at least 5 impressions, the ffs data is parsed and
        // multiple caching is on. On this early return, cpmCeil and cpmFloor keep their previous
        // values.
        if(adTypeCpmLastNImpsArray.size() < minImpressionsForDynamicBids || !floorFixSwitch ||
                !cachingMultipleInterstitialOn)
        {
            return;
        }
        if(v3_1FixSwitch)
        {
            adTypeCpmLastNImpsArray =
                    adTypeCpmLastNImpsArray.stream().skip(0).limit(Math.min(adTypeCpmLastNImpsArray.size(),
                            Math.max(priceHistImps, 0))).collect(Collectors.toList());
        }
        // The bucket must have entries in both multiplier lists. Otherwise the old bids stay.
        int adLoadedBucket = getAdLoadBucket();
        if(adLoadedBucket == -1 ||
                bucketCeilMultiplier.size() <= adLoadedBucket ||
                bucketFloorMultiplier.size() <= adLoadedBucket)
        {
            return;
        }
        cpmCeilFloorBucket = String.valueOf(adLoadedBucket);
        avgCpm = adTypeCpmLastNImpsArray.stream()
                .mapToDouble(d -> d).average().orElse(0.0);
        // The trail is rebuilt from the average, and then the floor and ceil steps append their
        // tokens in that order.
        dynamicBidTrackingData.setLength(0);
        dynamicBidTrackingData.append(avgCpm);
        updateCpmFloor(adTypeCpmLastNImpsArray, adLoadedBucket);
        updateCpmCeil(adTypeCpmLastNImpsArray, adLoadedBucket);
        dynamicBidsInterstitialOn = true;
    }

    /**
     * Sets the interstitial reload threshold to the average of recent interstitial CPMs times
     * reloadCpmThreshold. For example, average 2.0 with factor 0.5 gives 1.0. Fewer than 5
     * impressions leave the threshold and its flag unchanged.
     */
    private void updateReloadItCpmThreshold()
    {
        List<Double> adTypeCpmLastNImpsArray;
        int cpmImpressionsCount;
        cpmImpressionsCount = v3_1FixSwitch ? Math.max(priceHistImps,
                minImpressionsForDynamicBids) : priceHistImps;
        adTypeCpmLastNImpsArray =
                Mediation.getInstance().getFeatureController().getHistoricDataNative()
                        .getAdTypeCpmLastNImps("INTERSTITIAL",
                                cpmImpressionsCount);
        if(adTypeCpmLastNImpsArray.size() < minImpressionsForDynamicBids)
        {
            return;
        }
        if(v3_1FixSwitch)
        {
            adTypeCpmLastNImpsArray =
                    adTypeCpmLastNImpsArray.stream().skip(0).limit(Math.min(adTypeCpmLastNImpsArray.size(),
                            Math.max(priceHistImps, 0))).collect(Collectors.toList());
        }
        double avgCpm = adTypeCpmLastNImpsArray.stream()
                .mapToDouble(d -> d).average().orElse(0.0);
        reloadItCpmThreshold = avgCpm * reloadCpmThreshold;
        isInterstitialReloadThresholdCalculated = true;
    }

    /**
     * Same calculation as the interstitial threshold, over recent rewarded CPMs.
     */
    private void updateReloadRvCpmThreshold()
    {
        List<Double> adTypeCpmLastNImpsArray;
        int cpmImpressionsCount;
        cpmImpressionsCount = v3_1FixSwitch ? Math.max(priceHistImps,
                minImpressionsForDynamicBids) : priceHistImps;
        adTypeCpmLastNImpsArray =
                Mediation.getInstance().getFeatureController().getHistoricDataNative()
                        .getAdTypeCpmLastNImps("REWARDED", cpmImpressionsCount);
        if(adTypeCpmLastNImpsArray.size() < minImpressionsForDynamicBids)
        {
            return;
        }
        if(v3_1FixSwitch)
        {
            adTypeCpmLastNImpsArray =
                    adTypeCpmLastNImpsArray.stream().skip(0).limit(Math.min(adTypeCpmLastNImpsArray.size(),
                            Math.max(priceHistImps, 0))).collect(Collectors.toList());
        }
        double avgCpm = adTypeCpmLastNImpsArray.stream()
                .mapToDouble(d -> d).average().orElse(0.0);
        reloadRvCpmThreshold = avgCpm * reloadCpmThreshold;
        isRewardedVideoReloadThresholdCalculated = true;
    }

    private boolean updateRvSwitchEligibility() {
        // Counts over the window from the midnight 14 days back to the midnight 1 day back.
        // Impression counts are fetched by type codes 1 and 3 as passed.
        long jarIn = MediationUtil.getDMinusNthDayMidnightTimestamp(14);
        long jarOut = MediationUtil.getDMinusNthDayMidnightTimestamp(1);
        int dauDays = Mediation.getInstance().getFeatureController().getAdsSdk().getDauDays(jarIn, jarOut);
        int adTypeImpressionCountInterstitial = Mediation.getInstance().getFeatureController().getAdsSdk().getAdTypeImpressionCount(
                1, jarIn, jarOut);
        int adTypeImpressionCountRewarded = Mediation.getInstance().getFeatureController().getAdsSdk().getAdTypeImpressionCount(
                3, jarIn, jarOut);
        int adPlacementImpressionCountInterstitial = Mediation.getInstance().getFeatureController().getAdsSdk().getPlacementImpressionCount(
                1, jarIn, jarOut);
        int adPlacementImpressionCountRewarded = Mediation.getInstance().getFeatureController().getAdsSdk().getPlacementImpressionCount(
                3, jarIn, jarOut);

        // Per-DAU-day averages fall back to 0.0 when there are no DAU days. The ratio falls back
        // to -1 when there are no interstitial placement impressions, which makes the ratio check
        // fail.
        double avgAdTypeRvImpDauDay = dauDays > 0 ? ((double) adTypeImpressionCountRewarded / (double) dauDays) : 0.0;
        double avgAdTypeItImpDauDay = dauDays > 0 ? ((double) adTypeImpressionCountInterstitial / (double) dauDays) : 0.0;
        double avgPlacementRvImpDauDay = dauDays > 0 ? ((double) adPlacementImpressionCountRewarded / (double) dauDays) : 0.0;
        double avgPlacementItImpDauDay = dauDays > 0 ? ((double) adPlacementImpressionCountInterstitial / (double) dauDays) : 0.0;

        double rv_it_ratio = adPlacementImpressionCountInterstitial > 0 ? ((double) adPlacementImpressionCountRewarded / (double) adPlacementImpressionCountInterstitial) : -1;

        int userDay = Mediation.getInstance().gameSpecificAdmonCallback.getCalendarDayOfUser();
        // Starting eligibility requires rvEligibleDiff not to be -1 and the user's calendar day to
        // reach it. With the default 7, day 6 is ineligible.
        boolean bEligible = rvEligibleDiff != -1 &&
                userDay >= rvEligibleDiff;

        // The user must have more DAU days than minRvDauDayForRv. With the default 2, at least 3
        // are needed.
        if (dauDays <= minRvDauDayForRv) {
            bEligible = false;
        }

        // For example, 20 rewarded against 200 interstitial placement impressions gives ratio 0.1,
        // which passes against the default limit 0.2.
        boolean bRvInItPlacementIsValid = rv_it_ratio != -1 && rv_it_ratio < rvToItRatioRuntime.get(0);

        double referenceAvgRvDauDay;
        boolean bAvgRvDauDayPlacementIsValid;
        String refString;
        // The -1 sentinel selects the ad-type average and its limit, and refString names that
        // choice.
        if(maxAvgRvPlacementDauDayForRV == -1) {
            bAvgRvDauDayPlacementIsValid = avgAdTypeRvImpDauDay < maxAvgRvAdTypeDauDayForRV;
            referenceAvgRvDauDay = maxAvgRvAdTypeDauDayForRV;
            refString = "max_avgw2e_dau_day";
        }
        else {
            bAvgRvDauDayPlacementIsValid = avgPlacementRvImpDauDay < maxAvgRvPlacementDauDayForRV;
            referenceAvgRvDauDay = maxAvgRvPlacementDauDayForRV;
            refString = "max_avgw2e_placement_dau_day";
        }

        // Mode -1 requires the average check. Mode 0 requires both checks. Mode 1 fails only when
        // both checks fail. Any other mode adds no condition. With the default -1.0 limit, the
        // average check cannot pass, so mode 1 rests on the ratio check alone.
        if (rvToItRatioRuntime.get(1) == -1) {
            if (!bAvgRvDauDayPlacementIsValid) {
                bEligible = false;
            }
        }
        else if (rvToItRatioRuntime.get(1) == 0) {
            if (!bRvInItPlacementIsValid || !bAvgRvDauDayPlacementIsValid) {
                bEligible = false;
            }
        }
        else {
            if (rvToItRatioRuntime.get(1) == 1) {
                if (!bRvInItPlacementIsValid && !bAvgRvDauDayPlacementIsValid) {
                    bEligible = false;
                }
            }
        }

        //send tracking

        String data1 = dauDays + "@"
                        + minRvDauDayForRv;

        // Mode is reported as an integer via intValue, so 1.0 is sent as 1.
        String data2 = avgAdTypeRvImpDauDay + "@" + avgAdTypeItImpDauDay + "@" + avgPlacementRvImpDauDay + "@" + avgPlacementItImpDauDay + "@"
                        + referenceAvgRvDauDay + "@" + rv_it_ratio + "@" + rvToItRatioRuntime.get(1).intValue();

        String data3 = Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer() + "@" + userDay;

        _maxAds.sendAdTracking("multiple_interstitials", "rv_in_it_eligibility",
                Boolean.toString(bEligible), data1, data2, data3);

        return bEligible;
    }

    public void checkTimeoutReload()
    {
        // Runs every 30 seconds on the UI thread, posted by the executor. Loaded units other than type 3 that stay
        // unshown longer than reloadNotShownCooldown are destroyed and requested again.
        for(Map.Entry<String, AdUnitIt> adUnitIt :
                Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap(1).entrySet())
        {
            AdUnit adUnit = adUnitIt.getValue();
            if(adUnit != null && adUnit.getLoaded() && adUnit.getPsAdType()
                    != 3)
            {
                // reload skips units whose load is still in progress, so a unit can appear here
                // again on the next 30-second pass.
                if (adUnit.getTimeFromLastLoad() > reloadNotShownCooldown)
                {
                    String data = adUnit.getCpm() + "@" + reloadRvCpmThreshold;
                    String data1 = adUnit.getAdUnitId() + "@" + adUnit.getName();
                    _maxAds.sendAdTracking("multiple_interstitials", "ad_destroy",
                            "success", "ad_exceed_not_shown", data, data1);
                    reload(adUnit, "NOT_SHOWN_TIMER");
                }
            }
        }
    }

    //create the ad obj of ad unit it
    public MaxInterstitialAd createInterstitialAdObj(Activity activity, String adUnitId)
    {
        // MaxAds receives the ad's revenue, load/display and review callbacks.
        MaxInterstitialAd maxInterstitialAd = new MaxInterstitialAd(adUnitId, activity);
        maxInterstitialAd.setRevenueListener(_maxAds);
        maxInterstitialAd.setListener(_maxAds);
        maxInterstitialAd.setAdReviewListener(_maxAds);
        AdUnit adUnit =
                Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
        if(adUnit != null)
        {
            // Whether auto retries are turned off depends on whether this is the RV_BACKFILL unit.
            // When they are, an "autoretries_status" event carrying the ad unit id is sent.
            if(_maxAds.maxFeatureControllerInstance.getSequentialAdLoadingInstance()
                    .shouldDisableItAutoRetries(adUnit.getName().equals(
                            "RV_BACKFILL")))
            {
                maxInterstitialAd.setExtraParameter("disable_auto_retries", "true");
                String data = "";
                String data1 = adUnit.getAdUnitId();
                String data2 = "";
                String data3 = "";
                _maxAds.sendAdTracking("", "autoretries_status", data, data1, data2, data3);
            }
        }
        return maxInterstitialAd;
    }

    public AdUnitIt createInterstitialAdUnit(String adUnitName, String adUnitId)
    {
        if(adUnitName.equals("RV_BACKFILL")) {
            return new AdUnitIt(2, adUnitName, 1, adUnitId, "w2e",
                    "max_rv_backfill", 3, 1);
        }
        else {
            return new AdUnitIt(1, adUnitName, 1, adUnitId, "interstitial",
                    "max_vi", 1, 1);
        }
    }

    /**
     * Builds "abbr-cpm@" for each non-type-3 unit in sorted name order, then appends RV_BACKFILL
     * without a trailing "@". A loaded unit reports its stored CPM. An unloaded unit whose name
     * matches the ad's placement reports revenue×1000, for example revenue 0.0025 gives
     * "2.500000". Other units report an empty value. Without RV_BACKFILL, the trailing "@" stays.
     */
    public String getAbbrAdUnitNamesToCpmData(MaxAd ad) {
        String cpmData = "";
        InterstitialAdModel adModel = Mediation.getInstance().getInterstitialAdModel();
        List<String> keysList = new ArrayList<>(Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap(
                1).keySet());
        Collections.sort(keysList);
        StringBuilder abbrKeysWithCpmData = new StringBuilder();

        for(String adUnitName : keysList)
        {
            AdUnit adUnit = adModel.getAdUnitForName(adUnitName);
            if(adUnit != null && adUnit.getPsAdType() != 3) {
                if (adUnit.getLoaded()) {
                    cpmData = String.format(Locale.US, "%.6f", adUnit.getCpm());
                } else if (ad != null && adUnit.getName().equals(ad.getPlacement())) {
                    cpmData = String.format(Locale.US, "%.6f", ad.getRevenue() * 1000);
                } else {
                    cpmData = "";
                }
                abbrKeysWithCpmData.append(_maxAds.getAbbreviationFromAdUnitName(adUnit.getName())).append(
                        "-").append(cpmData).append("@");
            }
        }
        AdUnit rvBackFillAdUnit = adModel.getAdUnitForName("RV_BACKFILL");
        if (rvBackFillAdUnit != null) {
            if (rvBackFillAdUnit.getLoaded()) {
                cpmData = String.format(Locale.US, "%.6f", rvBackFillAdUnit.getCpm());
            }
            else if (ad != null && rvBackFillAdUnit.getName().equals(ad.getPlacement())) {
                cpmData = String.format(Locale.US, "%.6f", ad.getRevenue() * 1000);
            }
            else {
                cpmData = "";
            }
            abbrKeysWithCpmData.append(_maxAds.getAbbreviationFromAdUnitName(rvBackFillAdUnit.getName())).append(
                    "-").append(cpmData);
        }
        if(abbrKeysWithCpmData.length() > 0)
        {
            return abbrKeysWithCpmData.toString();
        }
        return "";
    }

    /**
     * Like getAbbrAdUnitNamesToCpmData but with raw doubles and no names. Here the matching
     * placement's revenue×1000 replaces the stored CPM even when the unit is loaded, and unmatched
     * units report their stored CPM, which is 0.0 once reset.
     */
    public String getCPMDataForAllAdUnits(MaxAd ad)
    {
        double cpm = 0.0;
        InterstitialAdModel adModel = Mediation.getInstance().getInterstitialAdModel();
        List<String> keysList = new ArrayList<>(Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap(
                1).keySet());
        Collections.sort(keysList);
        StringBuilder cpmData = new StringBuilder();
        for(String adUnitName : keysList)
        {
            AdUnit adUnit = adModel.getAdUnitForName(adUnitName);
            if (adUnit != null && adUnit.getPsAdType() != 3) {
                cpm = adUnit.getCpm();
                if (ad != null && adUnit.getName().equals(ad.getPlacement())) {
                    cpm = ad.getRevenue() * 1000;
                }
                cpmData.append(cpm).append("@");
            }
        }
        AdUnit rvBackFillAdUnit = adModel.getAdUnitForName("RV_BACKFILL");
        if (rvBackFillAdUnit != null)
        {
            cpm = rvBackFillAdUnit.getCpm();
            if (ad != null && rvBackFillAdUnit.getName().equals(ad.getPlacement())) {
                cpmData.append(ad.getRevenue() * 1000);
            }
            else {
                cpmData.append(cpm);
            }
        }
        if(cpmData.length() > 0)
        {
            return cpmData.toString();
        }
        return "";
    }

    public double getCpmFloor()
    {
        if(!MediationUtil.isStringValid(cpmFloor))
        {
            return 0.0;
        }
        return Double.parseDouble(cpmFloor);
    }

    /**
     * Non-type-3 names in sorted order, joined by "@", for example
     * "interstitial_0@interstitial_1". An empty map gives "".
     */
    public String getDefaultInterstitialAdUnitNames()
    {
        StringBuilder interstitialAdUnits = new StringBuilder();
        TreeMap<String, AdUnitIt> map = new TreeMap<>(Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap(
                1));
        for(Map.Entry<String, AdUnitIt> entry : map.entrySet())
        {
            AdUnitIt adUnit = entry.getValue();
            if(adUnit != null && adUnit.getPsAdType() !=
                    3)
            {
                interstitialAdUnits.append(entry.getKey()).append("@");
            }
        }
        if(MediationUtil.isStringValid(interstitialAdUnits.toString()))
        {
            interstitialAdUnits = new StringBuilder(interstitialAdUnits.substring(0,
                    interstitialAdUnits.length() - 1)); // remove the last @
        }
        return interstitialAdUnits.toString();
    }

    public boolean getDestroyAndReloadFixSwitch()
    {
        return destroyAndReloadFixSwitch;
    }

    public boolean getFloorSwitch()
    {
        return _maxMediationMultipleInterstitialsV3.getFloorSwitch();
    }

    /**
     * Returns "abbr-cpm" for the highest CPM among non-type-3 units, RV_BACKFILL (when the rvb
     * switch is on) and VIDEO_1/VIDEO_2 scaled by the rv multiplier (when the rv switch is on).
     * For example, VIDEO_1 at 4.0 with multiplier 0.5 gives 2.0 and loses to an interstitial at
     * 2.5. The comparison is strict, so on a tie the earlier candidate is kept. Units at 0.0 are
     * never picked, and the result is "" when all are 0.
     */
    public String getHighestAdjustedCpmKeyValue()
    {
        double cpm = 0.0;
        String maxName = "";
        for(String name : Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap(
                1).keySet())
        {
            AdUnit adUnit =
                    Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(name);
            if (adUnit != null && adUnit.getPsAdType() != 3) {
                if (adUnit.getCpm() > cpm) {
                    cpm = adUnit.getCpm();
                    maxName = adUnit.getName();
                }
            }
        }
        if(_maxAds.getMaxMediationInterstitialHandler().getRvbSwitch())
        {
            AdUnit adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(
                    "RV_BACKFILL");
            if (adUnit != null) {
                if (adUnit.getCpm() > cpm) {
                    cpm = adUnit.getCpm();
                    maxName = adUnit.getName();
                }
            }
        }
        if(_maxAds.getMaxMediationInterstitialHandler().getRvSwitch())
        {
            AdUnit adUnitRv1 = _maxAds.getAdUnitForAdUnitName("VIDEO_1");
            AdUnit adUnitRv2 = _maxAds.getAdUnitForAdUnitName("VIDEO_2");
            if (adUnitRv1 != null) {
                if (adUnitRv1.getCpm() *
                        _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue() > cpm) {
                    cpm = adUnitRv1.getCpm() *
                            _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue();
                    maxName = "VIDEO_1";
                }
            }
            if(adUnitRv2 != null) {
                if (adUnitRv2.getCpm() *
                        _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue() > cpm) {
                    cpm = adUnitRv2.getCpm() *
                            _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue();
                    maxName = "VIDEO_2";
                }
            }
        }
        if(MediationUtil.isStringValid(maxName))
        {
            return _maxAds.getAbbreviationFromAdUnitName(maxName) + "-" +
                    String.format(Locale.US,"%.6f", cpm);
        }
        else
        {
            return "";
        }
    }

    /**
     * Lists units that have an ad object, in the name map's own iteration order rather than
     * sorted. The trim removes one character, which matches a single-character delimiter.
     */
    public String getInitializedAdUnitNames(String delimiter)
    {
        StringBuilder interstitialAdUnits = new StringBuilder();
        for(Map.Entry<String, AdUnitIt> entry : Mediation.getInstance().getInterstitialAdModel()
                .getNameToAdUnitMap(1).entrySet())
        {
            AdUnit adUnit = entry.getValue();
            if(adUnit != null && adUnit.getPsAdType() !=
                    3)
            {
                if (_maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(
                        adUnit.getAdUnitId()) != null)
                {
                    interstitialAdUnits.append(entry.getKey()).append(delimiter);
                }
            }
        }
        if(MediationUtil.isStringValid(interstitialAdUnits.toString()))
        {
            interstitialAdUnits = new StringBuilder(interstitialAdUnits.substring(0,
                    interstitialAdUnits.length() - 1)); // remove the last character of the trailing delimiter
        }
        return interstitialAdUnits.toString();
    }

    /**
     * Starts with ":" plus the first interstitial name. Each further eligible name, in sorted
     * order, is matched to the next inclusion switch value and is added when that value is 1. For
     * example, switches [1,0] and names _0 (first), _1, _2, _3 give
     * ":interstitial_0:interstitial_1".
     */
    public String getInterstitialInclusionAdUnitNames()
    {
        StringBuilder interstitialAdUnits = new StringBuilder();
        String firstAdUnitName = Mediation.getInstance().getInterstitialAdModel().getFirstInterstitialName();
        interstitialAdUnits.append(":").append(firstAdUnitName);
        List<Integer> interstitialInclusionSwitch = Mediation.getInstance().getMediationRvHandler().getInterstitialInclusionSwitch();
        List<String> keyList = new ArrayList<>(Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap(
                1).keySet());
        Collections.sort(keyList);
        try
        {
            int index = 0;
            for (String name : keyList)
            {
                if(name.equals(firstAdUnitName))
                {
                    continue;
                }
                AdUnit adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(name);
                // Type-3 units and units from a mediation source other than 1 neither consume a
                // switch value nor get added. A null unit is not skipped.
                if(adUnit != null && (adUnit.getPsAdType() == 3 ||
                        adUnit.getMediationSource() != 1))
                {
                    continue;
                }
                if(interstitialInclusionSwitch.size() > index && interstitialInclusionSwitch.get(index) == 1)
                {
                    interstitialAdUnits.append(":").append(name);
                }
                // The index advances only for names that were considered, and the walk stops once
                // the switch list is used up.
                index ++;
                if(interstitialInclusionSwitch.size() <= index)
                {
                    break;
                }
            }
        }
        catch (Exception exception)
        {
            // ignored, the names collected so far are returned
        }
        return interstitialAdUnits.toString();
    }

    public boolean getIsAdPlaying()
    {
        return isAdPlaying;
    }

    public boolean getIsInterstitialReloadThresholdCalculated()
    {
        return isInterstitialReloadThresholdCalculated;
    }

    public boolean getIsRewardedVideoReloadThresholdCalculated()
    {
        return isRewardedVideoReloadThresholdCalculated;
    }

    /**
     * Same impression count that the dynamic bids and threshold updates fetch with.
     */
    public int getMinItCpmArrLength()
    {
        return v3_1FixSwitch ? Math.max(priceHistImps,
                minImpressionsForDynamicBids) : priceHistImps;
    }

    /**
     * Counts non-null ad objects, leaving out those whose unit is type 3. Ad objects with no known
     * unit are still counted. The keys are copied before iterating.
     */
    public int getNumberOfAdUnitsInitialised()
    {
        int count = 0;
        List<String> adUnitIds = new ArrayList< String >(
                _maxMediationMultipleInterstitialsV3.getAdUnitIdToAdObjMap().keySet());
        try
        {
            for (String adUnitId : adUnitIds)
            {
                MaxInterstitialAd ad =
                        _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnitId);
                if (ad != null)
                {
                    AdUnit adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(ad.getAdUnitId());
                    if(adUnit != null)
                    {
                        if (adUnit.getPsAdType() == 3)
                        {
                            continue;
                        }
                    }
                    count++;
                }
            }
        }
        catch (Exception e)
        {
            Analytics.logException(e);
        }
        return count;
    }

    public int getReloadAdUnitCount()
    {
        return reloadAdUnitCount;
    }

    public List<String> getReloadAdUnits()
    {
        return reloadAdUnits;
    }

    public double getReloadItCpmThreshold()
    {
        return reloadItCpmThreshold;
    }

    public double getReloadRvCpmThreshold()
    {
        return reloadRvCpmThreshold;
    }

    /**
     * Registers the unit in both name maps in every case. With an ad object, it creates and stores
     * the object, loads it at once, and optionally runs the scheduler after timeToInitialize
     * seconds (tti 10 gives 10000 ms). Without one, it stores a null placeholder that
     * getAdUnitWithNullAdObj later picks up for delayed initialisation. The Handler is bound to
     * the calling thread's looper.
     */
    public void initialiseAdUnit(Activity activity, String adUnitName, String adUnitId,
                                 boolean shouldCreateAdObj, boolean shouldScheduleAndLoad)
    {
        // create ad unit it whether ad obj is needed or not
        AdUnitIt adUnit = createInterstitialAdUnit(adUnitName, adUnitId);
        InterstitialAdModel adModel = Mediation.getInstance().getInterstitialAdModel();
        adModel.updateNameToAdUnitMap( adUnitName, adUnit);
        adModel.updateAdUnitIdToNameMap(adUnitId, adUnitName);
        if(shouldCreateAdObj) {
            MaxInterstitialAd ad = createInterstitialAdObj(activity, adUnitId);
            _maxMediationMultipleInterstitialsV3.updateAdUnitIdToAdObjMap(adUnitId, ad);
            load(adUnitId, false, "initial_request");
            if(shouldScheduleAndLoad)
            {
                TimeUnit timeUnit = TimeUnit.SECONDS;
                long delayInMilliseconds = timeUnit.toMillis(timeToInitialize < 0 ? 30 :
                                timeToInitialize);
                new Handler().postDelayed(() ->
                {
                    scheduleInterstitialAdUnitInitializer(activity);
                }, delayInMilliseconds);
            }
        }
        else {
            _maxMediationMultipleInterstitialsV3.updateAdUnitIdToAdObjMap(adUnitId, null);
        }
    }

    public boolean isAdUnitAvailable(AdUnit adUnit)
    {
        if(adUnit == null)
        {
            return false;
        }
        return _maxMediationMultipleInterstitialsV3.isAdUnitAvailable(adUnit);
    }

    /**
     * Reloading needs V3 caching enabled for the user, a positive reload unit count and at least
     * one decoded reload unit name.
     */
    public boolean isReloadEnabled()
    {
        return Mediation.getInstance().getMediationItHandler().isItCachingV3EnabledForUser() &&
                reloadAdUnitCount > 0 && !reloadAdUnits.isEmpty();
    }

    public boolean isRvBackFillAdUnitAvailable()
    {
        AdUnit adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(
                "RV_BACKFILL");
        if(adUnit != null)
        {
            return isAdUnitAvailable(adUnit);
        }
        return false;
    }

    /**
     * Resolves the unit by id, or the first interstitial when the id is empty. It returns false
     * when the unit or its ad object is missing (sending "request_fail" for the latter) or when
     * the unit is already loaded and ready.
     */
    public boolean load(String adUnitId, boolean bucketLoadCapReached, String requestReason)
    {
        InterstitialAdModel adModel = Mediation.getInstance().getInterstitialAdModel();
        AdUnitIt adUnit;
        if(!MediationUtil.isStringValid(adUnitId))
        {
            adUnit = adModel.getAdUnitForName(adModel.getFirstInterstitialName());
        }
        else
        {
             adUnit = adModel.getAdUnitForAdUnitId(adUnitId);
        }
        if(adUnit == null)
        {
            return false;
        }
        MaxInterstitialAd maxInterstitialAd =
                _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId());
        // A one-element array lets the UI-thread lambda write the result that is returned below.
        boolean[] loadRequestSent = {false};
        if(maxInterstitialAd == null)
        {
            _maxAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            return false;
        }
        // this is to check if already loaded then dont load again
        if(adUnit.getLoaded() && maxInterstitialAd.isReady())
        {
            return loadRequestSent[0];
        }
        // Recomputed on the caller's thread before the UI block reads cpmCeil, cpmFloor, avgCpm
        // and the bucket.
        updateDynamicBidsData();
        // Activity.runOnUiThread runs this at once on the UI thread and otherwise queues it. The
        // load call is made inside it, after the bids are set; a queued load returns false here.
        Mediation.getInstance().getMActivity().runOnUiThread(() ->
        {
            // Request bookkeeping is set before the load, so the load callbacks can measure time
            // to load from this request time.
            adUnit.updateDataBeforeRequest(requestReason);
            adUnit.setAdRequestTime();
            adUnit.setLoadInProgress(true);
            adUnit.setUserAvgCpmAtRequest(String.valueOf(avgCpm));
            adModel.updateNameToAdUnitMap(adUnit.getName(), adUnit);
            String data = adModel.getNumberOfLoadedAdUnits() + "@" +
                    getNumberOfAdUnitsInitialised() + "@"
                    + isRvBackFillAdUnitAvailable() + "@" + totalAdUnitsAllowedInSession;
            String cpmUsedFloor =
                    MediationUtil.isStringValid(cpmFloor)? String.format(Locale.US, "%5f",
                            Double.parseDouble(cpmFloor)) : "";
            boolean isFloorAdjusted = false;
            boolean isDynamicBidsApplied = false;
            // Bids are applied only when dynamic bids are on and the unit's ps ad type is 1. An
            // exception here is logged and the request still goes out without the remaining bid
            // steps.
            if((dynamicBidsInterstitialOn && adUnit.getPsAdType() == 1))
            {
                try
                {
                    double multiplierUsed = 1.0;
                    // once the load cap is reached only the ceil price is set
                    if(bucketLoadCapReached)
                    {
                        // Past the reload cap, only the ceil is set and the floor is passed as "",
                        // so the retry is not limited by a floor.
                        if(MediationUtil.isStringValid(cpmCeil))
                        {
                            _maxMediationMultipleInterstitialsV3.setDynamicBidForAdView(
                                    Mediation.getInstance().getMActivity(), maxInterstitialAd, cpmCeil, "");
                            isDynamicBidsApplied = true;
                        }
                    }
                    else if(MediationUtil.isStringValid(cpmFloor) || MediationUtil.isStringValid(cpmCeil))
                    {
                        if(MediationUtil.isStringValid(cpmFloor))
                        {
                            // adjust floor price with local time multiplier
                            multiplierUsed = getLocalTimeModifierValue();
                            // For example, floor "1.0" at an hour whose multiplier is 0.8 sends
                            // 0.8. Before this, cpmUsedFloor holds the floor formatted with width
                            // 5 and six decimals, for tracking only.
                            cpmUsedFloor = Double.toString(Double.parseDouble(cpmFloor) *
                                    multiplierUsed);
                        }
                        _maxMediationMultipleInterstitialsV3.setDynamicBidForAdView(
                                Mediation.getInstance().getMActivity(), maxInterstitialAd, cpmCeil, cpmUsedFloor);
                        isDynamicBidsApplied = MediationUtil.isStringValid(cpmCeil);
                        isFloorAdjusted =
                                MediationUtil.isStringValid(cpmUsedFloor) && _maxMediationMultipleInterstitialsV3.getFloorSwitch();
                    }
                    // A copy of the shared trail is stored per unit, with "@" plus the multiplier
                    // added when the floor was adjusted.
                    StringBuilder dynamicBidTrackingDataCopy =
                            new StringBuilder(dynamicBidTrackingData.toString());
                    dynamicBidTrackingDataCopy.append("@");
                    if(isFloorAdjusted) {
                        dynamicBidTrackingDataCopy.append(multiplierUsed);
                    }
                    adUnit.setDynamicBidTrackingDataForIT(dynamicBidTrackingDataCopy.toString());
                }
                catch (Exception e)
                {
                    Analytics.logException(e);
                }
            }
            adUnit.setRequestAdLoadBucket(cpmCeilFloorBucket);
            String data1 = adUnit.getRetryAttempt() + "@" + adUnit.getRequestCount();
            String data2 = cpmCeilFloorBucket + "@" + cpmCeil + "@" + isDynamicBidsApplied + "@" +
                    (MediationUtil.isStringValid(cpmUsedFloor) ? cpmUsedFloor : "") + "@" +
                    isFloorAdjusted + "@" + adUnit.getDynamicBidTrackingDataForIT();
            String data3 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@"
                    + getHighestAdjustedCpmKeyValue();
            _maxAds.sendAdTracking("multiple_interstitials", "request", data, data1, data2, data3);
            // Runs after the "request" event, so the tracking reflects the bids just set on the ad
            // object.
            loadRequestSent[0] = _maxMediationMultipleInterstitialsV3.load(maxInterstitialAd, requestReason);
        });
        return loadRequestSent[0];
    }

    public void onAdClicked(MaxAd ad)
    {
    }

    public void onAdDisplayFailed(MaxAd ad, MaxError error)
    {
    }

    public void onAdDisplayed(MaxAd ad)
    {
        isAdPlaying = true;
        AdUnitIt adUnitIt = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(ad.getAdUnitId());
        AdUnit adUnit = adUnitIt;
        if(adUnit != null)
        {
            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnitIt);
        }
        else
        {
            // Falls back to the MaxAds lookup when the id is not in the interstitial model.
            adUnit = _maxAds.getAdUnitForAdUnitId(ad.getAdUnitId());
        }
        if(adUnit == null)
        {
            return;
        }
        _maxAds.fireItViewCpmTracking(ad);
        if (Mediation.getInstance().getMemoryTrackingViewSwitch())
        {
            // With sampling rate 4, views 1, 6, 11 and so on are tracked: after each tracked view
            // the counter restarts at 1 and must exceed the rate again. The counter also advances
            // while the view switch is off.
            if(memoryTrackingViewCount == -1 || memoryTrackingViewCount >
                    Mediation.getInstance().getMemoryTrackingUnderSamplingRate())
            {
                _maxAds.trackMemoryForUser(adUnit, "view");
                memoryTrackingViewCount = 0;
            }
        }
        memoryTrackingViewCount++;
    }

    public void onAdHidden(MaxAd ad)
    {
        AdUnit adUnit = _maxAds.getAdUnitForAdUnitId(ad.getAdUnitId());
        if(adUnit == null)
        {
            return;
        }
        // Close tracking uses the same sampling scheme as load and view, without a switch check.
        if(memoryTrackingCloseCount == -1 || memoryTrackingCloseCount >
                Mediation.getInstance().getMemoryTrackingUnderSamplingRate())
        {
            _maxAds.trackMemoryForUser(adUnit, "close");
            memoryTrackingCloseCount = 0;
        }
        memoryTrackingCloseCount++;
        // The unit's usage is reset and bids are requested by unit name before isAdPlaying is
        // cleared.
        adUnit.resetCurrentlyUsedAs();
        _maxAds.getBids(adUnit.getName());
        isAdPlaying = false;
    }

    public void onAdLoadFailed(String adUnitId, MaxError errorCode)
    {
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
        if(adUnit == null)
        {
            return;
        }
        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
        Mediation.getInstance().updateAdUnitLoadStatus(false, adUnit);

        // Interstitial ad failed to load
        // Retry with exponentially higher delays up to a maximum delay
        int reloadCap = this.getReloadCap();

        //setting reload bucket data.
        if(_maxMediationMultipleInterstitialsV3.getFloorSwitch() && floorFixSwitch)
        {
            // A change of bucket since the last failure resets this unit's bucket retry counter,
            // so the post-cap backoff starts again.
            int reloadCapBucketIndex = getAdLoadBucket();
            if(this.reloadCapBucketIndex != reloadCapBucketIndex)
            {
                adUnit.resetReloadBucketRetryAttempt();
            }
            this.reloadCapBucketIndex = reloadCapBucketIndex;
        }
        // Within the cap, the delay is base×2^(attempt-1) seconds, capped at the maximum. With
        // [2,64], attempt 3 gives 8 s and attempt 7 gives 64 s. At attempt 0, 2^-1 truncates to 0,
        // giving 0 s.
        long delayMillis;
        if(adUnit.getRetryAttempt() <= reloadCap && adUnit.getPsAdType() != 3) {
            if (retryTimeGap.get(0) == -1 || retryTimeGap.size() < 2) {
                delayMillis = 0;
            } else {
                delayMillis = TimeUnit.SECONDS.toMillis(Math.min(retryTimeGap.get(0) * ((long) Math.pow(2,
                        (adUnit.getRetryAttempt() - 1))), retryTimeGap.get(1)));
            }
        }
        else
        {
            // Past the cap, or for type-3 units, the bucket retry counter is bumped. The power is
            // that counter when floorFixSwitch is on, otherwise attempts beyond the cap. The delay
            // is 2^min(6,power) seconds: power 3 gives 8 s, and power 6 or more gives 64 s.
            adUnit.incReloadBucketRetryAttempt();
            int reloadCapPowerValue = floorFixSwitch ? adUnit.getReloadBucketRetryAttempt() :
                    adUnit.getRetryAttempt() - Math.max(reloadCap, 0);
            delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2,
                    Math.min( 6, reloadCapPowerValue)));
        }
        String data = adUnit.getAdUnitId() + "@" + ((errorCode.getWaterfall() !=
                null) ? errorCode.getWaterfall().getName()  : "");
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail",
                "" + adUnit.getAdTimeToLoad(), errorCode.toString().substring(0,50), data);
        sendLoadFailTracking(adUnit, errorCode.toString());
        //calculate timegap
        long timGapStartTimeForLoadFail = MediationUtil.getCurrentTimestamp();

        // The cap is read again when the retry fires, because the loaded count and so the bucket
        // may have changed. The cap counts as reached when it is not -1 and the attempt exceeds
        // it. That flag makes load send only the ceil.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                String data = adUnit.getAdUnitId() + "@" + ((errorCode.getWaterfall() !=
                        null) ? errorCode.getWaterfall().getName()  : "");
                _maxAds.sendAdTrackingWithAdUnitId(adUnit, "retry",
                        "" + adUnit.getRetryAttempt(), "", data);
                int currentReloadCap = getReloadCap();
                boolean isReloadCapReached = currentReloadCap != -1 && adUnit.getRetryAttempt() > currentReloadCap;
                load(adUnit.getAdUnitId(), isReloadCapReached,
                        "retry_request");
            }
        }, delayMillis);
    }

    public void onAdLoaded(MaxAd ad)
    {
        if(ad == null)
        {
            return;
        }
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(ad.getAdUnitId());
        if(adUnit == null)
        {
            return;
        }
        // Load tracking uses the same sampling scheme as view and close.
        if(memoryTrackingLoadCount == -1 || memoryTrackingLoadCount >
                Mediation.getInstance().getMemoryTrackingUnderSamplingRate())
        {
            _maxAds.trackMemoryForUser(adUnit, "load");
            memoryTrackingLoadCount = 0;
        }
        memoryTrackingLoadCount++;
        MaxInterstitialAd ad1 = _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId());
        if(ad1 == null)
        {
            return;
        }
        String adSource;
        // A load callback whose ad object is not ready is reported as "load_s_fail" and leaves the
        // unit unloaded. A ready ad stores revenue×1000 as the CPM, for example 0.003 gives 3.0.
        boolean isLoaded = ad1.isReady();
        if(isLoaded) {
            adSource = "load";
            adUnit.setCpm(ad.getRevenue() * 1000);
            adUnit.setLoaded(true);
            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
        }
        else
        {
            adSource = "load_s_fail";
        }
        Mediation.getInstance().updateAdUnitLoadStatus(isLoaded, adUnit);
        // Any completed load, ready or not, clears the bucket retry counter used by the post-cap
        // backoff.
        adUnit.resetReloadBucketRetryAttempt();

        String data = adUnit.getAdUnitId() + "@" +
                ad.getNetworkPlacement() + "@";
        if(ad.getWaterfall() != null)
        {
            data = data + ad.getWaterfall().getName();
        }
        String data1 = adUnit.getAdTimeToLoad() + "@" +
                adUnit.getTimeFromLastLoad()  + "@" + adUnit.getRequestCount();

        String data2 = ad.getNetworkName() + "@";
        try
        {
            //for calculating only revenue - 6 digits will be there
            Formatter formatter = new Formatter(Locale.US);
            formatter.format("%.6f", ad.getRevenue());
            data2 = data2 + formatter.toString();
            formatter.close();
        }
        catch (Exception ex)
        {
            Analytics.logException(ex);
        }
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, adSource, data1, data2, data);
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, "load_status", "",
                adUnit.getName(), data);
        // The current bucket is tracked next to the bucket stored at request time, so a change
        // between request and load shows up.
        String bucket = floorFixSwitch ? String.valueOf(getAdLoadBucket()) : cpmCeilFloorBucket;
        String data3 = Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits() +
                "@" + getNumberOfAdUnitsInitialised() + "@"
                + isRvBackFillAdUnitAvailable() + "@" + totalAdUnitsAllowedInSession;
        String data4 = (MediationUtil.getCurrentTimestamp()
                - adUnit.getAdRequestTime())
                + "@" + (MediationUtil.getCurrentTimestamp() -
                Mediation.getInstance().getMediationItHandler().getLastInterstitialShowTime()) +
                "@" + adUnit.getRetryAttempt() + "@" + adUnit.getRequestCount();
        String data5 = adUnit.getNetworkServed() + "@"
                + adUnit.getCpm() + "@" + adUnit.getCpmCeil() + "@" +
                (!(adUnit.getCpmCeil().equals("0.0") || adUnit.getCpmCeil().equals("1000.0")))
                + "@" + adUnit.getCpmFloor() + "@" + (!(adUnit.getCpmFloor().equals("0.0")) &&
                _maxMediationMultipleInterstitialsV3.getFloorSwitch()) + "@"
                + adUnit.getRequestAdLoadBucket() + "@" + bucket + "@" +
                adUnit.getDynamicBidTrackingDataForIT();
        String data6 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@"
                + getHighestAdjustedCpmKeyValue();
        _maxAds.sendAdTracking("multiple_interstitials", "load", data3,
                data4, data5, data6);
        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
    }

    /**
     * Skips units that are loading or have no ad object. Otherwise it clears the CPM and loaded
     * state, destroys the old ad object, and stores a fresh one before calling load, because load
     * reads the ad object from the map.
     */
    public void reload(AdUnit adUnit, String reason)
    {
        if(adUnit == null)
        {
            return;
        }
        if(adUnit.getLoadInProgress())
        {
            return;
        }
        MaxInterstitialAd ad = _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId());
        if(ad == null)
        {
            return;
        }
        adUnit.setCpm(0.0);
        adUnit.setLoaded(false);
        AdUnitIt adUnitNew = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnit.getAdUnitId());
        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnitNew);
        ad.destroy();
        MaxInterstitialAd newAd = createInterstitialAdObj(Mediation.getInstance().getMActivity(),
                adUnit.getAdUnitId());
        _maxMediationMultipleInterstitialsV3.updateAdUnitIdToAdObjMap(adUnit.getAdUnitId(),
                newAd);
        load(adUnit.getAdUnitId(), false, reason);
    }

    public void scheduleInterstitialAdUnitInitializer(Activity activity)
    {
        if(!Mediation.getInstance().getMediationItHandler().isItCachingV3EnabledForUser())
        {
            return;
        }
        long delay = 0;
        // The first attempt runs at once. Retries wait min(40, 10×2^(n-1)) seconds: 10, 20, 40, 40
        // and so on.
        if(initRetryCount == 0)
        {
            delay = 0;
        }
        else
        {
            TimeUnit delayUnitOfTime = TimeUnit.SECONDS;
            int base = initRetryCount - 1;
            double maxDelay = 40;
            delay = delayUnitOfTime.toMillis((long) Math.min((double) maxDelay,
                    (10.0 * Math.pow(2.0, base))));
        }
        // With no allowance left or no unit lacking an ad object, a "completed" event ends the
        // chain.
        AdUnitIt adUnit = getAdUnitWithNullAdObj();
        if(maxInterstitialAdUnitsAllowed <= 0 || adUnit == null)
        {
            String _message = totalAdUnitsAllowedInSession + "@" + getNumberOfAdUnitsInitialised();
            _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init",
                    _message, "completed", "", "");
            return;
        }
        final AdUnitIt adUnitFinal = adUnit;
        long finalDelay = delay;
        // The counter is bumped before posting, so the tracked attempt is count-1.
        initRetryCount++;
        new Handler().postDelayed(() ->
        {
            long availableMemory = DeviceInfo.getAvailableMemory(activity);
            String data = totalAdUnitsAllowedInSession + "@" + (getNumberOfAdUnitsInitialised()+1);
            String data1 = adUnit.getAdUnitId() + "@" + adUnit.getName();
            String data2 = (initRetryCount-1) + "@" + finalDelay + "@" +
                    availableMemory;
            // Low memory reports "failed" and reschedules with the larger retry count, and
            // therefore a longer delay.
            if(memoryThreshold != -1 && availableMemory <= memoryThreshold)
            {
                _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init",
                        data, "failed", data1, data2);
                scheduleInterstitialAdUnitInitializer(activity);
                return;
            }
            // Initialising with scheduling on makes that unit's initialisation post the next
            // scheduler run after timeToInitialize. Units are therefore added one at a time, and
            // each success lowers the allowance and resets the backoff.
            initialiseAdUnit(activity, adUnitFinal.getName(), adUnitFinal.getAdUnitId(), true,
                    true);
            _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init",
                    data, "success", data1, data2);
            _maxAds.sendCustomAdUnitInitTracking("interstitial_init");
            maxInterstitialAdUnitsAllowed -= 1;
            initRetryCount = 0;
        }, delay);
    }

    public void scheduleTimeoutReload()
    {
        // Starts the single-thread executor on the first call only, with the first check at once.
        if(timeoutReloadExecutor != null)
        {
            return;
        }
        timeoutReloadExecutor = Executors.newSingleThreadScheduledExecutor();
        // The executor thread only posts to the UI thread, so checkTimeoutReload runs on the main
        // thread alongside the ad callbacks.
        timeoutReloadExecutor.scheduleWithFixedDelay(
                () -> Mediation.getInstance().getMActivity().runOnUiThread(this::checkTimeoutReload),
                0, 30, TimeUnit.SECONDS);
    }

    /**
     * Reads optional JSON string arguments in a fixed order. fsd must be parsed before
     * reloadThresholdData and dynamicBidsData, because both check floorFixSwitch. Any parse
     * exception outside the bucketChangeEligible block skips the rest of the method, including
     * enabling V3 caching for the user.
     */
    public void setITCachingV3Data(i methodCall)
    {
        try
        {
            if (methodCall.hasArgument("multipleInterstitialsData"))
            {
                String multipleInterstitialsData = methodCall.argument("multipleInterstitialsData");
                if (MediationUtil.isStringValid(multipleInterstitialsData))
                {
                    JSONObject adUnitsJson = new JSONObject(multipleInterstitialsData);
                    // Set as soon as non-empty data parses. Later in the same call,
                    // dynamicBidsData depends on it.
                    cachingMultipleInterstitialOn = true;
                    if (adUnitsJson.has("minMemory") == true)
                    {
                        String temp = adUnitsJson.getString("minMemory");
                        if (MediationUtil.isStringValid(temp))
                        {
                            memoryThreshold = Integer.parseInt(temp);
                        }
                    }
                    if (adUnitsJson.has("maxInterstitialAdUnits") ==
                            true)
                    {
                        String temp =
                                adUnitsJson.getString("maxInterstitialAdUnits");
                        if (MediationUtil.isStringValid(temp))
                        {
                            // For example, "4" sets the session total to 4 and the scheduler
                            // allowance to 3.
                            maxInterstitialAdUnitsAllowed = totalAdUnitsAllowedInSession = Integer.parseInt(temp);
                            maxInterstitialAdUnitsAllowed -= 1;
                        }
                    }
                    if (adUnitsJson.has("floorSwitch") == true)
                    {
                        String temp = adUnitsJson.getString("floorSwitch");
                        if (MediationUtil.isStringValid(temp))
                        {
                            _maxMediationMultipleInterstitialsV3.setFloorSwitch(
                                    temp.equals("1") ? true : false);
                        }
                    }
                    if (adUnitsJson.has("tti") == true)
                    {
                        String temp = adUnitsJson.getString("tti");
                        if (MediationUtil.isStringValid(temp))
                        {
                            timeToInitialize = Integer.parseInt(temp);
                        }
                    }
                    if (adUnitsJson.has("rtg") == true)
                    {
                        String temp = adUnitsJson.getString("rtg");
                        if (MediationUtil.isStringValid(temp))
                        {
                            String seperator = "_";
                            // For example, "2_64" gives base 2 and maximum 64 seconds.
                            retryTimeGap = Arrays.stream(temp.split(seperator)).map(
                                    Integer::parseInt).collect(Collectors.toList());
                        }
                    }
                    if (adUnitsJson.has("ltfm") == true)
                    {
                        String temp = adUnitsJson.getString("ltfm");
                        //format is startHour_endHour^value@startHour_endHour^value
                        if(MediationUtil.isStringValid(temp) && !temp.equals("-1"))
                        {
                            // For example, "0_6^0.8@18_24^1.2". Malformed entries are dropped, and
                            // "-1" keeps the previous list.
                            List<Pair<Pair<Integer, Integer>, Double>> tempLocalTimeFloorModifier =
                                    new ArrayList<>();
                            for(String modifier : temp.split("@"))
                            {
                                String[] array = modifier.split("\\^");
                                if(array.length == 2)
                                {
                                    String[] timeArray = array[0].split("_");
                                    if(timeArray.length == 2)
                                    {
                                        try
                                        {
                                            int startHour = Integer.parseInt(timeArray[0]);
                                            int endHour = Integer.parseInt(timeArray[1]);
                                            double value = Double.parseDouble(array[1]);
                                            tempLocalTimeFloorModifier.add(new Pair(new Pair(startHour, endHour), value));
                                        }
                                        catch (NumberFormatException nfe)
                                        {

                                        }
                                    }
                                }
                            }
                            localTimeFloorModifier = tempLocalTimeFloorModifier;
                        }
                    }
                    if(adUnitsJson.has("rnsc") == true)
                    {
                        String temp = adUnitsJson.getString("rnsc");
                        if(MediationUtil.isStringValid(temp))
                        {
                            reloadNotShownCooldown = Integer.parseInt(temp);
                        }
                    }
                }
            }
            if (methodCall.hasArgument("fsd"))
            {
                String fixSwitchData = methodCall.argument("fsd");
                if (MediationUtil.isStringValid(fixSwitchData))
                {
                    JSONObject fixSwitchDataJsonObj = new JSONObject(fixSwitchData);
                    if (fixSwitchDataJsonObj.has("ffs") == true)
                    {
                        String ffsJsonString = fixSwitchDataJsonObj.getString("ffs");
                        if(MediationUtil.isStringValid(ffsJsonString))
                        {
                            String seperator = "_";
                            String[] ffsArray = ffsJsonString.split(seperator);
                            // Six "_"-separated parts: JSON arrays of bucket thresholds, ceil
                            // multiplier pairs, floor multiplier pairs and reload caps, followed
                            // by the threshold factor and the impression count. With fewer parts,
                            // floorFixSwitch stays off.
                            if(ffsArray.length >= 6)
                            {
                                adLoadedBuckets = MediationUtil.convertJSONArrayToList(new JSONArray(ffsArray[0]), Integer.class);
                                bucketCeilMultiplier = MediationUtil.convertJSONArrayToListOfList(new JSONArray(ffsArray[1]), Double.class);
                                bucketFloorMultiplier = MediationUtil.convertJSONArrayToListOfList(new JSONArray(ffsArray[2]), Double.class);
                                bucketReloadCap = MediationUtil.convertJSONArrayToList(new JSONArray(ffsArray[3]), Integer.class);
                                reloadCpmThreshold = Double.parseDouble(ffsArray[4]);
                                priceHistImps = Integer.parseInt(ffsArray[5]);
                                floorFixSwitch = true;
                            }
                        }
                    }
                    // These switches turn on from the key's presence alone, and the value is
                    // ignored.
                    if(fixSwitchDataJsonObj.has("dfs") == true)
                    {
                        destroyAndReloadFixSwitch = true;
                    }
                    if(fixSwitchDataJsonObj.has("v3_1fs") == true)
                    {
                        v3_1FixSwitch = true;
                    }
                }
            }
            if (methodCall.hasArgument("reloadThresholdData") == true)
            {
                String reloadThresholdDataStr = methodCall.argument("reloadThresholdData");
                if (MediationUtil.isStringValid(reloadThresholdDataStr))
                {
                    JSONObject reloadDataJsonObj = new JSONObject(reloadThresholdDataStr);
                    if (reloadDataJsonObj.has("reloadAdUnits") ==
                            true)
                    {
                        String reloadAdUnitsStr =
                                reloadDataJsonObj.getString("reloadAdUnits");
                        if (MediationUtil.isStringValid(reloadAdUnitsStr))
                        {
                            if (reloadAdUnits.isEmpty() == true)
                            {
                                for (String adUnitAbbreviation : reloadAdUnitsStr.split("_"))
                                {
                                    String adUnitName = getAdUnitNameFromAbbreviation(adUnitAbbreviation);
                                    if (MediationUtil.isStringValid(adUnitName))
                                    {
                                        reloadAdUnits.add(adUnitName);
                                    }
                                }
                            }
                        }
                    }
                    if (reloadDataJsonObj.has("reloadAdUnitCount") ==
                            true)
                    {
                        String adUnitCount =
                                reloadDataJsonObj.getString("reloadAdUnitCount");
                        if (MediationUtil.isStringValid(adUnitCount))
                        {
                            reloadAdUnitCount = Integer.parseInt(adUnitCount);
                        }
                    }
                    // Server-sent thresholds are used only without floorFixSwitch. With it,
                    // updateReloadThreshold computes them from recent CPMs.
                    if(!floorFixSwitch)
                    {
                        if (reloadDataJsonObj.has("reloadItCpmThreshold") ==
                                true)
                        {
                            String temp =
                                    reloadDataJsonObj.getString("reloadItCpmThreshold");
                            if (MediationUtil.isStringValid(temp))
                            {
                                reloadItCpmThreshold = Double.parseDouble(temp);
                                isInterstitialReloadThresholdCalculated = true;
                            }
                        }
                        if (reloadDataJsonObj.has("reloadRvCpmThreshold") ==
                                true)
                        {
                            String temp =
                                    reloadDataJsonObj.getString("reloadRvCpmThreshold");
                            if (MediationUtil.isStringValid(temp))
                            {
                                reloadRvCpmThreshold = Double.parseDouble(temp);
                                isRewardedVideoReloadThresholdCalculated = true;
                            }
                        }
                    }
                }
            }
            // Kept in its own try so a bad value here does not stop the remaining settings.
            try
            {
                if (methodCall.hasArgument("bucketChangeEligible") == true) {
                    String temp = methodCall.argument("bucketChangeEligible");
                    if (MediationUtil.isStringValid(temp)) {
                        Mediation.getInstance().getInterstitialAdModel().setOtherSourcesBucketChangeEligible(
                                temp.equals("1") ? true : false);
                    }
                }
            }
            catch (Exception exception) {
                Analytics.logException(exception);
            }
            // Server-sent bids apply only when local bid computation (floorFixSwitch) is off.
            if(methodCall.hasArgument("dynamicBidsData") && !floorFixSwitch &&
                    cachingMultipleInterstitialOn)
            {
                String dynamicBidsData = methodCall.argument("dynamicBidsData");
                if(MediationUtil.isStringValid(dynamicBidsData))
                {
                    JSONObject dynamicBidsDataJsonObj = new JSONObject(dynamicBidsData);
                    dynamicBidsInterstitialOn = true;
                    if(dynamicBidsDataJsonObj.has("bucket") == true)
                    {
                        String bucket = dynamicBidsDataJsonObj.getString("bucket");
                        if(MediationUtil.isStringValid(bucket))
                        {
                            cpmCeilFloorBucket = bucket;
                        }
                    }
                    if(dynamicBidsDataJsonObj.has("cpmCeil") == true)
                    {
                        String cpmCeilJsonString =
                                dynamicBidsDataJsonObj.getString("cpmCeil");
                        if(MediationUtil.isStringValid(cpmCeilJsonString))
                        {
                            cpmCeil = cpmCeilJsonString;
                        }
                    }
                    if(dynamicBidsDataJsonObj.has("cpmFloor") == true)
                    {
                        String cpmFloorJsonString =
                                dynamicBidsDataJsonObj.getString("cpmFloor");
                        if(MediationUtil.isStringValid(cpmFloorJsonString))
                        {
                            cpmFloor = cpmFloorJsonString;
                        }
                    }
                    if(dynamicBidsDataJsonObj.has("reloadCap") == true)
                    {
                        String reloadCapJsonString =
                                dynamicBidsDataJsonObj.getString("reloadCap");
                        if(MediationUtil.isStringValid(reloadCapJsonString))
                        {
                            reloadCap = Integer.parseInt(reloadCapJsonString);
                        }
                    }
                    if(dynamicBidsDataJsonObj.has("td") == true)
                    {
                        String dynamicBidTrackingDataJsonString =
                                dynamicBidsDataJsonObj.getString("td");
                        if(MediationUtil.isStringValid(dynamicBidTrackingDataJsonString))
                        {
                            dynamicBidTrackingData = new StringBuilder(dynamicBidTrackingDataJsonString);
                        }
                    }
                }
            }
            if(methodCall.hasArgument("adTypeAsInterstitialData") == true)
            {
                String adTypeAsInterstitialDataStr = methodCall.argument("adTypeAsInterstitialData");
                if(MediationUtil.isStringValid(adTypeAsInterstitialDataStr))
                {
                    JSONObject adTypeAsInterstitialData = new JSONObject(adTypeAsInterstitialDataStr);
                    boolean viSwitchValue = false;
                    double viSwitchProbability = 0.0;
                    if(adTypeAsInterstitialData.has("viSwitch") == true)
                    {
                        String temp =
                                adTypeAsInterstitialData.getString("viSwitch");
                        // Any non-empty viSwitch value sets probability 1.0, while the switch
                        // value comes from Boolean.parseBoolean.
                        if(MediationUtil.isStringValid(temp)) {
                            viSwitchValue = Boolean.parseBoolean(temp);
                            viSwitchProbability = 1.0;
                        }
                    }
                    if (adTypeAsInterstitialData.has("rvd") == true)
                    {
                        String temp =
                                adTypeAsInterstitialData.getString("rvd");
                        if (MediationUtil.isStringValid(temp)) {
                            rvEligibleDiff = Integer.parseInt(temp);
                        }
                    }
                    if (adTypeAsInterstitialData.has("mrd") == true) {
                        String temp =
                                adTypeAsInterstitialData.getString("mrd");
                        if (MediationUtil.isStringValid(temp)) {
                            minRvDauDayForRv = Integer.parseInt(temp);
                        }
                    }
                    if (adTypeAsInterstitialData.has("marvat") == true)
                    {
                        String temp =
                                adTypeAsInterstitialData.getString("marvat");
                        if (MediationUtil.isStringValid(temp)) {
                            maxAvgRvAdTypeDauDayForRV = Double.parseDouble(temp);
                        }
                    }
                    if (adTypeAsInterstitialData.has("marvp") == true)
                    {
                        String temp =
                                adTypeAsInterstitialData.getString("marvp");
                        if (MediationUtil.isStringValid(temp)) {
                            maxAvgRvPlacementDauDayForRV = Double.parseDouble(temp);
                        }
                    }
                    if (adTypeAsInterstitialData.has("rvitr") == true)
                    {
                        String temp =
                                adTypeAsInterstitialData.getString("rvitr");
                        if (MediationUtil.isStringValid(temp)) {
                            String seperator = "_";
                            if(temp.split(seperator).length >= 2)
                            {
                                // A single value leaves the default pair in place.
                                rvToItRatioRuntime = Arrays
                                        .stream(temp.split(seperator))
                                        .map(Double::parseDouble)
                                        .collect(Collectors.toList());
                            }

                        }
                    }
                    // Runs after rvd, mrd, marvat, marvp and rvitr are parsed, so it uses the new
                    // values. The rvMultiplier below counts only when this is true, and 0.0
                    // otherwise.
                    boolean rvInItEligibility = updateRvSwitchEligibility();
                    double rvAppendProbabilityEligible = 0.0;
                    if(adTypeAsInterstitialData.has("rvMultiplier") == true)
                    {
                        String temp =
                                adTypeAsInterstitialData.getString("rvMultiplier");
                        if(MediationUtil.isStringValid(temp) && rvInItEligibility) {
                            rvAppendProbabilityEligible = Double.parseDouble(temp);
                        }
                    }
                    if (adTypeAsInterstitialData.has("rvMinFloorSwitch") == true)
                    {
                        String temp =
                                adTypeAsInterstitialData.getString("rvMinFloorSwitch");
                        if (MediationUtil.isStringValid(temp)) {
                            rvMinFloorSwitch = Integer.parseInt(temp);
                        }
                    }
                    Mediation.getInstance().getMediationItHandler().setItCachingV3Parameters(
                            rvInItEligibility, rvAppendProbabilityEligible, viSwitchValue,
                            viSwitchProbability);
                }
            }
            // Reached only if nothing above threw.
            Mediation.getInstance().getMediationItHandler().setItCachingV3EnabledForUser(true);
        }
        catch(Exception exception)
        {
            Analytics.logException(exception);
        }
    }

    public boolean shouldCompareCpmToAppendRv() {
        return (rvMinFloorSwitch == 1 && _maxMediationMultipleInterstitialsV3.getFloorSwitch());
    }

    /**
     * On a successful show, the unit's CPM and loaded state are cleared right away. When the unit
     * is not available, a "view_error" event with the online status is sent.
     */
    public boolean showAd(String adUnitName)
    {
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(adUnitName);
        if(adUnit == null)
        {
            return false;
        }
        boolean showAdFlag = false;
        if(isAdUnitAvailable(adUnit))
        {
            showAdFlag = _maxMediationMultipleInterstitialsV3.showAdForAdUnit(adUnit);
            // once the ad is shown, reset the ad unit's loaded state
            if (showAdFlag) {
                adUnit.setCpm(0.0);
                adUnit.setLoaded(false);
                Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(
                        adUnit.getName(), adUnit);
            }
        }
        else
        {
            _maxAds.sendAdTrackingWithAdUnitId(adUnit, "view_error", "",
                    "" + PSUtil.isOnline(), adUnit.getAdUnitId());
        }
        return showAdFlag;
    }

    /**
     * Computes thresholds only when the ffs data is parsed. Otherwise the server-sent values stay.
     */
    public void updateReloadThreshold()
    {
        if(!floorFixSwitch)
        {
            return;
        }
        updateReloadItCpmThreshold();
        updateReloadRvCpmThreshold();
    }

    /**
     * Expects "MULTIPLE_INTERSTITIAL" to hold a JSON object of interstitial_N names to ad unit
     * ids. A missing key returns without starting the timeout reload. The string "null" or an
     * invalid value also returns without it and disables V3 caching.
     */
    public void updateAdUnit(JSONObject adUnitObject) {
        if(!adUnitObject.has("MULTIPLE_INTERSTITIAL"))
        {
            return;
        }
        try {
            String adUnitDataStr =
                    adUnitObject.
                            getString("MULTIPLE_INTERSTITIAL");
            if(adUnitDataStr.equals("null") || !MediationUtil.isStringValid(adUnitDataStr))
            {
                Mediation.getInstance().getMediationItHandler().setItCachingV3EnabledForUser(false);
                return;
            }
            JSONObject adUnitsJson =
                    new JSONObject(adUnitDataStr);
            // Caps the session total at the number of entries. For example, a total of 4 with 3
            // entries becomes 3.
            if (totalAdUnitsAllowedInSession > adUnitsJson.length()) {
                totalAdUnitsAllowedInSession = adUnitsJson.length();
            }
            String defaultAdUnitName = "interstitial";
            int adUnitCount = 0;
            // Walks interstitial_0, interstitial_1 and so on until a name is missing or the total
            // is reached. Being a do-while, interstitial_0 is examined even with a total of 0.
            do {
                String adUnitName = defaultAdUnitName + "_" + adUnitCount;
                AdUnitIt adUnit =
                        Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(adUnitName);
                if (adUnitsJson.has(adUnitName) == false) {
                    break;
                }
                String adUnitIdForPSUtils = adUnitsJson.getString(adUnitName);
                // A known unit takes the new id and is loaded again.
                if (adUnit != null)
                {
                    adUnit.setAdUnitId(adUnitIdForPSUtils);
                    Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(
                            adUnitName, adUnit);
                    load(adUnit.getAdUnitId(), false, "initial_request");
                } else {
                    boolean isFirst =
                            adUnitName.equals(
                                    Mediation.getInstance().getInterstitialAdModel().getFirstInterstitialName());
                    // A new unit passing the selective-init check gets an ad object only if it is
                    // the first interstitial. Other units get a null placeholder, which the
                    // scheduler started from the first unit's initialisation fills in later.
                    if (_maxAds.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitIdForPSUtils)) {

                        initialiseAdUnit(Mediation.getInstance().getMActivity(),
                                adUnitName, adUnitIdForPSUtils, isFirst, true);
                        if (isFirst) {
                            String _message3 = totalAdUnitsAllowedInSession + "@" +
                                    getNumberOfAdUnitsInitialised();
                            String data = adUnitIdForPSUtils + "@" + adUnitName;
                            String data1 = initRetryCount + "@" + 0 +
                                    "@" + DeviceInfo.getAvailableMemory(Mediation.getInstance().getMActivity());
                            _maxAds.sendAdTracking("multiple_interstitials",
                                    "ad_unit_init", _message3, "success", data, data1);
                        }
                    }
                }
                adUnitCount++;
            } while (adUnitCount < totalAdUnitsAllowedInSession);

            // RV_BACKFILL is read from the outer object and is loaded without starting the
            // scheduler.
            if(adUnitObject.has("RV_BACKFILL"))
            {
                initialiseAdUnit(Mediation.getInstance().getMActivity(), "RV_BACKFILL",
                        adUnitObject.getString("RV_BACKFILL"), true, false);
            }
        }
        catch (Exception exception)
        {
            Analytics.logException(exception);
        }
        // Runs even after an exception in the block above, but not after the early returns.
        scheduleTimeoutReload();
    }

}
