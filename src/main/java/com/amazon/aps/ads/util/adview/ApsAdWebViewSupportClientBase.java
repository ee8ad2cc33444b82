/*
 * A base WebView client that reports page, resource, request, error and navigation events to
 * brand-safety and creative-tracking hooks. Every hook is tagged with the same
 * "com.amazon.device.ads" identifier, and the platform's default handling is kept. onPageStarted
 * logs, calls the brand-safety hook, and then calls a helper that runs the superclass method and
 * an instrumentation entry point. A crashed flag lets subclasses record a failure that callers can
 * read.
 */
package com.amazon.aps.ads.util.adview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint;

public abstract class ApsAdWebViewSupportClientBase extends WebViewClient {

    /**
     * Starts false. Only setCrashed assigns it, with no synchronization.
     */
    private boolean isCrashed;

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        CreativeInfoManager.onResourceLoaded("com.amazon.device.ads", view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.d("AmazonPublisherServices|SafeDK: Execution> Lcom/amazon/aps/ads/util/adview/ApsAdWebViewSupportClientBase;->onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V");
        BrandSafetyUtils.onWebViewPageStarted("com.amazon.device.ads", view, url);
        // Both hooks above run before the superclass onPageStarted, which is called inside this
        // helper.
        safedk_ApsAdWebViewSupportClientBase_onPageStarted_ab258c400610d90f0c101d2ec3199f60(view, url, favicon);
    }

    public final boolean isCrashed() {
        return isCrashed;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        BrandSafetyUtils.onWebViewReceivedError("com.amazon.device.ads", webView, errorCode, description, failingUrl);
    }

    /**
     * This method is public, so a direct call skips the log line and the brand-safety hook.
     */
    public void safedk_ApsAdWebViewSupportClientBase_onPageStarted_ab258c400610d90f0c101d2ec3199f60(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        WebViewClientBytecodeEntrypoint.onPageStarted(url);
    }

    protected final void setCrashed(boolean isCrashed) {
        this.isCrashed = isCrashed;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The default response, which may be null, is handed to the tracker. The tracker's result
        // is what the WebView receives.
        WebResourceResponse response = super.shouldInterceptRequest(view, request);
        return CreativeInfoManager.onWebViewResponseWithHeaders("com.amazon.device.ads", view, request, response);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The default decision is computed first so the hook can see it. It is then returned
        // unchanged, whatever the hook does.
        boolean shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(webView, url);
        BrandSafetyUtils.onShouldOverrideUrlLoading("com.amazon.device.ads", webView, url, shouldOverrideUrlLoading);
        return shouldOverrideUrlLoading;
    }
}
