/*
 * Turns on the V2 banner flow only for users in variant 1 of the admon_flutter_banner experiment.
 * loadRuntime checks the variant and reports the result to FeatureHealth. initialize calls
 * updateEligibility only when that check passes, and updateEligibility sets the flag that
 * shouldUseV2Flow returns. No runtime string is parsed here, so both health reports pass empty
 * strings.
 */
package in.mellavo.admon.feature.banner.flutterBannerFlowV2;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.health.FeatureHealth;
import in.mellavo.admon.model.FeatureInterface;
import in.mellavo.admon.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class FlutterBannerFlowV2 implements FeatureInterface {
    /**
     * Stays false unless initialize reaches updateEligibility.
     */
    private boolean isFeatureEnabled;

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object initialize(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Feature:", "flutterBannerFlowV2: initialize");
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
        // Every variant other than 1, including control 0, returns false, which leaves
        // shouldUseV2Flow false.
        boolean enabled = AdmonMediation.Companion.getInstance().getAdmonConfig().getExperimentVariant("admon_flutter_banner") == 1;
        FeatureHealth.INSTANCE.checkRuntime("FlutterBannerFlowV2", enabled, "", "");
        return enabled;
    }

    public final boolean shouldUseV2Flow() {
        return this.isFeatureEnabled;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object updateEligibility(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Feature:", "flutterBannerFlowV2: updateEligibility");
        FeatureHealth.INSTANCE.checkEligibility("FlutterBannerFlowV2", true, "", "");
        // Enabling is unconditional here because loadRuntime has already filtered on the variant.
        this.isFeatureEnabled = true;
        Logger.INSTANCE.d("Feature:", "flutterBannerFlowV2: isFeatureEnabled: " + this.isFeatureEnabled);
        return Unit.INSTANCE;
    }
}
