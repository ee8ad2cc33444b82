/* Stand-in for Fyber's InneractiveAdViewUnitController: a banner unit; binding it shows the ad. */
package com.fyber.inneractive.sdk.external;

import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController<InneractiveAdViewEventsListenerWithImpressionData> {
    /**
     * Adds no view to the parent and ignores it, unlike Fyber's, which renders the ad in it.
     */
    public void bindView(ViewGroup parent) {
        InneractiveAdSpot adSpot = spot;
        post(() -> {
            InneractiveAdViewEventsListenerWithImpressionData listener = eventsListener;
            if (listener == null || adSpot == null) return;
            if (!adSpot.isReady()) {
                listener.onAdEnteredErrorState(adSpot, new AdDisplayError("The spot has no ad"));
                return;
            }
            listener.onAdImpression(adSpot);
            listener.onAdImpression(adSpot, new ImpressionData(adSpot.consume()));
        });
    }
}
