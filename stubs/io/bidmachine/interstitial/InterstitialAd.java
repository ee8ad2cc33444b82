/* Stand-in for BidMachine's InterstitialAd (see FullScreenAd). */
package io.bidmachine.interstitial;

import android.content.Context;

import io.bidmachine.FullScreenAd;
import io.bidmachine.utils.BMError;

public class InterstitialAd extends FullScreenAd<InterstitialAd, InterstitialRequest> {
    private InterstitialListener listener;

    public InterstitialAd(Context context) {}

    public InterstitialAd setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    @Override protected void loaded() { if (listener != null) listener.onAdLoaded(this); }
    @Override protected void failed(BMError error) { if (listener != null) listener.onAdLoadFailed(this, error); }
    @Override protected void showFailed(BMError error) { if (listener != null) listener.onAdShowFailed(this, error); }

    @Override
    protected void onShown() {
        if (listener == null) return;
        listener.onAdImpression(this);
        listener.onAdClosed(this, true);
    }
}
