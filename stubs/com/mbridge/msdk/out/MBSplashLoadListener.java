/* Stand-in for Mintegral's MBSplashLoadListener. */
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int requestType);
    void onLoadFailed(MBridgeIds ids, String message, int code);
    void isSupportZoomOut(MBridgeIds ids, boolean supported);
}
