/*
 * Stand-in for Fyber's InneractiveFullscreenUnitController: show reports the impression, the reward
 * (when a rewarded listener is set), then the dismissal.
 */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

public class InneractiveFullscreenUnitController extends InneractiveUnitController<InneractiveFullscreenAdEventsListenerWithImpressionData> {
    private InneractiveFullscreenVideoContentController contentController;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void addContentController(InneractiveFullscreenVideoContentController controller) { contentController = controller; }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) { rewardedListener = listener; }

    /**
     * The activity is ignored and nothing is displayed, unlike Fyber's, which opens the ad there;
     * every event fires at once.
     */
    public void show(Activity activity) {
        InneractiveAdSpot adSpot = spot;
        String creativeId = adSpot != null && adSpot.isReady() ? adSpot.consume() : null;
        post(() -> {
            InneractiveFullscreenAdEventsListenerWithImpressionData listener = eventsListener;
            if (listener == null || adSpot == null) return;
            if (creativeId == null) {
                listener.onAdEnteredErrorState(adSpot, new AdDisplayError("The spot has no ad"));
                return;
            }
            listener.onAdImpression(adSpot);
            listener.onAdImpression(adSpot, new ImpressionData(creativeId));
            if (rewardedListener != null) rewardedListener.onAdRewarded(adSpot);
            listener.onAdDismissed(adSpot);
        });
    }
}
