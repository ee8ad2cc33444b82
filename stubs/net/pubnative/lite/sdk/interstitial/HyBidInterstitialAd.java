/* Stand-in for Verve HyBid's HyBidInterstitialAd: load, then show reports the impression and the dismissal. */
package net.pubnative.lite.sdk.interstitial;

import android.app.Activity;

import net.pubnative.lite.sdk.StandIn;

public class HyBidInterstitialAd {
    public interface Listener {
        void onInterstitialLoaded();
        void onInterstitialLoadFailed(Throwable error);
        void onInterstitialImpression();
        void onInterstitialDismissed();
        void onInterstitialClick();
    }

    private final String zoneId;
    private final Listener listener;
    private boolean ready;
    private boolean destroyed;

    public HyBidInterstitialAd(Activity activity, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public boolean isReady() { return ready && !destroyed; }

    public void load() {
        StandIn.post(() -> {
            if (destroyed) return;
            Throwable error = StandIn.check(zoneId);
            ready = error == null;
            if (error != null) listener.onInterstitialLoadFailed(error);
            else listener.onInterstitialLoaded();
        });
    }

    public void show() {
        if (!isReady()) return;
        ready = false;
        // Impression and dismissal come back to back in one main-looper message here, with no
        // click; in HyBid the dismissal waits for the user to close the ad.
        StandIn.post(() -> {
            listener.onInterstitialImpression();
            listener.onInterstitialDismissed();
        });
    }

    public void destroy() { destroyed = true; }
}
