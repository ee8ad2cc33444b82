/*
 * Divides two doubles and passes the boxed quotient to a Kotlin callback.
 */
package app.ads.tasks;

import kotlin.jvm.functions.Function1;

public abstract class RatioReporter {
    public static void divideAndInvoke(double numerator, double denominator, Function1<Object, ?> callback) {
        // Double division does not throw: 1.0/0.0 gives Infinity and 0.0/0.0 gives NaN, and either
        // is passed to the callback.
        callback.invoke(numerator / denominator);
    }
}
