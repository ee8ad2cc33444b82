/*
 * Stand-in helper for the Mintegral SDK stand-in (com.mbridge.msdk): main-looper posting and the id check.
 * A Mintegral placement id and unit id are digits: an empty one is an invalid request, any other that is
 * not digits has no fill.
 */
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    private StandIn() {}

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Why this placement and unit cannot load, or null when they can. */
    public static String check(String placementId, String unitId) {
        if (placementId == null || placementId.isEmpty() || unitId == null || unitId.isEmpty()) {
            return "EXCEPTION_UNIT_ID_EMPTY";
        }
        if (!placementId.matches("\\d+") || !unitId.matches("\\d+")) return "EXCEPTION_RETURN_EMPTY";
        return null;
    }
}
