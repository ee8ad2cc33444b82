// Stand-in for Adjust SDK v5 (com.adjust.sdk.AdjustDeeplink): a deep link that opened the app.
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    final Uri url;

    public AdjustDeeplink(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "deeplink " + url;
    }
}
