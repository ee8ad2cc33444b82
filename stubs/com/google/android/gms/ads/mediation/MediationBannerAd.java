/* Stand-in for Google Mobile Ads' MediationBannerAd: an adapter's loaded banner. */
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
