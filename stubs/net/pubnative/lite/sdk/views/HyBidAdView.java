/* Stand-in for Verve HyBid's HyBidAdView: a banner; load reports loaded and the impression (or the failure). */
package net.pubnative.lite.sdk.views;

import android.content.Context;
import android.widget.FrameLayout;

import net.pubnative.lite.sdk.StandIn;
import net.pubnative.lite.sdk.models.AdSize;

public class HyBidAdView extends FrameLayout {
    public interface Listener {
        void onAdLoaded();
        void onAdLoadFailed(Throwable error);
        void onAdImpression();
        void onAdClick();
    }

    private boolean destroyed;

    public HyBidAdView(Context context, AdSize size) {
        super(context);
    }

    public void load(String zoneId, Listener listener) {
        StandIn.post(() -> {
            if (destroyed || listener == null) return;
            Throwable error = StandIn.check(zoneId);
            if (error != null) {
                listener.onAdLoadFailed(error);
                return;
            }
            // Loaded and impression arrive together with nothing drawn in the view; HyBid's banner
            // renders a creative first.
            listener.onAdLoaded();
            listener.onAdImpression();
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
