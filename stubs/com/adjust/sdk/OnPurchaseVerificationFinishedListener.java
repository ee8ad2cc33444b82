// Stand-in for Adjust SDK v5 (com.adjust.sdk.OnPurchaseVerificationFinishedListener).
package com.adjust.sdk;

public interface OnPurchaseVerificationFinishedListener {
    void onVerificationFinished(AdjustPurchaseVerificationResult result);
}
