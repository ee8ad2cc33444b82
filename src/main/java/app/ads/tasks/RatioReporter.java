package app.ads.tasks;

import app.functions.PaidEventCallback;

public abstract class RatioReporter {
    /**
     * Plain double division: 3.0 over 2.0 passes 1.5, and a zero denominator passes Infinity or
     * NaN instead of throwing.
     */
    public static void divideAndInvoke(double numerator, double denominator, PaidEventCallback callback) {
        callback.invoke(numerator / denominator);
    }
}
