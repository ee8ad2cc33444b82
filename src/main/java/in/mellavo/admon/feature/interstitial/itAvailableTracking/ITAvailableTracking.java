/*
 * Builds and sends one interstitial tracking event when a puzzle is cleared. It reads shared state
 * from the AdmonMediation singleton, the device's online status and the given ad unit. Two
 * composite strings, spot1 and spot2, pack several values joined by "@". Both are passed with the
 * puzzle type and ad unit id to the mediation's trackAd call. The method does all its work before
 * returning Unit and never uses the continuation.
 */
package in.mellavo.admon.feature.interstitial.itAvailableTracking;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.util.DeviceUtil;
import in.mellavo.admon.util.MediationUtil;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ITAvailableTracking {
    /**
     * Tracks interstitial availability on puzzle clear.
     * <p>
     * eventType: interstitial
     * eventName: puzzle_clear
     * <p>
     * spot1: availability@showAfterClear@internetConnectionAvailable
     * spot2: revenue@timeSinceRequest@timeSinceLastPuzzleClear
     */

    @Nullable
    public final Object sendTracking(@NotNull AdUnit adUnit, boolean showAfterClear, @NotNull Continuation<? super Unit> $completion) {

        String puzzleType = AdmonMediation.Companion.getInstance().getApplicationData().getPuzzleType();
        boolean adAvailability = AdmonMediation.Companion.getInstance().getMediation().isInterstitialAvailable(false);
        boolean internetConnectionAvailable = DeviceUtil.INSTANCE.isOnline();
        // For example, an available ad, showAfterClear true and no connection give
        // "available@true@false".
        String spot1 = (adAvailability ? "available" : "not_available") + "@" + showAfterClear + "@" + internetConnectionAvailable;

        // Revenue is scaled by 1000 before formatting, so 0.0025 becomes 2.5, which is then passed
        // with the "%.2f" pattern.
        double revenue = adUnit.getRevenue() * 1000;
        String revenueSpot = MediationUtil.INSTANCE.formatStringDouble(revenue, "%.2f");

        long timeSinceRequest = adUnit.getAdTimeSinceRequest();
        long timeSinceLastPuzzleClear = AdmonMediation.Companion.getInstance().getApplicationData().getPuzzleClearTime();
        String spot2 = revenueSpot + "@" + timeSinceRequest + "@" + timeSinceLastPuzzleClear;

        AdmonMediation.Companion.getInstance().getMediation().trackAd("interstitial", "puzzle_clear", puzzleType, spot1, spot2, adUnit.getAdUnitId());
        return Unit.INSTANCE;
    }
}
