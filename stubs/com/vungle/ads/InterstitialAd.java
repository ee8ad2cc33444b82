/* Stand-in for Vungle's InterstitialAd (see BaseAd). */
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd {
    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId);
    }

    public void play(Context context) {
        play();
        invalidate();
    }
}
