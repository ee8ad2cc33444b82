// Stand-in for Adjust SDK v5 (com.adjust.sdk.OnDeferredDeeplinkResponseListener).
package com.adjust.sdk;

public interface OnDeferredDeeplinkResponseListener {
    boolean launchReceivedDeeplink(android.net.Uri deeplink);
}
