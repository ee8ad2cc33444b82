package in.mellavo.admon.model;

import in.mellavo.admon.model.adUnitModel.AdUnit;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MediationInterface {
    public void grantConsent();

    public void revokeConsent();

    /**
     * Consent is passed in as an argument here, apart from the grantConsent and revokeConsent
     * calls.
     */
    public void mediationInitialize(boolean consentGranted);

    /**
     * Suspending: from Java it returns Unit or the coroutine-suspended marker, so it must be
     * driven from a coroutine.
     */
    @Nullable
    public Object featureInitialize(@NotNull Continuation<? super Unit> $completion);

    public void onAppResume(boolean resumeFlag);

    public void onAppPause();

    public void showMediationDebugger();

    /**
     * The name lists are declared non-null, so an empty list stands for no names.
     */
    @NotNull
    public List<String> getInterstitialAdTypeNames();

    @NotNull
    public List<String> getRewardedVideoAdTypeNames();

    @NotNull
    public List<String> getInterstitialPlacementNames();

    @NotNull
    public List<String> getMidPuzzlePlacementNames();

    @NotNull
    public List<String> getRewardedVideoPlacementNames();

    public boolean isInterstitialAdTypeAvailable();

    public boolean isRewardedVideoAdTypeAvailable();

    public boolean isInterstitialPlacementAvailable();

    public boolean isMidPuzzlePlacementAvailable();

    public boolean isRewardedVideoPlacementAvailable();

    public void updateUserIdentifier(@NotNull String userId);

    public boolean isAnyFullScreenAdPlaying();

    public boolean showInterstitialAdType();

    public boolean showRewardedVideoAdType();

    public boolean showInterstitialPlacement();

    public boolean showMidPuzzlePlacement();

    public boolean showRewardedVideoPlacement();

    public boolean showBanner();

    public boolean hideBanner();

    @Nullable
    public AdUnit getAdUnitForAdUnitId(@NotNull String adUnitId);

    @NotNull
    public FeatureControllerInterface getFeatureControllerInstance();
}
