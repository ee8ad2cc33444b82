// Stand-in for SafeDK's build-time instrumentation (com.safedk.android.analytics.brandsafety.BrandSafetyUtils):
// web view events of an SDK are noted in the log.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.webkit.WebView;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {}

    public static void onWebViewPageStarted(String sdkPackage, WebView view, String url) {
        Log.v("SafeDK", sdkPackage + " page started " + url);
    }

    public static void onWebViewReceivedError(String sdkPackage, WebView view, int errorCode, String description, String failingUrl) {
        Log.v("SafeDK", sdkPackage + " error " + errorCode + " " + description + " " + failingUrl);
    }

    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, String url, boolean overridden) {
        Log.v("SafeDK", sdkPackage + " url loading " + url + " overridden " + overridden);
    }
}
