/* Stand-in for Mintegral's MBBidRewardVideoHandler: the bidding form of MBRewardVideoHandler. */
package com.mbridge.msdk.out;

import android.content.Context;

public class MBBidRewardVideoHandler extends MBRewardVideoHandler {
    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        super(context, placementId, unitId);
    }

    public boolean isBidReady() { return isReady(); }
}
