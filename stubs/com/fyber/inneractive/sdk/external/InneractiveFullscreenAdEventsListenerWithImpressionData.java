/* Stand-in for Fyber's InneractiveFullscreenAdEventsListenerWithImpressionData: full-screen events. */
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullscreenAdEventsListenerWithImpressionData {
    void onAdImpression(InneractiveAdSpot spot);
    void onAdImpression(InneractiveAdSpot spot, ImpressionData impressionData);
    void onAdClicked(InneractiveAdSpot spot);
    void onAdWillOpenExternalApp(InneractiveAdSpot spot);
    void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);
    void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error);
    void onAdDismissed(InneractiveAdSpot spot);
}
