/*
 * Stand-in for Prebid Mobile's BannerView (of the fork the project extends): loadAd runs an auction on
 * the Prebid Server (see StandInAuction) for the main and additional sizes with the bid floor and reports
 * loaded or failed; showAd validates the winning bid's markup (AdMarkupValidator) and renders it in a web
 * view, or hands a rendering error to AdRenderingErrorHandler. Requests, bids, loads, impressions, clicks
 * and win notices go to PrebidAnalyticsManager; clicks open as BrowserClickHandling says. While auto
 * refresh is set and the app is in the foreground, a loaded banner reloads after the refresh delay.
 */
package org.prebid.mobile.api.rendering;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.prebid.mobile.AdSize;
import org.prebid.mobile.StandInAuction;
import org.prebid.mobile.analytics.PrebidAnalyticsManager;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.listeners.BannerViewListener;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.errors.AdRenderingErrorHandler;
import org.prebid.mobile.rendering.models.BrowserClickHandling;
import org.prebid.mobile.rendering.utils.AdMarkupValidator;
import org.prebid.mobile.rendering.utils.performance.ClickPerformanceMonitor;
import org.prebid.mobile.rendering.views.webview.WebViewCleanupHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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
    private String sessionId;
    private WebView webView;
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
        String session = UUID.randomUUID().toString();
        long start = SystemClock.elapsedRealtime();
        PrebidAnalyticsManager analytics = PrebidAnalyticsManager.getInstance();
        analytics.trackAdRequest(session, configId, Collections.singletonMap("placement", placementName));
        StandInAuction.request(configId, sizes, bidFloor, enforceFloors, new StandInAuction.Callback() {
            @Override
            public void onResponse(BidResponse response) {
                if (load != loads) return;
                long latency = SystemClock.elapsedRealtime() - start;
                Bid bid = response.getWinningBid();
                String bidder = response.getWinningBidder() != null ? response.getWinningBidder() : "";
                analytics.trackBidResponse(session, bidder, bid.getPrice(), "USD", latency);
                analytics.trackAdLoaded(session, latency, bid.getCrid());
                sessionId = session;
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
        String adm = bid.getAdm();
        String markup = adm != null && AdMarkupValidator.isUrlOnly(adm)
                ? AdMarkupValidator.wrapUrlInHtml(adm.trim(), bid.getWidth(), bid.getHeight()) : adm;
        AdMarkupValidator.ValidationResult result = AdMarkupValidator.validateAdMarkup(markup);
        if (!result.isValid) {
            AdRenderingErrorHandler.handleRenderingError(getContext(), AdRenderingErrorHandler.ErrorCategory.VALIDATION_ERROR,
                    result.message, "config " + configId + ", creative " + bid.getCrid(), sessionId, null);
            if (listener != null) listener.onAdFailed(this, new AdException("Invalid request", result.message));
            return;
        }
        WebViewCleanupHelper.cleanupWebView(webView);
        removeAllViews();
        webView = new WebView(getContext());
        webView.setWebViewClient(new Client(sessionId));
        webView.loadDataWithBaseURL(null, result.sanitizedMarkup, "text/html", "UTF-8", null);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        String bidder = bidResponse.getWinningBidder() != null ? bidResponse.getWinningBidder() : "";
        StandInAuction.shown(bid);
        PrebidAnalyticsManager.getInstance().trackImpression(sessionId, null);
        PrebidAnalyticsManager.getInstance().trackWinNotification(sessionId, bidder, bid.getNurl(), bid.getNurl() != null);
        if (listener != null) listener.onAdDisplayed(this);
    }

    public void onAppBackground() { background = true; }

    public void onAppForeground() {
        if (background && bidResponse != null) scheduleRefresh(loads);
        background = false;
    }

    /** The ad's web view: a click opens in the browser that BrowserClickHandling picks; load errors are handled. */
    private final class Client extends WebViewClient {
        private final String session;

        Client(String session) {
            this.session = session;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            long start = SystemClock.elapsedRealtime();
            boolean external = BrowserClickHandling.shouldUseExternalBrowser(url);
            if (external) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException e) {
                    PrebidAnalyticsManager.getInstance().trackClickFailure(session, url, String.valueOf(e.getMessage()));
                    return true;
                }
            }
            PrebidAnalyticsManager.getInstance().trackClick(session, url, SystemClock.elapsedRealtime() - start,
                    external ? ClickPerformanceMonitor.BrowserType.EXTERNAL : ClickPerformanceMonitor.BrowserType.INTERNAL, false);
            if (listener != null) listener.onAdClicked(BannerView.this);
            return external;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            AdRenderingErrorHandler.handleWebViewError(request.getUrl().toString(), error.getErrorCode(),
                    String.valueOf(error.getDescription()));
        }
    }
}
