// Stand-in for Play Billing 8 (com.android.billingclient.api.PurchasesResponseListener).
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
