/*
 * Stand-in for Fyber's InneractiveAdSpot: requestAd answers on the main looper (SDK_NOT_INITIALIZED before
 * initialize, NO_FILL for a spot id that is not digits, else a successful request); a banner unit then
 * shows at once, a full-screen unit on show.
 */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    private InneractiveUnitController<?> unitController;
    private RequestListener requestListener;
    private String requestedSpotId;
    private String creativeId;
    private boolean destroyed;

    InneractiveAdSpot() {}

    public void addUnitController(InneractiveUnitController<?> controller) {
        unitController = controller;
        controller.spot = this;
    }

    public InneractiveUnitController<?> getSelectedUnitController() { return unitController; }

    public void setRequestListener(RequestListener listener) { requestListener = listener; }

    public String getRequestedSpotId() { return requestedSpotId; }

    public boolean isReady() { return creativeId != null && !destroyed; }

    String consume() {
        String id = creativeId;
        if (!(unitController instanceof InneractiveAdViewUnitController)) creativeId = null;
        return id;
    }

    public void requestAd(InneractiveAdRequest request) {
        requestedSpotId = request.getSpotId();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || requestListener == null) return;
            InneractiveErrorCode error = null;
            if (!InneractiveAdManager.wasInitialized()) error = InneractiveErrorCode.SDK_NOT_INITIALIZED;
            else if (requestedSpotId == null || !requestedSpotId.matches("\\d+")) error = InneractiveErrorCode.NO_FILL;
            creativeId = error == null ? UUID.randomUUID().toString() : null;
            if (error != null) requestListener.onInneractiveFailedAdRequest(this, error);
            else requestListener.onInneractiveSuccessfulAdRequest(this);
        });
    }

    public void destroy() {
        destroyed = true;
        creativeId = null;
    }
}
