/*
 * Turns remote day-window settings into flags that disable interstitial and rewarded-video
 * sequential loading and their auto retries. initialize picks a runtime string by experiment
 * variant, parses it through SequentialAdLoadingRuntime, and checks the user's calendar day
 * against the parsed windows to set the two flags. checkAndDisableB2bAdUnitLoad reads those flags
 * to choose which stored ad unit ids to pass to the AppLovin SDK as disable_b2b_ad_unit_ids, so it
 * does nothing useful before initialize; the shouldDisable methods read the same flags.
 */
package in.mellavo.admon.src.admonNetwork.max.features.sequentialAdLoading;

import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import java.util.Iterator;
import java.util.StringJoiner;

import org.json.JSONObject;

public class SequentialAdLoading {

  private final SequentialAdLoadingRuntime sequentialAdLoadingRuntime = new SequentialAdLoadingRuntime();

  private boolean initDone = false;
  private boolean isItSequentialLoadingDisabled = false;
  private boolean isRvSequentialLoadingDisabled = false;

  /**
   * Joins, with commas, the non-empty values whose keys match a disabled type; RV_BACKFILL counts
   * for either type and unknown keys are skipped. Example: with only interstitial disabled,
   * {"INTERSTITIAL":"a","VIDEO":"b","RV_BACKFILL":"c"} gives "a,c". Returns "" on any parse error.
   */
  private String getAdUnitsDataToDisable(String adUnitsData) {
    try {
      StringJoiner stringJoiner = new StringJoiner(",");
      JSONObject data = new JSONObject(adUnitsData);
      for (Iterator<String> it = data.keys(); it.hasNext(); ) {
        String key = it.next();
        String value = data.getString(key);
        // only ad types whose sequential loading is disabled get their adUnits appended
        switch (key) {
          case "INTERSTITIAL":
            if (!isItSequentialLoadingDisabled) {
              continue;
            }
            break;
          case "VIDEO":
            if (!isRvSequentialLoadingDisabled) {
              continue;
            }
            break;
          case "RV_BACKFILL":
            if (!isItSequentialLoadingDisabled && !isRvSequentialLoadingDisabled) {
              continue;
            }
            break;
          default:
            continue;
        }
        if (!value.isEmpty()) {
          stringJoiner.add(value);
        }
      }
      return stringJoiner.toString();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  /**
   * Both runtime strings must be valid even though only one is used. Variants other than 1 and 2
   * pass "", which SequentialAdLoadingRuntime rejects because it splits into a single segment.
   */
  private boolean loadRuntime() {
    String runtime1 =
        Mediation.getInstance()
            .gameSpecificAdmonCallback
            .getRuntimeData("admon_sequential_switch_set1");
    String runtime2 =
        Mediation.getInstance()
            .gameSpecificAdmonCallback
            .getRuntimeData("admon_sequential_switch_set2");

    if (!(MediationUtil.isStringValid(runtime1) && MediationUtil.isStringValid(runtime2))) {
      return false;
    }

    int experimentVariant =
        Mediation.getInstance()
            .gameSpecificAdmonCallback
            .getExperimentVariant("admon_sequential_loading");

    String runtimeData = "";

    switch (experimentVariant) {
      case 1:
        runtimeData = runtime1;
        break;
      case 2:
        runtimeData = runtime2;
        break;
      default:
        break;
    }

    return sequentialAdLoadingRuntime.loadRuntime(runtimeData);
  }

  /**
   * A window applies when min is at least 0 and the day lies in [min, max], with a max of -1
   * meaning no upper bound; e.g. min 3 and max 7 match days 3 to 7, and the default min of -1
   * never matches. The flags are only ever set, never cleared.
   */
  private void updateFeatureEligibility() {
    int daysSinceInstall = Mediation.getInstance().gameSpecificAdmonCallback.getCalendarDayOfUser();

    boolean isItFeatureEligible =
        sequentialAdLoadingRuntime.itMinDiff >= 0
            && daysSinceInstall >= sequentialAdLoadingRuntime.itMinDiff
            && (sequentialAdLoadingRuntime.itMaxDiff == -1
                || daysSinceInstall <= sequentialAdLoadingRuntime.itMaxDiff);

    if (isItFeatureEligible) {
      isItSequentialLoadingDisabled = true;
    }

    boolean isRvFeatureEligible =
        sequentialAdLoadingRuntime.rvMinDiff >= 0
            && daysSinceInstall >= sequentialAdLoadingRuntime.rvMinDiff
            && (sequentialAdLoadingRuntime.rvMaxDiff == -1
                || daysSinceInstall <= sequentialAdLoadingRuntime.rvMaxDiff);

    if (isRvFeatureEligible) {
      isRvSequentialLoadingDisabled = true;
    }
  }

  /**
   * When no stored key qualifies, neither the SDK parameter nor the tracking event is sent.
   */
  public void checkAndDisableB2bAdUnitLoad() {
    String adUnitsData =
        FileManager.getStringDataFromSharedPref(
            "prefs_mediation", "ad_units_data");
    if (adUnitsData.isEmpty()) {
      return;
    }
    try {
      String adUnitsDataToDisable = getAdUnitsDataToDisable(adUnitsData);
      if (!adUnitsDataToDisable.isEmpty()) {
        AppLovinSdk.getInstance(Mediation.getInstance().getMActivity())
            .getSettings()
            .setExtraParameter("disable_b2b_ad_unit_ids", adUnitsDataToDisable);
        MaxAds.getInstance()
            .sendAdTracking(
                "",
                "sequential_status",
                "",
                isItSequentialLoadingDisabled + "@" + isRvSequentialLoadingDisabled,
                "",
                "");
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
  }

  /**
   * initDone is set only after a successful load, so a failed load lets a later call try again.
   */
  public void initialize() {
    if (!Mediation.getInstance().gameSpecificAdmonCallback.getIsSequentialLoadingDisableSwitch()
        || initDone || !loadRuntime()) {
      return;
    }
    initDone = true;
    updateFeatureEligibility();
  }

  /**
   * With isAllAdsCheck, returns true if either type has both its flag and its retry switch set;
   * otherwise only the interstitial pair counts.
   */
  public boolean shouldDisableItAutoRetries(boolean isAllAdsCheck) {
    if (isAllAdsCheck) {
      return (isItSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableItAutoRetries)
          || (isRvSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableRvAutoRetries);
    }
    return isItSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableItAutoRetries;
  }

  public boolean shouldDisableRvAutoRetries() {
    return isRvSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableRvAutoRetries;
  }
}
