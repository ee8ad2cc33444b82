/*
 * Stand-in for Amazon Publisher Services' DTBAdRequest: a bid request for slots, answered on the main
 * looper. It fails when no app id is registered, when no slot is set, or when a slot id is empty (request
 * error) or not a UUID (no fill); else the response names the slots.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        List<DTBAdSize> asked = new ArrayList<>(sizes);
        new Handler(Looper.getMainLooper()).post(() -> {
            AdError error = check(asked);
            if (error != null) callback.onFailure(error);
            else callback.onSuccess(new DTBAdResponse(asked, networkInfo));
        });
    }

    private static AdError check(List<DTBAdSize> asked) {
        if (!AdRegistration.isInitialized()) {
            return new AdError(AdError.ErrorCode.INTERNAL_ERROR, "APS is not initialized: call AdRegistration.getInstance first");
        }
        if (asked.isEmpty()) return new AdError(AdError.ErrorCode.REQUEST_ERROR, "No slot size was set");
        for (DTBAdSize size : asked) {
            String slot = size.getSlotUUID();
            if (slot == null || slot.isEmpty()) return new AdError(AdError.ErrorCode.REQUEST_ERROR, "Empty slot id");
            try {
                UUID.fromString(slot);
            } catch (IllegalArgumentException e) {
                return new AdError(AdError.ErrorCode.NO_FILL, "No fill for unknown slot " + slot);
            }
        }
        return null;
    }
}
