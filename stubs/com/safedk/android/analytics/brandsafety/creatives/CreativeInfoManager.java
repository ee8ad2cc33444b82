// Stand-in for SafeDK's build-time instrumentation (com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager):
// resources an SDK's web view loads are noted in the log; responses pass through unchanged.
package com.safedk.android.analytics.brandsafety.creatives;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class CreativeInfoManager {
    private CreativeInfoManager() {}

    public static void onResourceLoaded(String sdkPackage, WebView view, String url) {
        Log.v("SafeDK", sdkPackage + " resource " + url);
    }

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view, WebResourceRequest request,
                                                                   WebResourceResponse response) {
        return response;
    }
}
