/*
 * Controls mid-puzzle ads: it builds the eligible unit names, optionally ranks them by adjusted
 * CPM, shows the first available one and sends availability and view-request tracking. Eligibility
 * is a flag that only setMidPuzzleEligible sets; until then every name list is empty. Force-close
 * settings strip rewarded units from the list. rvNotShownDueToForceClose records when the
 * interstitial handler's top unit was a rewarded video held back, and a failed show clears it.
 */
package in.mellavo.admon.src.controller;

import in.mellavo.admon.adSources.postbid.PostBidConstants;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.feature.forceCloseAds.ForceCloseAds;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class MidPuzzleController
{
    private boolean rvNotShownDueToForceClose;
    private boolean midPuzzleEligible;
    
    public MidPuzzleController() {
        this.rvNotShownDueToForceClose = false;
        this.midPuzzleEligible = false;
    }
    
    /**
     * While mediation is initialising, returns a one-element array holding an empty name.
     * Otherwise, when the interstitial handler asks for the highest CPM, names are sorted
     * descending by adjusted CPM; if sorting throws, the exception is logged and the unsorted
     * order is kept. Only the show path passes b as true, which allows the force-close flag to be
     * set.
     */
    private String[] getMidPuzzleAdUnitToSurface(final boolean b) {
        final Mediation instance = Mediation.getInstance();
        if (instance.getMediationInitPending()) {
            return new String[] { "" };
        }
        final String[] split = this.getEligibleAdUnitNames().split(":");
        try {
            if (instance.getMediationItHandler().shouldShowHighestCpmAdUnit()) {
                // highest adjusted cpm first
                Arrays.sort(split, (s, s2) -> Double.compare(instance.getMediationItHandler().getAdjustedCpm(Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(s2)), instance.getMediationItHandler().getAdjustedCpm(Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(s))));
            }
        }
        catch (Exception ex) {
            final StringBuilder append = new StringBuilder().append("mediation log: getMidPuzzleAdPlacementToSurface exception ");
            append.append(ex.getMessage());
            Analytics.logException(ex);
        }
        final String[] itAdUnitsToSurface = instance.getMediationItHandler().getItAdUnitsToSurface(true);
        if (b && instance.getFeatureController().getForceCloseAds().getMidPuzzleAdForceCloseFlag() && !instance.getFeatureController().getForceCloseAds().getCanShowRvInMidPuzzleAd() && itAdUnitsToSurface.length > 0 && (itAdUnitsToSurface[0].equals("VIDEO_1") || itAdUnitsToSurface[0].equals("VIDEO_2"))) {
            this.setRvNotShownDueToForceClose(true);
        }
        return split;
    }
    
    /**
     * Rewarded and rewarded-backfill units shown as mid-puzzle ads take their own multipliers from
     * the interstitial handler; all other units use 1.0.
     */
    public double getCpmComparisonMultiplier(final AdUnit adUnit) {
        if (adUnit.isRvShownAsMidPuzzleAd()) {
            return Mediation.getInstance().getMediationItHandler().getRvMultiplierValue();
        }
        if (adUnit.isRvBackFillShownAsMidPuzzleAd()) {
            return Mediation.getInstance().getMediationItHandler().getRvbMultiplierValue();
        }
        return 1.0;
    }
    
    public String getEligibleAdUnitNames() {
        if (!this.getMidPuzzleEligible()) {
            return "";
        }
        final String eligibleAdUnitNames = Mediation.getInstance().getMediationItHandler().getEligibleAdUnitNames();
        final ForceCloseAds forceCloseAds = Mediation.getInstance().getFeatureController().getForceCloseAds();
        // Without the force-close flag, or when rewarded ads may still show, the handler's list is
        // returned unchanged.
        if (!forceCloseAds.getMidPuzzleAdForceCloseFlag() || forceCloseAds.getCanShowRvInMidPuzzleAd()) {
            return eligibleAdUnitNames;
        }
        // List.remove(Object) drops only the first match of each name.
        final List<String> list = Arrays.stream(eligibleAdUnitNames.split(":")).collect(Collectors.toList());
        list.remove("VIDEO_1");
        list.remove("VIDEO_2");
        list.remove(PostBidConstants.Companion.getPB_REWARDED_AD_UNIT_NAME());
        return String.join(":", list);
    }
    
    /**
     * Keeps the eligible order and appends each unit's CPM with six decimals, using the adjusted
     * CPM when b is true and the raw CPM otherwise. An unknown unit gets ':0'. For example, raw
     * CPM 1.5 gives 'VIDEO_1:1.500000'.
     */
    public String[] getEligibleSortedAdUnitCpmArray(final boolean b) {
        final String[] split = this.getEligibleAdUnitNames().split(":");
        for (int i = 0; i < split.length; ++i) {
            final AdUnit adUnitForAdUnitName = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(split[i]);
            if (adUnitForAdUnitName == null) {
                split[i] = split[i] + ":" + 0;
            }
            else if (b) {
                split[i] = split[i] + ":" + String.format(Locale.US, "%.6f", Mediation.getInstance().getMediationItHandler().getAdjustedCpm(adUnitForAdUnitName));
            }
            else {
                split[i] = split[i] + ":" + String.format(Locale.US, "%.6f", adUnitForAdUnitName.getCpm());
            }
        }
        return split;
    }
    
    public boolean getMidPuzzleEligible() {
        return this.midPuzzleEligible;
    }
    
    /**
     * Same calculation as the screen-transition timer, using the mid-puzzle accumulated-time key.
     */
    public long getTimeSinceLastMp() {
        final long longDataFromSharedPref = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_mp");
        return MediationUtil.getCurrentTimestamp() - FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time") + longDataFromSharedPref;
    }
    
    public boolean isAnyAdAvailable(final boolean b) {
        // Type code 5 matches the one used when showing mid-puzzle units.
        return !Mediation.getInstance().getMediationInitPending() && Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(this.getEligibleAdUnitNames(), 5);
    }
    
    public boolean isRvNotShownDueToForceClose() {
        return this.rvNotShownDueToForceClose;
    }
    
    public void sendMidPuzzleAdAvailableTracking(final String s, final String s2, final String s3) {
        final Mediation instance = Mediation.getInstance();
        if (instance.getMediationInitPending()) {
            return;
        }
        final String[] midPuzzleAdUnitToSurface = this.getMidPuzzleAdUnitToSurface(false);
        if (midPuzzleAdUnitToSurface.length == 0) {
            return;
        }
        final String s4 = midPuzzleAdUnitToSurface[0];
        int int1;
        // A count string that is not an integer becomes -1, which forces b to true and skips the
        // cooldown update.
        try {
            int1 = Integer.parseInt(s2);
        }
        catch (Exception ex) {
            final StringBuilder append = new StringBuilder().append("mediation log: sendMidPuzzleAdAvailableTrackingNative - exception occurred ");
            append.append(ex.getMessage());
            int1 = -1;
        }
        boolean b = false;
        // b is true when parsing failed, or when the impressions-per-DAU rule is on and refuses
        // this count.
        if (int1 == -1 || (instance.getFeatureController().getItImprovement().getIsITImpsPerDauOn() && !instance.getFeatureController().getItImprovement().canShowITForITImpsPerDau(int1))) {
            b = true;
        }
        TrackingHandler.getInstance().sendAdAvailableTracking("mid_interstitial", s4, s, b, s3);
        if (int1 != -1 && b) {
            // The cooldown sent is the configured cooldown minus the parsed count; for example, 60
            // and 20 send '40'.
            instance.getMediationItHandler().updateUserCoolDownTimeNative(String.valueOf(instance.getFeatureController().getItImprovement().getItImprovementsCoolDownTime() - int1));
        }
    }
    
    public void sendMidPuzzleAdGameViewRequestTracking(final String s) {
        if (Mediation.getInstance().getMediationInitPending()) {
            return;
        }
        final String[] midPuzzleAdUnitToSurface = this.getMidPuzzleAdUnitToSurface(false);
        if (midPuzzleAdUnitToSurface.length == 0) {
            return;
        }
        TrackingHandler.getInstance().sendGameViewRequestTracking(midPuzzleAdUnitToSurface[0], "mid_interstitial", s, 1);
    }
    
    public void setMidPuzzleEligible() {
        this.midPuzzleEligible = true;
    }
    
    public void setRvNotShownDueToForceClose(final boolean rvNotShownDueToForceClose) {
        this.rvNotShownDueToForceClose = rvNotShownDueToForceClose;
    }
    
    public boolean showAnyAdAvailable() {
        if (Mediation.getInstance().getMediationInitPending()) {
            return false;
        }
        final String[] midPuzzleAdUnitToSurface = this.getMidPuzzleAdUnitToSurface(true);
        if (midPuzzleAdUnitToSurface.length == 0) {
            return false;
        }
        final StringBuilder sb = new StringBuilder();
        // Builds a debug string of name@availability pairs with no separator between pairs, such
        // as 'A@trueB@false'.
        for (final String anotherString : midPuzzleAdUnitToSurface) {
            sb.append(anotherString);
            String s;
            if (Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(anotherString, 5)) {
                s = "@true";
            }
            else {
                s = "@false";
            }
            sb.append(s);
        }
        Track.trackCounter("debug", "interstitial", "view_request", Mediation.getInstance().getMediationItHandler().shouldShowHighestCpmAdUnit() ? "true" : "false", sb.toString(), "", "", "", "");
        final StringBuilder append = new StringBuilder().append("mediation log: MediationItHandler: showAnyAdAvailableNative: ");
        append.append(Arrays.toString(midPuzzleAdUnitToSurface));
        final boolean showAnyAdUnitAvailable = Mediation.getInstance().getDecisionMaker().showAnyAdUnitAvailable(midPuzzleAdUnitToSurface, 5);
        // A successful show marks the app paused for a mid-puzzle ad. A failed show clears the
        // force-close flag set while picking units, so it does not carry into the next request.
        if (showAnyAdUnitAvailable) {
            Mediation.getInstance().setIsAdAppPause(true, "MID_PUZZLE_AD");
        }
        else {
            this.setRvNotShownDueToForceClose(false);
        }
        return showAnyAdUnitAvailable;
    }
}
