package ads.loader;

import kotlin.jvm.functions.Function1;

/**
 * Static helper. It has no instances and no state.
 */
public abstract class RatioHelper {
    public static void reportRatio(long ratio, long onSourceRatio, Function1<Object, ?> callback) {
        // Reports ratio divided by onSourceRatio. For example, 3 over 2 gives 1.5. A zero
        // divisor yields Infinity or NaN and does not throw.
        callback.invoke((double) ratio / onSourceRatio);
    }
}
