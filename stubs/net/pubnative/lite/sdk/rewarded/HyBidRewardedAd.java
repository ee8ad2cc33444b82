/* Stand-in for Verve HyBid's HyBidRewardedAd: load, then show reports opened, the reward and closed. */
package net.pubnative.lite.sdk.rewarded;

import android.app.Activity;

import net.pubnative.lite.sdk.StandIn;

public class HyBidRewardedAd {
    public interface Listener {
        void onRewardedLoaded();
        void onRewardedLoadFailed(Throwable error);
        void onRewardedOpened();
        void onRewardedClosed();
        void onRewardedClick();
        void onReward();
    }

    private final String zoneId;
    private final Listener listener;
    private boolean ready;
    private boolean destroyed;

    public HyBidRewardedAd(Activity activity, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public boolean isReady() { return ready && !destroyed; }

    public void load() {
        StandIn.post(() -> {
            if (destroyed) return;
            Throwable error = StandIn.check(zoneId);
            ready = error == null;
            if (error != null) listener.onRewardedLoadFailed(error);
            else listener.onRewardedLoaded();
        });
    }

    public void show() {
        if (!isReady()) return;
        ready = false;
        // Opened, reward and closed come in one main-looper message here; in HyBid the reward and
        // close follow the user watching and closing the ad.
        StandIn.post(() -> {
            listener.onRewardedOpened();
            listener.onReward();
            listener.onRewardedClosed();
        });
    }

    public void destroy() { destroyed = true; }
}
