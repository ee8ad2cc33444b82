/* Stand-in for Google Mobile Ads' OnAdManagerAdViewLoadedListener: a banner loaded through AdLoader. */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
