package in.mellavo.admon.model;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers eligibility questions for ad features. The methods that take cohortDay may give
 * different answers for different values.
 */
public interface FeatureControllerInterface {
    public boolean getDoubleBannersEligibility();

    public boolean getITCachingV3Eligibility();

    public int getITCachingV3MaxAdUnitCount();

    public boolean getMultipleBannerEligibility();

    public int getMultipleBannerMaxAdUnitCount();

    public boolean getPriceCeilingBannerEligibility();

    public boolean getEarlyCohortInterstitialEligibility(int cohortDay);

    public boolean getEarlyCohortVideoEligibility(int cohortDay);

    public boolean getEarlyCohortBannerEligibility(int cohortDay);

    /**
     * Here adType is an int code, not the string ad type used by the mediation lookups.
     */
    public boolean getBaseDefaultEligibility(int adType, int cohortDay);

    public boolean getDTBuildInterstitialEligibility(int cohortDay);

    public boolean getDTBuildVideoEligibility(int cohortDay);

    public boolean getDTBuildBannerEligibility(int cohortDay);

    /**
     * Suspending: from Java it returns Unit or the coroutine-suspended marker.
     */
    @Nullable
    public Object initialize(@NotNull Continuation<? super Unit> $completion);

    public void appPause();

    public void appResume();
}
