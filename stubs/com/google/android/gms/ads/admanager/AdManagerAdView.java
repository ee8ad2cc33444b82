/* Stand-in for Google Mobile Ads' AdManagerAdView: an Ad Manager banner view, built by AdLoader. */
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    public AdManagerAdView(Context context) {
        super(context);
    }
}
