/*
 * Reads a tracking fraction from runtime config and turns it into a stored 0/1 flag in application
 * data that decides whether banner-request tracking fires. initialize runs updateEligibility only
 * after the fraction parses. The flag is redrawn only when it was never set or when the fraction
 * has changed. shouldFireTracking reads the stored flag directly, so it keeps the result from
 * earlier sessions even when this session's runtime is missing or fails to parse.
 */
package in.mellavo.admon.feature.banner.bannerRequestTrackingFraction;

import kotlin.random.Random;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.model.FeatureInterface;
import in.mellavo.admon.util.Logger;
import in.mellavo.admon.util.MediationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class BannerRequestTrackingFraction implements FeatureInterface {
    private double trackingFraction;

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object initialize(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: initialize");
        if (!loadRuntime()) {
            return Unit.INSTANCE;
        }
        Object updateEligibility = updateEligibility(continuation);
        if (updateEligibility == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return updateEligibility;
        }
        return Unit.INSTANCE;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    public boolean loadRuntime() {
        String runtime = AdmonMediation.Companion.getInstance().getAdmonConfig().getRuntime("admon_banner_request_tracking_fraction");
        if (!MediationUtil.INSTANCE.isValidString(runtime)) {
            return false;
        }
        try {
            // A non-numeric string throws and is caught below, leaving trackingFraction at its
            // previous value, 0.0 on a new instance. Values above 1 are accepted as they are, and
            // then every draw passes.
            double parseDouble = Double.parseDouble(runtime);
            this.trackingFraction = parseDouble;
            Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: Runtime: trackingFraction " + parseDouble);
            return true;
        } catch (Exception e) {
            Logger.INSTANCE.e("Mediation: Max: Feature:", "BannerRequestTrackingFraction: Could not parse runtime", e);
            return false;
        }
    }

    public final boolean shouldFireTracking() {
        // Any stored value other than 1, including the unset -1, means no tracking.
        return AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFlag() == 1;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object updateEligibility(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: updateEligibilityForTracking: flag - " + AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFlag());
        // -1 marks a flag that has never been drawn; an exact fraction match with a drawn flag
        // keeps the earlier decision.
        if (AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFlag() != -1 && this.trackingFraction == AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFraction()) {
            return Unit.INSTANCE;
        }
        // The fraction is saved before drawing, so the next session's comparison sees the value
        // this flag was drawn against.
        AdmonMediation.Companion.getInstance().getApplicationData().setBannerRequestTrackingFraction(this.trackingFraction);
        // This uses 101 inclusive values from 0.00 to 1.00. With a fraction of 0.1, draws 0
        // through 10 pass, which is 11 of the 101.
        double random = ((double) RangesKt.random(new IntRange(0, 100), Random.Default)) / 100.0d;
        double fraction = this.trackingFraction;
        int trackingFlag = 0;
        if (fraction > 0.0d && random <= fraction) {
            trackingFlag = 1;
        }
        Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: updateEligibilityForTracking: updated flag - " + (trackingFlag != 0));
        AdmonMediation.Companion.getInstance().getApplicationData().setBannerRequestTrackingFlag(trackingFlag);
        return Unit.INSTANCE;
    }
}
