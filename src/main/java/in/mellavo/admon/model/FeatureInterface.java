package in.mellavo.admon.model;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FeatureInterface {
    public boolean loadRuntime();

    @Nullable
    public Object initialize(@NotNull Continuation<? super Unit> $completion);

    /**
     * Suspending: from Java it returns Unit or the coroutine-suspended marker, so it must be
     * driven from a coroutine.
     */
    @Nullable
    public Object updateEligibility(@NotNull Continuation<? super Unit> $completion);
}
