package in.mellavo.admon.feature.banner.flutterBannerFlowV2;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.health.FeatureHealth;
import in.mellavo.admon.model.FeatureInterface;
import in.mellavo.admon.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rc.L_2;

import wc.f_2;

import xc.b_2;

/**
 * Turns on the V2 Flutter banner flow only for experiment variant 1. No runtime string is
 * involved.
 */
public final class FlutterBannerFlowV2 implements FeatureInterface {
    private boolean isFeatureEnabled;

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object initialize(@NotNull f_2<? super L_2> continuation) {
        Logger logger = Logger.INSTANCE;
        logger.d("Feature:", "flutterBannerFlowV2: initialize");
        if (!loadRuntime()) {
            return L_2.a;
        }
        Object updateEligibility = updateEligibility(continuation);
        if (updateEligibility == b_2.getCOROUTINE_SUSPENDED()) {
            return updateEligibility;
        }
        return L_2.a;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    public boolean loadRuntime() {
        // Any other variant, including 0, reports a failed runtime to FeatureHealth and stops
        // initialize, so shouldUseV2Flow stays false.
        boolean z = AdmonMediation.Companion.getInstance().getAdmonConfig().getExperimentVariant("admon_flutter_banner") == 1;
        FeatureHealth.INSTANCE.checkRuntime("FlutterBannerFlowV2", z, "", "");
        return z;
    }

    /**
     * This stays false until initialize has run with variant 1.
     */
    public final boolean shouldUseV2Flow() {
        return this.isFeatureEnabled;
    }

    @Override // in.mellavo.admon.model.FeatureInterface
    @Nullable
    public Object updateEligibility(@NotNull f_2<? super L_2> continuation) {
        Logger logger = Logger.INSTANCE;
        logger.d("Feature:", "flutterBannerFlowV2: updateEligibility");
        FeatureHealth.INSTANCE.checkEligibility("FlutterBannerFlowV2", true, "", "");
        this.isFeatureEnabled = true;
        Logger.INSTANCE.d("Feature:", "flutterBannerFlowV2: isFeatureEnabled: " + this.isFeatureEnabled);
        return L_2.a;
    }
}
