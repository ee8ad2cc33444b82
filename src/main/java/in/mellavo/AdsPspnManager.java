/*
 * Connects a cross-promotion ad manager to the XpromoVideos singleton. init registers this object
 * as XpromoVideos' callback target. initPspnAd stores the advertiser id, environment and
 * limit-ad-tracking flag and switches the feature on. loadPspnAd passes this object to
 * PsXpromoAdsManager, and showPspnAd asks that manager to show the ad. Every ad lifecycle callback
 * is forwarded unchanged to XpromoVideos.getInstance().
 */
package in.mellavo;

import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.admon.src.xpromo.XpromoVideos;
import in.mellavo.admon.src.xpromo.XpromoVideosListeners;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PsXpromoAdsInterface;
import in.mellavo.common.PsXpromoAdsManager;

public class AdsPspnManager
        implements XpromoVideosListeners, PsXpromoAdsInterface {
    private boolean isLimitAdTracking = false;
    /**
     * Stays false until initPspnAd runs, so isFeatureActive reports false on a fresh instance.
     */
    private boolean isFeatureActive = false;
    private String advertiserId;
    private String environment;

    @Override
    public String getAdId() {
        String adId;
        // Falls back to an empty string whenever MediationUtil.isStringValid rejects the stored
        // id, so callers get a String rather than the raw field.
        if (MediationUtil.isStringValid(this.advertiserId)) {
            adId = this.advertiserId;
        } else {
            adId = "";
        }

        return adId;
    }

    @Override
    public String getEnvironment() {
        String env;
        if (MediationUtil.isStringValid(this.environment)) {
            env = this.environment;
        } else {
            // Defaults to "prod" when no usable environment has been stored.
            env = "prod";
        }

        return env;
    }

    @Override
    public String getGameId() {
        // A fixed game id, returned as a string whatever was passed to initPspnAd.
        return "31";
    }

    public void init() {
        // Must run before ad events can reach XpromoVideos through this object's callback methods.
        XpromoVideos.getInstance().setCallbacks(this);
    }

    @Override
    public void initPspnAd(String advertiserId, String environment, boolean isLimitAdTrackingEnabled) {
        // The values are stored as given, and validity is checked later by the getters. A second
        // call overwrites all three values.
        this.advertiserId = advertiserId;
        this.environment = environment;
        this.isLimitAdTracking = isLimitAdTrackingEnabled;
        this.isFeatureActive = true;
    }

    @Override
    public boolean isFeatureActive() {
        return this.isFeatureActive;
    }

    @Override
    public boolean isLat() {
        return this.isLimitAdTracking;
    }

    @Override
    public boolean isTablet() {
        return PSUtil.isTablet();
    }

    @Override
    public void loadPspnAd() {
        // Hands over this object itself, which implements PsXpromoAdsInterface, instead of a
        // separate request object.
        PsXpromoAdsManager.adRequest(this);
    }

    @Override
    public void onAdClicked(String provider, String placement) {
        XpromoVideos.getInstance().onAdClicked(provider, placement);
    }

    @Override
    public void onAdClose(String placement) {
        XpromoVideos.getInstance().onAdClose(placement);
    }

    @Override
    public void onAdDisplayFailed(String placement) {
        XpromoVideos.getInstance().onAdDisplayFailed(placement);
    }

    @Override
    public void onAdDisplayed(String placement) {
        XpromoVideos.getInstance().onAdDisplayed(placement);
    }

    @Override
    public void onAdLoadFailed(String[] params) {
        // The params array is passed through unchanged and is neither copied nor inspected here.
        XpromoVideos.getInstance().onAdLoadFailed(params);
    }

    @Override
    public void onAdLoaded(String[] params) {
        XpromoVideos.getInstance().onAdLoaded(params);
    }

    @Override
    public void onAdRequested(String[] params) {
        XpromoVideos.getInstance().onAdRequested(params);
    }

    @Override
    public void onInitFailed(String failedMessage) {
        XpromoVideos.getInstance().onInitFailed(failedMessage);
    }

    @Override
    public void onInitSuccess() {
        XpromoVideos.getInstance().onInitSuccess();
    }

    @Override
    public void onRewardGranted(String placement) {
        XpromoVideos.getInstance().onRewardGranted(placement);
    }

    @Override
    public void showPspnAd() {
        PsXpromoAdsManager.showAd();
    }

    @Override
    public boolean allowInstalledApps() {
        // Installed-app and toaster permissions are always refused, and the client id is always 0.
        return false;
    }

    @Override
    public boolean allowToasters() {
        return false;
    }

    @Override
    public int getClientId() {
        return 0;
    }
}
