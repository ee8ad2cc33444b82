/*
 * Decides whether a screen-transition ad can be shown and which loaded unit to try first. Eligible
 * unit names arrive as one colon-separated string from the decision maker. showAnyAdAvailable
 * filters that list with two configured multipliers, in a way that depends on whether any app-open
 * unit is loaded. It then ranks what remains by scaled CPM and posts the show call to the main
 * thread, optionally after an ad-break screen. All shared state comes from the Mediation
 * singleton; the handler field is the only state kept here.
 */
package in.mellavo.admon.src.controller;

import android.os.Handler;
import android.os.Looper;

import in.mellavo.admon.features.screenTransitionAds.ScreenTransitionAds;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.model.DecisionMaker;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MediationStaHandler
{
    /**
     * Created lazily on the first show and then reused, so every delayed show call goes through
     * the same main-looper handler.
     */
    private Handler handler;

    public MediationStaHandler()
    {
    }

    /**
     * Returns the first multiplier only when four conditions hold: the unit is an interstitial or
     * rewarded backfill shown as a screen-transition ad, at least two multipliers are configured,
     * the switch is on and an app-open unit is loaded. Otherwise it returns 1.0, which leaves the
     * CPM unchanged.
     */
    public double getCpmComparisonMultiplier(final AdUnit adUnit) {
        if (!adUnit.isInterstitialShownAsScreenTransitionAd() && !adUnit.isRvBackFillShownAsScreenTransitionAd()) {
            return 1.0;
        }
        final double[] itCompareMultipliers = this.getItCompareMultipliers();
        if (itCompareMultipliers.length < 2) {
            return 1.0;
        }
        if (this.getItCompareSwitch() && Mediation.getInstance().getDecisionMaker().numberOfAppOpenAdUnitsLoaded() > 0) {
            return itCompareMultipliers[0];
        }
        return 1.0;
    }
    
    /**
     * Returns an empty string when the SDK reports no eligibility; because callers split on ':',
     * that becomes a single empty name rather than an empty array.
     */
    public String getEligibleAdUnitNames() {
        if (!Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility()) {
            return "";
        }
        return Mediation.getInstance().getDecisionMaker().appendScreenTransitionAdUnitNames("APP_OPEN");
    }
    
    public double[] getItCompareMultipliers() {
        return Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj().getItCompareMultipliers();
    }
    
    public boolean getItCompareSwitch() {
        return Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj().isEligibleForItAds();
    }
    
    /**
     * Adds the stored accumulated time to the time elapsed since the last recorded app resume, in
     * whatever unit getCurrentTimestamp uses.
     */
    public long getTimeSinceLastSta() {
        final long longDataFromSharedPref = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_sta");
        return MediationUtil.getCurrentTimestamp() - FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time") + longDataFromSharedPref;
    }
    
    public boolean isAnyAdAvailable(final boolean b) {
        return !Mediation.getInstance().getMediationInitPending() && Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility() && Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(this.getEligibleAdUnitNames(), 7);
    }
    
    protected boolean showAnyAdAvailable() {
        final DecisionMaker decisionMaker = Mediation.getInstance().getDecisionMaker();
        // Every gate must pass before ranking starts: init finished, SDK eligibility, some
        // eligible unit loaded and no ad already pausing the app. If any gate fails, the method
        // returns false without tracking.
        if (!Mediation.getInstance().getMediationInitPending() && Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility() && this.isAnyAdAvailable(false) && !Mediation.getInstance().getIsAdAppPause()) {
            final String[] split = this.getEligibleAdUnitNames().split(":");
            double n = 1.0;
            double n2 = 1.0;
            final double[] itCompareMultipliers = this.getItCompareMultipliers();
            // Only a pair is used: element 0 becomes multiplier1 (n2) and element 1 becomes
            // multiplier2 (n). Any other length leaves both at 1.0.
            if (itCompareMultipliers.length == 2) {
                n2 = itCompareMultipliers[0];
                n = itCompareMultipliers[1];
            }
            final boolean b = Mediation.getInstance().getDecisionMaker().numberOfAppOpenAdUnitsLoaded() > 0;
            final ArrayList<String> list = new ArrayList<String>(Arrays.asList(split));
            if (b) {
                // With an app open loaded, a non-positive multiplier1 removes every interstitial
                // and RV_BACKFILL unit, so app-open units compete alone.
                if (n2 <= 0.0) {
                    list.removeIf(s -> s.toLowerCase().contains("INTERSTITIAL".toLowerCase()) || s.equals("RV_BACKFILL"));
                    final StringBuilder append = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: app open available, removed all it placements since multiplier1 is 0 ");
                    append.append(list);
                }
            }
            else {
                // With no app open loaded, the average revenue of recent screen-transition
                // impressions sets the bar that each unit's CPM must clear.
                final double avgRevenue = Mediation.getInstance().getFeatureController().getAdsSdk().getAvgRevenue(-1, 7, -1, 0, 25, true);
                final StringBuilder append2 = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: app open not available, avgOfLast25ImpressionOfSta - multiplier2: ");
                append2.append(avgRevenue).append(" - ").append(n);
                final Iterator<String> iterator = list.iterator();
                while (iterator.hasNext()) {
                    final String s2 = iterator.next();
                    double n3 = 0.0;
                    if (Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(s2) != null) {
                        n3 = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(s2).getCpm() / 1000.0;
                    }
                    final StringBuilder append3 = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: current adUnit cpm ");
                    append3.append(s2).append(" ").append(n3);
                    // CPM is divided by 1000 to compare it with the per-impression average. For
                    // example, CPM 2.0 gives 0.002; with average 0.0015 and multiplier2 1.2 the
                    // bar is 0.0018, so that unit stays. App-open names are always dropped in this
                    // branch.
                    if (s2.toLowerCase().contains("APP_OPEN".toLowerCase()) || n3 <= avgRevenue * n) {
                        iterator.remove();
                    }
                }
                final StringBuilder append4 = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: updated adUnits data post comparison with avg ");
                append4.append(list);
                // When nothing clears the bar, the failure is tracked with
                // multiplier2@average*1000 and the default interstitial and RV_BACKFILL CPMs.
                // Those CPMs use two decimals and are joined by '@'. The method then returns
                // false.
                if (list.isEmpty()) {
                    final StringBuilder append5 = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: none of the adUnit is available because of avg * multiplier2 is greater than or equal to all adUnits cpm ");
                    append5.append(avgRevenue * n);
                    final String[] split2 = (Mediation.getInstance().getDecisionMaker().getDefaultInterstitialAdUnitNames() + "@RV_BACKFILL").split("@");
                    final StringBuilder sb = new StringBuilder();
                    for (final String anotherString : split2) {
                        sb.append(String.format(Locale.US, "%.2f", (Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(anotherString) != null) ? (Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(anotherString).getCpm()) : 0.0));
                        sb.append("@");
                    }
                    StringBuilder append6 = sb;
                    // Trims the trailing '@' left after the last CPM.
                    if (!sb.toString().isEmpty()) {
                        append6 = new StringBuilder(sb.substring(0, sb.length() - 1));
                    }
                    Track.trackCounter("ad_tracking_max", "screen_transition", "multiplier2_fail_condition", "", n + "@" + avgRevenue * 1000.0, append6.toString(), "", "", "");
                    return false;
                }
            }
            final String[] array = list.toArray(new String[0]);
            double n4 = 1.0;
            // Ranking scales interstitial and backfill CPMs by multiplier1 only if the switch is
            // on and an app open is loaded; otherwise the factor stays 1.0.
            if (this.getItCompareSwitch() && b) {
                n4 = n2;
            }
            final StringBuilder append7 = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: multiplier1 value used for comparison ");
            append7.append(n4);
            final double n5 = n4;
            // Sorts descending by scaled CPM, since each comparison puts the second name against
            // the first. For example, an interstitial at CPM 10 with factor 0.5 counts as 5, so an
            // app open at CPM 8 sorts ahead of it.
            Arrays.sort(array, (s3, s4) -> {
                double cpm4 = 0.0;
                double cpm5;
                if (decisionMaker.getAdUnitForAdUnitName(s3) != null) {
                    cpm5 = decisionMaker.getAdUnitForAdUnitName(s3).getCpm();
                }
                else {
                    cpm5 = 0.0;
                }
                if (decisionMaker.getAdUnitForAdUnitName(s4) != null) {
                    cpm4 = decisionMaker.getAdUnitForAdUnitName(s4).getCpm();
                }
                if (s3.toLowerCase().contains("INTERSTITIAL".toLowerCase()) || s3.equals("RV_BACKFILL")) {
                    cpm5 *= n5;
                }
                double n6;
                if (s4.toLowerCase().contains("INTERSTITIAL".toLowerCase()) || s4.equals("RV_BACKFILL")) {
                    n6 = n5;
                }
                else {
                    n6 = 1.0;
                }
                return Double.compare(cpm4 * n6, cpm5);
            });
            final List<String> doShowLastLoaded = new ArrayList<String>();
            for (final String anotherString2 : array) {
                double cpm3 = 0.0;
                if (decisionMaker.getAdUnitForAdUnitName(anotherString2) != null) {
                    cpm3 = decisionMaker.getAdUnitForAdUnitName(anotherString2).getCpm();
                }
                doShowLastLoaded.add(String.valueOf(cpm3 * n4));
            }
            final StringBuilder append8 = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: final adUnitNames: ");
            append8.append(Arrays.toString(array));
            final StringBuilder append9 = new StringBuilder().append("mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: final adUnitCPMs: ");
            append9.append(doShowLastLoaded);
            final ScreenTransitionAds staObj = Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj();
            final boolean splashScreenSwitch = staObj.getSplashScreenSwitch();
            int showCallDelayVal = staObj.getShowCallDelayVal();
            final boolean rewardFlowSwitch = staObj.getRewardFlowSwitch();
            final int rewardValue = staObj.getRewardValue();
            int n6;
            // An ad-break screen appears only when reward flow, splash screen and a positive
            // reward are all configured. In that case the show call waits showCallDelayVal
            // seconds; otherwise it is posted with no delay.
            if (rewardFlowSwitch && splashScreenSwitch && rewardValue > 0) {
                Mediation.getInstance().showAdBreakScreen(showCallDelayVal, rewardValue, "SCREEN_TRANSITION");
                n6 = showCallDelayVal;
            }
            else {
                n6 = 0;
            }
            if (this.handler == null) {
                this.handler = new Handler(Looper.getMainLooper());
            }
            // The show runs later on the main thread, and the app is marked paused only if a unit
            // actually showed. This method has already returned true once the call is scheduled.
            this.handler.postDelayed(() -> {
                if (decisionMaker.showAnyAdUnitAvailable(array, 7)) {
                    Mediation.getInstance().setIsAdAppPause(true, "SCREEN_TRANSITION");
                }
            }, n6 * 1000L);
            return true;
        }
        return false;
    }
}
