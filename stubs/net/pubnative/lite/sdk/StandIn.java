/* Stand-in helper for the Verve HyBid stand-in: main-looper posting and the zone check. */
package net.pubnative.lite.sdk;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    private StandIn() {}

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Why a zone cannot load, or null when it can: it fails before initialize, and for a zone id that is not digits. */
    public static Throwable check(String zoneId) {
        if (!HyBid.isInitialized()) return new IllegalStateException("HyBid is not initialized");
        if (zoneId == null || !zoneId.matches("\\d+")) return new IllegalArgumentException("No fill for zone " + zoneId);
        return null;
    }
}
