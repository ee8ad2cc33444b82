package in.mellavo.admon.mediation.max.feature.appOpen;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards lifecycle and puzzle-clear events to the one SurfacingAppOpen created with this
 * controller.
 */
public final class MaxAppOpenFeatureController {

    @NotNull
    private final SurfacingAppOpen surfacingAppOpen;

    public MaxAppOpenFeatureController() {
        this.surfacingAppOpen = new SurfacingAppOpen();
    }

    @Nullable
    public final Object initialize(@NotNull Continuation<? super Unit> $completion) {
        // When config turns the app-open feature off, initialization completes at once and
        // surfacing is never set up.
        if (!AdmonMediation.Companion.getInstance().getAdmonConfig().featureAppOpenEnabled()) {
            return Unit.INSTANCE;
        }
        Object result = this.surfacingAppOpen.initialize($completion);
        // The suspended marker is passed through so the caller suspends. Any finished result is
        // reported as Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public final void onPuzzleClear() {
        this.surfacingAppOpen.onPuzzleClear();
    }

    public final void appResume() {
        surfacingAppOpen.appResume();
    }

    public final void appPause() {
        surfacingAppOpen.appPause();
    }

    @NotNull
    public final SurfacingAppOpen getSurfacingAppOpen() {
        return this.surfacingAppOpen;
    }
}
