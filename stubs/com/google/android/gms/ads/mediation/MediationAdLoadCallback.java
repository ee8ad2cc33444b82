/* Stand-in for Google Mobile Ads' MediationAdLoadCallback: an adapter hands back its ad or an error. */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<AdT, CallbackT> {
    CallbackT onSuccess(AdT ad);

    void onFailure(AdError error);
}
