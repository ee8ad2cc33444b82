/*
 * Decides whether the banner-position experiment applies to this user, and whether its events
 * should be tracked. initialize first checks the game's config switch. loadRuntime then reads the
 * experiment variant and parses that variant's runtime string into BannerPositionRuntime. Only
 * when parsing succeeds does updateEligibility run: it computes tracking eligibility and marks the
 * feature enabled. Eligibility comes from a random draw against the runtime tracking fraction. The
 * draw is stored in application data together with the fraction, so later sessions reuse it until
 * the fraction changes. Control-variant users never get the feature enabled; instead they carry a
 * separate control-tracking flag that resetControlTracking clears.
 */
package in.mellavo.admon.feature.banner.bannerPosition;

import kotlin.random.Random;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.health.FeatureHealth;
import in.mellavo.admon.model.FeatureInterface;
import in.mellavo.admon.util.Logger;
import in.mellavo.admon.util.MediationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class BannerPosition implements FeatureInterface {
    private boolean isFeatureEnabled;
    private boolean shouldSendTracking;
    /**
     * Ensures the draw or lookup happens at most once for each instance.
     */
    private boolean trackingEligibilityChecked;
    private int userVariant;
    @NotNull
    private final BannerPositionRuntime bannerPositionRuntime = new BannerPositionRuntime();
    /**
     * Starts true, so a control user is eligible for one control event until resetControlTracking
     * is called.
     */
    private boolean shouldSendControlTracking = true;

    private final void computeTrackingEligibility() {
        if (this.trackingEligibilityChecked) {
            return;
        }
        this.trackingEligibilityChecked = true;
        // Exact double comparison: the stored flag is reused only when the fraction matches the
        // one saved when the flag was drawn.
        if (AdmonMediation.Companion.getInstance().getApplicationData().getBannerPositionTrackingFraction() == this.bannerPositionRuntime.getTrackingFraction()) {
            boolean storedTrackingFlag = false;
            if (AdmonMediation.Companion.getInstance().getApplicationData().getBannerPositionTrackingFlag() == 1) {
                storedTrackingFlag = true;
            }
            this.shouldSendTracking = storedTrackingFlag;
            Logger.INSTANCE.d("Feature:", "BannerPosition: using stored tracking eligibility: " + this.shouldSendTracking);
            return;
        }
        // IntRange(0, 100) is inclusive, so there are 101 equally likely values, from 0.00 to
        // 1.00. With a fraction of 0.25, draws 0 through 25 pass, which is 26 of the 101.
        double randomPercent = ((double) RangesKt.random(new IntRange(0, 100), Random.Default)) / 100.0d;
        // A fraction of 0 never tracks, even when the draw is 0.00.
        this.shouldSendTracking = this.bannerPositionRuntime.getTrackingFraction() > 0.0d && randomPercent <= this.bannerPositionRuntime.getTrackingFraction();
        // The fraction and the flag are stored together so the check above can reuse this result
        // next time.
        AdmonMediation.Companion.getInstance().getApplicationData().setBannerPositionTrackingFraction(this.bannerPositionRuntime.getTrackingFraction());
        AdmonMediation.Companion.getInstance().getApplicationData().setBannerPositionTrackingFlag(this.shouldSendTracking ? 1 : 0);
        Logger.INSTANCE.d("Feature:", "BannerPosition: computed tracking eligibility: " + this.shouldSendTracking);
    }

    public final double getFlexiBottomPadding() {
        return this.bannerPositionRuntime.getFlexiBottomPadding();
    }

    public final int getUserVariant() {
        return this.userVariant;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object initialize(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Feature:", "BannerPosition: initialize");
        // The game-level switch is checked before the experiment variant is even read.
        if (!AdmonMediation.Companion.getInstance().getAdmonConfig().featureBannerPositioningEnabled()) {
            Logger.INSTANCE.d("Feature:", "BannerPosition: feature not enabled by game");
            return Unit.INSTANCE;
        } else if (!loadRuntime()) {
            return Unit.INSTANCE;
        }  else {
            // A suspension marker is passed upward unchanged, as the coroutine calling convention
            // requires.
            Object updateEligibility = updateEligibility(continuation);
            if (updateEligibility == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return updateEligibility;
            }
        }
        return Unit.INSTANCE;
    }

    public final boolean isControlVariant() {
        return this.userVariant == 0;
    }

    public final boolean isFeatureEnabled() {
        return this.isFeatureEnabled;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    public boolean loadRuntime() {
        this.userVariant = AdmonMediation.Companion.getInstance().getAdmonConfig().getExperimentVariant("admon_banner_position");
        // Returning false stops initialize, so isFeatureEnabled stays false for control users.
        if (this.userVariant == 0) {
            Logger.INSTANCE.d("Feature:", "BannerPosition: user in control variant, tracking enabled once per session");
            this.shouldSendControlTracking = true;
            return false;
        }
        // Variant 1 uses the var1 key and parser; any other non-zero variant falls through to
        // var2.
        String runtimeKey = this.userVariant == 1 ? "admon_banner_position_var1_ios" : "admon_banner_position_var2_ios";
        String runtimeString = AdmonMediation.Companion.getInstance().getAdmonConfig().getRuntime(runtimeKey);
        if (!MediationUtil.INSTANCE.isValidString(runtimeString)) {
            Logger.INSTANCE.d("Feature:", "BannerPosition: invalid runtime data");
            return false;
        }
        boolean success = this.userVariant == 1 ? this.bannerPositionRuntime.loadRuntimeVar1(runtimeString) : this.bannerPositionRuntime.loadRuntimeVar2(runtimeString);
        // The raw runtime and the parsed result are reported to FeatureHealth whether or not
        // parsing succeeded.
        FeatureHealth.INSTANCE.checkRuntime("BannerPosition", success, runtimeString, this.bannerPositionRuntime.toString());
        return success;
    }

    public final void resetControlTracking() {
        this.shouldSendControlTracking = false;
        Logger.INSTANCE.d("Feature:", "BannerPosition: control tracking sent, flag reset");
    }

    public final boolean shouldSendControlTracking() {
        return this.shouldSendControlTracking;
    }

    public final boolean shouldSendTracking() {
        return this.shouldSendTracking;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object updateEligibility(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Feature:", "BannerPosition: updateEligibility");
        computeTrackingEligibility();
        FeatureHealth.INSTANCE.checkEligibility("BannerPosition", true, String.valueOf(this.userVariant), String.valueOf(this.shouldSendTracking));
        // This is the only place isFeatureEnabled becomes true, and it is reached only after
        // loadRuntime succeeds.
        this.isFeatureEnabled = true;
        Logger.INSTANCE.d("Feature:", "BannerPosition: feature enabled for variant " + this.userVariant);
        return Unit.INSTANCE;
    }
}
