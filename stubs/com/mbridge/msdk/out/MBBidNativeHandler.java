/* Stand-in for Mintegral's MBBidNativeHandler: the bidding form of MBNativeHandler. */
package com.mbridge.msdk.out;

import android.content.Context;

import java.util.Map;

public class MBBidNativeHandler extends MBNativeHandler {
    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        super(properties, context);
    }

    public void bidRelease() { release(); }
}
