/* Stand-in for Mintegral's MBBidNewInterstitialHandler: the bidding form of MBNewInterstitialHandler. */
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

public class MBBidNewInterstitialHandler extends MBNewInterstitialHandler {
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(context, placementId, unitId);
    }

    public boolean isBidReady() { return isReady(); }
}
