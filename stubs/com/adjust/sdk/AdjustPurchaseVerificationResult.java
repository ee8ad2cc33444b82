// Stand-in for Adjust SDK v5 (com.adjust.sdk.AdjustPurchaseVerificationResult): the verdict on a purchase.
package com.adjust.sdk;

public class AdjustPurchaseVerificationResult {
    private final String verificationStatus;

    public AdjustPurchaseVerificationResult(String verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }
}
