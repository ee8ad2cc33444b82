/*
 * Stand-in helper for the InMobi stand-in: main-looper posting and the load check. A load fails before
 * the SDK is initialized, and for a placement id that is not positive (invalid request).
 */
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

final class StandIn {
    private StandIn() {}

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static InMobiAdRequestStatus check(long placementId) {
        if (!InMobiSdk.isSDKInitialized()) {
            return new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR, "SDK not initialized");
        }
        if (placementId <= 0) {
            return new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Invalid placement id " + placementId);
        }
        return null;
    }
}
