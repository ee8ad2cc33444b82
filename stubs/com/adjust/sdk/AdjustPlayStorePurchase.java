// Stand-in for Adjust SDK v5 (com.adjust.sdk.AdjustPlayStorePurchase): a purchase to verify.
package com.adjust.sdk;

public class AdjustPlayStorePurchase {
    final String productId;
    final String purchaseToken;

    public AdjustPlayStorePurchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public String toString() {
        return "purchase " + productId + " token " + purchaseToken;
    }
}
