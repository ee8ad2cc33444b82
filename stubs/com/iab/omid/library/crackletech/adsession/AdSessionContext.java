/* Stand-in for the IAB Open Measurement SDK's AdSessionContext: an HTML (web view) or native ad's context. */
package com.iab.omid.library.crackletech.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;
    final String omidJsScript;
    final List<VerificationScriptResource> verificationScripts;
    final String contentUrl;
    final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScript,
                             List<VerificationScriptResource> verificationScripts, String contentUrl,
                             String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScript = omidJsScript;
        this.verificationScripts = verificationScripts;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
                                                              String customReferenceData) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        if (webView == null) throw new IllegalArgumentException("WebView is null");
        checkCustomData(customReferenceData);
        return new AdSessionContext(partner, webView, null, new ArrayList<>(), contentUrl, customReferenceData);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScript,
            List<VerificationScriptResource> verificationScripts, String contentUrl, String customReferenceData) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        if (omidJsScript == null || omidJsScript.isEmpty()) throw new IllegalArgumentException("OM SDK JS script content is null or empty");
        if (verificationScripts == null) throw new IllegalArgumentException("VerificationScriptResources is null");
        checkCustomData(customReferenceData);
        return new AdSessionContext(partner, null, omidJsScript, new ArrayList<>(verificationScripts), contentUrl,
                customReferenceData);
    }

    private static void checkCustomData(String customReferenceData) {
        if (customReferenceData != null && customReferenceData.length() > 256) {
            throw new IllegalArgumentException("CustomReferenceData is greater than 256 characters");
        }
    }
}
