/*
 * Stand-in for Prebid Mobile's PrebidMobile: the Prebid Server endpoint and account, and the request
 * flags, as set. initializeSdk keeps the server url and reports on the main looper: SUCCEEDED for an
 * http(s) url, FAILED otherwise.
 */
package org.prebid.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.api.data.SdkInitializationListener;

public final class PrebidMobile {
    static volatile String serverUrl;
    static volatile String accountId = "";
    static volatile boolean includeWinners;
    static volatile boolean includeBidderKeys;
    private static volatile int creativeFactoryTimeout = 6000;
    private static volatile String customStatusEndpoint;
    private static volatile boolean sendWinUrlAtView;

    private PrebidMobile() {}

    public static void setCreativeFactoryTimeout(int millis) { creativeFactoryTimeout = millis; }
    public static void setIncludeWinnersFlag(boolean include) { includeWinners = include; }
    public static void setIncludeBidderKeysFlag(boolean include) { includeBidderKeys = include; }
    public static void setCustomStatusEndpoint(String url) { customStatusEndpoint = url; }
    public static void setPrebidServerAccountId(String id) { accountId = id; }
    public static void setSendWinUrlAtView(boolean atView) { sendWinUrlAtView = atView; }

    static boolean sendWinUrlAtView() { return sendWinUrlAtView; }

    public static void initializeSdk(Context context, String serverUrl, SdkInitializationListener listener) {
        // Only the url's scheme is checked here; Prebid Mobile's initializeSdk asks the server's
        // status endpoint before it reports.
        boolean valid = serverUrl != null && (serverUrl.startsWith("http://") || serverUrl.startsWith("https://"));
        if (valid) PrebidMobile.serverUrl = serverUrl;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitializationComplete(valid ? InitializationStatus.SUCCEEDED : InitializationStatus.FAILED);
        });
    }
}
