// Stand-in for Adjust SDK v5 (com.adjust.sdk.OnSessionTrackingSucceededListener).
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccess);
}
