/*
 * Filters AppLovin MAX ad unit ids against an allow-list drawn from remote config. Static per-type
 * lists start from helper defaults, updateAdUnitsData refills them from a JSON config,
 * getAdUnitIdsData merges them into finalAdUnitIdsData, and checkAndVerifyAdUnit then answers
 * membership queries against that merged list. init has to turn on the static featureEligibility
 * flag before any filtering happens; until then every ad unit is accepted. sendTracking reports
 * the current lists, each joined with "@".
 */
package in.mellavo.admon.src.admonNetwork.max.features.selectiveInit;

import in.mellavo.Constants;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SelectiveInit {

  /**
   * Static, so every SelectiveInit instance shares these lists; they start from the
   * helper-supplied defaults and are cleared and refilled by updateAdUnitsData.
   */
  private static List<String> bannerAdUnitIdsData =
      new ArrayList<>(
          BannerAdUnitIdsHelper.getAdUnitIds(
              Constants.APPLOVIN_MAX_BANNER));
  private static List<String> interstitialAdUnitIdsData =
      new ArrayList<>(
          InterstitialAdUnitIdsHelper.getAdUnitIds(
              Constants.APPLOVIN_MAX_INTERSTITIAL));
  /**
   * Declared final but still changed in place by clearExistingData and updateAdUnitsData; unlike
   * the other three lists it is never reassigned.
   */
  private static final List<String> videoAdUnitIdsData =
      new ArrayList<>(
          Arrays.asList(
              Constants.APPLOVIN_MAX_VIDEO_1,
              Constants.APPLOVIN_MAX_VIDEO_2,
              Constants.APPLOVIN_MAX_VIDEO_3,
              Constants
                  .APPLOVIN_MAX_RV_BACKFILL));
  private static List<String> appOpenAdUnitIdsData =
      new ArrayList<>(
          AppOpenAdUnitIdsHelper.getAdUnitIds(Constants.APPLOVIN_MAX_APP_OPEN));
  /**
   * Filled only by getAdUnitIdsData, so while the feature is on and that method has not run,
   * checkAndVerifyAdUnit rejects every id.
   */
  List<String> finalAdUnitIdsData = new ArrayList<>();

  /**
   * Static and only ever set to true by init, so once one instance turns it on, every instance
   * filters.
   */
  private static boolean featureEligibility;
  private final Mediation mediation;
  private final MaxAds maxAds;

  public SelectiveInit(Mediation mediation, MaxAds maxAds) {
    this.mediation = mediation;
    this.maxAds = maxAds;
  }

  private void clearExistingData() {
    bannerAdUnitIdsData.clear();
    interstitialAdUnitIdsData.clear();
    videoAdUnitIdsData.clear();
    appOpenAdUnitIdsData.clear();
  }

  private void sanitizeAdUnitsData() {
    bannerAdUnitIdsData.removeIf(adUnitId -> adUnitId.trim().isEmpty());
    interstitialAdUnitIdsData.removeIf(adUnitId -> adUnitId.trim().isEmpty());
    videoAdUnitIdsData.removeIf(adUnitId -> adUnitId.trim().isEmpty());
    appOpenAdUnitIdsData.removeIf(adUnitId -> adUnitId.trim().isEmpty());
  }

  /**
   * Replaces the list contents with every valid string value of the JSON object in data, ignoring
   * the keys. If data fails validation the list comes back untouched; if parsing throws after the
   * clear, the exception is logged and the list comes back empty or partly filled.
   */
  private List<String> updateCachingData(List<String> array, String data) {
    if (!MediationUtil.isAdUnitIdDataValid(data)) {
      return array;
    }
    try {
      array.clear();
      JSONObject obj = new JSONObject(data);
      Iterator<String> keys = obj.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (MediationUtil.isAdUnitIdDataValid(obj.getString(key))) {
          array.add(String.valueOf(obj.getString(key)));
        }
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return array;
  }

  /**
   * With the feature off every id passes; with it on only ids in finalAdUnitIdsData pass, and each
   * rejection is counted under a debug event.
   */
  public boolean checkAndVerifyAdUnit(String adUnitId) {

    if (!featureEligibility) {
      return true;
    }

    boolean contains = finalAdUnitIdsData.contains(adUnitId);

    if (!contains) {
      // logging for debug
      Track.trackCounter(
          "ad_tracking_debug",
          "selective_init",
          "skip",
          adUnitId,
          "",
          "",
          "",
          "",
          "");
    }

    return contains;
  }

  /**
   * Blank ids are removed first so they never reach the allow-list. App-open ids are added only
   * when the app-open experiment or getStaEligibility is true.
   */
  public List<String> getAdUnitIdsData() {

    sanitizeAdUnitsData();

    if (!bannerAdUnitIdsData.isEmpty()) {
      finalAdUnitIdsData.addAll(bannerAdUnitIdsData);
    }

    if (!interstitialAdUnitIdsData.isEmpty()) {
      finalAdUnitIdsData.addAll(interstitialAdUnitIdsData);
    }

    List<String> videoAdUnitIdsData = SelectiveInit.videoAdUnitIdsData;
    if (!videoAdUnitIdsData.isEmpty()) {
        finalAdUnitIdsData.addAll(videoAdUnitIdsData);
    }

    if (!appOpenAdUnitIdsData.isEmpty()) {
      if (mediation.getMediationAoHandler().getAppOpenExpEligible()
          || mediation.getFeatureController().getAdsSdk().getStaEligibility()) {
        finalAdUnitIdsData.addAll(appOpenAdUnitIdsData);
      }
    }

    return finalAdUnitIdsData;
  }

  public boolean getSelectiveInitFeatureEligibility() {
    return featureEligibility;
  }

  /**
   * Needs a non-null gameSpecificAdmonCallback with the feature switch on and an experiment
   * variant other than 0; otherwise featureEligibility keeps its current value.
   */
  public void init() {
    if (mediation.gameSpecificAdmonCallback == null
        || !mediation.gameSpecificAdmonCallback.getIsSelectiveInitFeatureEnabled()) {
      return;
    }

    int experimentVariant =
        mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_selective_init_new");

    // variant 0 is the control group
    if (experimentVariant == 0) {
      return;
    }

    featureEligibility = true;
  }

  /**
   * Input rejected by isStringValid, or exactly "{}", returns early and leaves the current lists,
   * initially the defaults, as they are.
   */
  public void updateAdUnitsData(String data) {
    if (!MediationUtil.isStringValid(data) || data.equals("{}")) {
      return;
    }
    try {
      // All four lists are emptied before parsing, so an ad type whose key is missing from data
      // ends up with no ids rather than its default, and an exception mid-loop leaves the lists
      // partly filled.
      clearExistingData();
      JSONObject allData = new JSONObject(data);
      Iterator<String> keys = allData.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String adUnitIdData = allData.getString(key);
        // A present key with an invalid value falls back to that slot's default constant; for
        // example {"VIDEO_1":"a","VIDEO_3":<invalid>} yields a video list of a and
        // APPLOVIN_MAX_VIDEO_3, since all four video keys feed one list.
        switch (key) {
          case "BANNER":
            bannerAdUnitIdsData.add(
                MediationUtil.isAdUnitIdDataValid(adUnitIdData)
                    ? adUnitIdData
                    : Constants.APPLOVIN_MAX_BANNER);
            break;
          case "INTERSTITIAL":
            interstitialAdUnitIdsData.add(
                MediationUtil.isAdUnitIdDataValid(adUnitIdData)
                    ? adUnitIdData
                    : Constants.APPLOVIN_MAX_INTERSTITIAL);
            break;
          case "VIDEO_1":
            videoAdUnitIdsData.add(
                MediationUtil.isAdUnitIdDataValid(adUnitIdData)
                    ? adUnitIdData
                    : Constants.APPLOVIN_MAX_VIDEO_1);
            break;
          case "VIDEO_2":
            videoAdUnitIdsData.add(
                MediationUtil.isAdUnitIdDataValid(adUnitIdData)
                    ? adUnitIdData
                    : Constants.APPLOVIN_MAX_VIDEO_2);
            break;
          case "VIDEO_3":
            videoAdUnitIdsData.add(
                MediationUtil.isAdUnitIdDataValid(adUnitIdData)
                    ? adUnitIdData
                    : Constants.APPLOVIN_MAX_VIDEO_3);
            break;
          case "RV_BACKFILL":
            videoAdUnitIdsData.add(
                MediationUtil.isAdUnitIdDataValid(adUnitIdData)
                    ? adUnitIdData
                    : Constants.APPLOVIN_MAX_RV_BACKFILL);
            break;
          case "APP_OPEN":
            appOpenAdUnitIdsData.add(
                MediationUtil.isAdUnitIdDataValid(adUnitIdData)
                    ? adUnitIdData
                    : Constants.APPLOVIN_MAX_APP_OPEN);
            break;
          default:
            break;
        }
      }

      // When a handler's multi-caching mode is on and the matching MULTIPLE_ key exists, the list
      // for that type is replaced by the nested object's values, dropping what the loop added,
      // provided the nested data passes validation.
      if (this.maxAds.getMaxMediationBannerHandler().isMultipleBannerCachingOn()
          && allData.has("MULTIPLE_BANNER")) {
        bannerAdUnitIdsData =
            updateCachingData(bannerAdUnitIdsData, allData.getString("MULTIPLE_BANNER"));
      }
      if (this.maxAds.getMaxMediationInterstitialHandler().isCachingMultipleInterstitialsOn()
          && allData.has("MULTIPLE_INTERSTITIAL")) {
        interstitialAdUnitIdsData =
            updateCachingData(
                interstitialAdUnitIdsData, allData.getString("MULTIPLE_INTERSTITIAL"));
      }
      if (this.maxAds.isMultipleAppOpenCachingOn() && allData.has("MULTIPLE_APPOPEN")) {
        appOpenAdUnitIdsData =
            updateCachingData(appOpenAdUnitIdsData, allData.getString("MULTIPLE_APPOPEN"));
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
  }

  /**
   * App-open ids go out as an empty string under the same condition that keeps them out of
   * getAdUnitIdsData; any failure is logged rather than thrown.
   */
  public void sendTracking() {
    if (mediation.gameSpecificAdmonCallback == null
        || !mediation.gameSpecificAdmonCallback.getIsSelectiveInitFeatureEnabled()) {
      return;
    }
    try {
      Track.trackCounter(
          "ad_tracking_max",
          "selective_init",
          featureEligibility ? "selective_init" : "normal_init",
          String.join("@", bannerAdUnitIdsData),
          String.join("@", interstitialAdUnitIdsData),
          String.join("@", videoAdUnitIdsData),
          !mediation.getMediationAoHandler().getAppOpenExpEligible()
                  && !mediation.getFeatureController().getAdsSdk().getStaEligibility()
              ? ""
              : String.join("@", appOpenAdUnitIdsData),
          "",
          "");

    } catch (Exception exception) {
      Analytics.logException(exception);
    }
  }
}
