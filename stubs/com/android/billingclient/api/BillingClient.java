// Stand-in for Play Billing 8 (com.android.billingclient.api.BillingClient). Billing is not
// rebuilt: the client connects at once, lists each product asked for (see ProductDetails), and
// answers every purchase flow unpaid (USER_CANCELED). Only a test's own call to setPurchase makes
// the account own a purchase: its flow then succeeds, it is listed by queryPurchasesAsync, and it
// can be acknowledged and consumed. Callbacks run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<String, String> productTypes = new HashMap<>();
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the account owns this purchase (a test builds it, signature included). */
    public static void setPurchase(Purchase purchase) {
        synchronized (owned) {
            owned.add(purchase);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, whereas Play Billing can
     * report setup failures such as BILLING_UNAVAILABLE and later disconnections.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        synchronized (owned) {
            for (QueryProductDetailsParams.Product p : params.products) {
                productTypes.put(p.productId, p.productType);
                details.add(new ProductDetails(p.productId, p.productType));
            }
        }
        main.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(details)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.productDetailsParamsList.isEmpty()) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        Purchase purchase = ownedFor(params.productDetailsParamsList.get(0).productDetails.getProductId());
        main.post(() -> {
            if (purchase != null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) {
                String type = p.getProducts().isEmpty() ? null : productTypes.get(p.getProducts().get(0));
                // A purchase whose first product was never queried counts as inapp here, while
                // Play Billing knows each product's type from the store.
                if (params.productType.equals(type == null ? ProductType.INAPP : type)) list.add(p);
            }
        }
        main.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean removed;
        synchronized (owned) {
            removed = owned.remove(ownedWithToken(params.purchaseToken));
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    /**
     * The purchase's JSON is left as it is, so isAcknowledged keeps the value the test built,
     * while Play Billing reports a purchase as acknowledged once this succeeds.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code;
        synchronized (owned) {
            code = ownedWithToken(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    private static Purchase ownedFor(String productId) {
        synchronized (owned) {
            for (Purchase p : owned) if (p.getProducts().contains(productId)) return p;
            return null;
        }
    }

    private static Purchase ownedWithToken(String token) {
        for (Purchase p : owned) if (token != null && token.equals(p.getPurchaseToken())) return p;
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored, and build never checks that this was called, unlike Play
         * Billing, whose build throws if pending purchases are not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        private BillingResponseCode() {}

        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        private ProductType() {}

        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
