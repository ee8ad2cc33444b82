/* Stand-in for Google Mobile Ads' MediationBannerAdCallback. */
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
    void onAdLeftApplication();
}
