/*
 * Stand-in for Prebid Mobile's BannerView: loadAd runs an auction on the Prebid Server (see
 * StandInAuction) for the main and additional sizes with the bid floor, and reports loaded or failed;
 * showAd renders the winning bid's markup in a web view and reports displayed. While auto refresh is set
 * and the app is in the foreground, a loaded banner reloads after the refresh delay.
 */
package org.prebid.mobile.api.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.prebid.mobile.AdSize;
import org.prebid.mobile.StandInAuction;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.listeners.BannerViewListener;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BannerView extends FrameLayout {
    private final String configId;
    private final String placementName;
    private final List<AdSize> sizes = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BannerViewListener listener;
    private int autoRefreshDelaySeconds;
    private boolean enforceFloors;
    private float bidFloor;
    private boolean background;
    private BidResponse bidResponse;
    private int loads;

    public BannerView(Context context, String configId, AdSize size, String placementName) {
        super(context);
        this.configId = configId;
        this.placementName = placementName;
        sizes.add(size);
    }

    public void setBannerListener(BannerViewListener listener) { this.listener = listener; }
    public void setAutoRefreshDelay(int seconds) { autoRefreshDelaySeconds = seconds; }
    public void addAdditionalSizes(AdSize... additional) { sizes.addAll(Arrays.asList(additional)); }
    public void setBidFloor(float floor) { bidFloor = floor; }

    /** Floors: drop bids under the floor (the second flag, for the server's own floors, is kept as given). */
    public void setFloorsEnforcement(boolean enforce, boolean enforceOnServer) { enforceFloors = enforce; }

    public BidResponse getBidResponse() { return bidResponse; }

    public double getWinningBidPrice() {
        Bid bid = bidResponse == null ? null : bidResponse.getWinningBid();
        return bid == null ? 0.0 : bid.getPrice();
    }

    public void loadAd() {
        int load = ++loads;
        StandInAuction.request(configId, sizes, bidFloor, enforceFloors, new StandInAuction.Callback() {
            @Override
            public void onResponse(BidResponse response) {
                if (load != loads) return;
                bidResponse = response;
                if (listener != null) listener.onAdLoaded(BannerView.this);
                scheduleRefresh(load);
            }

            @Override
            public void onError(AdException error) {
                if (load != loads) return;
                bidResponse = null;
                if (listener != null) listener.onAdFailed(BannerView.this, error);
            }
        });
    }

    private void scheduleRefresh(int load) {
        if (autoRefreshDelaySeconds <= 0) return;
        main.postDelayed(() -> {
            if (load == loads && !background) loadAd();
        }, autoRefreshDelaySeconds * 1000L);
    }

    public void showAd() {
        Bid bid = bidResponse == null ? null : bidResponse.getWinningBid();
        if (bid == null) {
            if (listener != null) listener.onAdFailed(this, new AdException("SDK internal error", "No loaded ad to show"));
            return;
        }
        removeAllViews();
        WebView webView = new WebView(getContext());
        webView.loadDataWithBaseURL(null, bid.getAdm(), "text/html", "UTF-8", null);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        StandInAuction.shown(bid);
        if (listener != null) listener.onAdDisplayed(this);
    }

    public void onAppBackground() { background = true; }

    public void onAppForeground() {
        if (background && bidResponse != null) scheduleRefresh(loads);
        background = false;
    }
}
