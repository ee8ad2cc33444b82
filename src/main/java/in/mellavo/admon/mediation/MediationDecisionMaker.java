package in.mellavo.admon.mediation;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.multiMediation.adTypeModels.AudioAdRewardedModel;
import in.mellavo.admon.multiMediation.adTypeModels.AudioAdSkippableModel;
import in.mellavo.admon.multiMediation.placementController.audioController.AudioCachingController;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the contract between mediation sources and the ad logic. sourceId names the mediation
 * source that raised an event, and adUnitId names the unit inside that source.
 */
public interface MediationDecisionMaker {
    public boolean getInitStatusOfSource(int sourceId);

    public boolean initMediation(int sourceId);

    public void onMediationSdkInitialized(int sourceId);

    public void onAppResume(boolean resumeFlag);

    public void onAppPause();

    public void onRevenuePaid(int sourceId, @NotNull String adUnitId, double revenue, boolean revenueFlag, @NotNull String networkName, @NotNull String placement, @NotNull String adFormat, @NotNull String creativeId);

    public void onAdDisplayed(int sourceId, @NotNull String adUnitId, double revenue);

    public void onAdHidden(int sourceId, @NotNull String adUnitId);

    public void onAdClicked(int sourceId, @NotNull String adUnitId);

    public void onAdDisplayFailed(int sourceId, @NotNull String adUnitId, @NotNull String error);

    public void onAdLoaded(int sourceId, @NotNull String adUnitId, double revenue);

    public void onAdLoadFailed(int sourceId, @NotNull String adUnitId, @NotNull String error);

    public double getMaxLoadedRevenueForGamePlacement(int placement);

    public boolean showAnyAdAvailable(int placement);

    /**
     * This is a suspending call. From Java it returns either the Boolean result or the
     * coroutine-suspended marker, so callers must not cast the result directly.
     */
    @Nullable
    public Object sendRequestForAdUnit(@NotNull String adUnitId, @NotNull String adType, @NotNull Continuation<? super Boolean> $completion);

    public boolean checkAndShowAd(@NotNull String adUnitId, int placement);

    @Nullable
    public AdUnit getAdUnitForAdUnitId(@NotNull String adUnitId);

    /**
     * Lookups by id or by name may return null, so check the result before passing it to
     * isAdAvailable.
     */
    @Nullable
    public AdUnit getAdUnitForAdUnitName(@NotNull String adUnitName);

    public boolean isAdAvailable(@NotNull AdUnit adUnit);

    @NotNull
    public String getAdUnitIdWithBestLoadedCpm(int placement);

    @NotNull
    public AudioAdRewardedModel getAudioAdRewardedModel();

    @NotNull
    public AudioAdSkippableModel getAudioAdSkippableModel();

    /**
     * Declared non-null, so callers get an empty list rather than null when an ad type has no unit
     * names.
     */
    @NotNull
    public List<String> getAdUnitNamesForAdType(@NotNull String adType);

    public void initAudioCachingController();

    /**
     * Nullable, so callers must handle the case where no audio caching controller exists.
     */
    @Nullable
    public AudioCachingController getAudioCachingController();
}
