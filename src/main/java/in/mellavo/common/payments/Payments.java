/*
 * Runs in-app and subscription billing on Google Play Billing. It builds a package catalogue from
 * GameSpecific strings, connects a BillingClient, loads product details and regional prices,
 * launches purchase flows, and grants, consumes and records purchases. A purchase goes from
 * onPurchasesUpdated to handlePurchase and then to a queryPurchases pass that consumes one
 * verified item at a time. Each successful consume runs verifyFromServer and consumeFinish, which
 * grants once per token and queries again. All state is static and shared: setActivity must come
 * before get(), billingSetupOk gates consuming, and granted tokens plus stored purchase JSON and
 * signatures persist through save and load.
 */
package in.mellavo.common.payments;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustPlayStorePurchase;
import com.adjust.sdk.AdjustPurchaseVerificationResult;
import com.adjust.sdk.OnPurchaseVerificationFinishedListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import in.mellavo.Constants;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all billing state in static fields. The single instance made by get() owns the purchases
 * listener and the save and load methods, and the static helpers reach it through the payments
 * field.
 */
public class Payments {

    /**
     * Set once by get(). Static paths such as savePurchaseInfo, handlePurchase and consumeListener
     * call save() on it, so they rely on get() having run first.
     */
    private static Payments payments;
    /**
     * Supplied by setActivity before get(). It is used to build the BillingClient, to launch
     * billing flows and to post work to the UI thread.
     */
    private static Activity activity;
    private static BillingClient billingClient;
    private static Game game;
    /**
     * Becomes true only when the billing connection reports OK. While it is false, consumeItem
     * returns without querying and verifyPurchasesOnPurchaseList schedules a retry instead of
     * consuming.
     */
    private static boolean billingSetupOk = false;
    /**
     * Maps each purchase token already granted to the timestamp of its grant. consumeFinish and
     * handlePurchase check it so that a grant callback goes out at most once per token, and save
     * persists it.
     */
    private static JSONObject userPurchases = new JSONObject();

    private final static String ORDER_ID = "orderId";
    private final static String NAME = "name";
    private final static String TYPE = "type";
    private final static String QTY = "qty";
    private final static String TOKEN = "token";
    private final static String PRICE_NUMERIC = "priceNumeric";
    private final static String PRICE = "price";
    private final static String REGIONAL_PRICE_NUMERIC = "regionalPriceNumeric";
    private final static String REGIONAL_CURRENCY = "regionalCurrency";
    private final static String VARIANT = "variant";
    /**
     * Package type number that marks an entry in PACKAGES as a subscription.
     * getSkuListForProductType compares against the same value written as the literal 10.
     */
    private final static int PKG_TYPE_SUB = 10;
    /**
     * Currency code reported with analytics prices, which come from the configured catalogue; this
     * class never assigns it.
     */
    public static String currency = "USD";
    /**
     * Holds the currency code of the most recently processed product details in
     * initializeSKUDetails. covertToRegionalCurrency formats with whatever value it holds at the
     * time.
     */
    public static  String localCurrency = "USD";
    /**
     * Set once a product details query succeeds. Until then getLocaleInfo returns an empty string,
     * so the store screen receives no package data.
     */
    public static boolean didQueryInventoryFinish = false;
    /**
     * Read together with purchaseGranted: purchaseComplete true with purchaseGranted false marks
     * an item that is paid but not yet granted. attemptConsumeItem schedules a retry only in that
     * state, and consumeFinish resets the pair.
     */
    private static boolean purchaseComplete;
    private static boolean purchaseGranted = true;
    /**
     * Set in startPurchase. In a subscription flow handlePurchase only acknowledges, and a piggy
     * flow changes the type string sent with failure callbacks.
     */
    private static boolean subscriptionPurchaseFlowStarted;
    private static boolean piggyPurchaseFlowStarted;
    /**
     * Holds purchases handed to consumeAsync, keyed by token, so consumeListener can recover the
     * Purchase from the token it receives. Tokens not found here are ignored there.
     */
    private static final Map<String, Purchase> tokenToPurchaseMap = new HashMap<>();
    /**
     * Original purchase JSON strings, kept index-aligned with signatureList. The
     * ITEM_ALREADY_OWNED path rebuilds Purchase objects from matching pairs of the two lists.
     */
    private static JSONArray purchaseList = new JSONArray();
    private static JSONArray signatureList = new JSONArray();

    /**
     * Product details from successful queries, keyed by product id. startPurchase needs an entry
     * for the SKU before it can launch a flow.
     */
    private static final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    private static String pkgTypeStr = "";
    private static String curPkgSku = "";
    private static String curPuzzle = "";
    private static String purchaseOrderId = "";
    private static double adjustPurchasePrice = 0.0;
    private static boolean isSkuDetailsLoadedForSubscription = false;
    private static boolean isSkuDetailsLoadedForInAppPurchase = false;
    /**
     * Gap in milliseconds between product details retries. setNextRetryDuration raises it from
     * 10000 to 30000 and then to 60000.
     */
    private static int retryDuration = 10 * 1000; //10 seconds
    /**
     * Counts elapsed milliseconds of the retry timer. Each tick advances it by 10000, so it can be
     * compared directly with retryDuration.
     */
    private static int timerCountInSecs = 0;
    private static boolean retryTimerRunning = false;
    private static boolean isRetryFlowRunningForINAPP = false;
    private static boolean isRetryFlowRunningForSUBS = false;
    /**
     * Shared timer that runs the fixed-rate retry task started by
     * retryInitializeSkuDetails(String).
     */
    private static Timer timer = new Timer("Timer");

    /**
     * Catalogue keyed by SKU as configured in GameSpecific, holding type, quantity, price, price
     * text and variant. The quantity, type and configured-price lookups all read from it.
     */
    private final static HashMap<String, JSONObject> PACKAGES;
    /**
     * Holds a separate copy of each PACKAGES entry. Its price text, regional price and currency
     * are overwritten from store product details, so the configured values in PACKAGES stay
     * unchanged.
     */
    private final static HashMap<String, JSONObject> PACKAGES_LOCALE;

    static {
        PACKAGES = new HashMap<>();
        PACKAGES_LOCALE = new HashMap<>();
    }

     /**
      * The package-level accessors below return the live static objects themselves, so callers in
      * this package see and change the shared state.
      */
     static Activity getActivity() {
        return activity;
    }

     static BillingClient getBillingClient() {
        return billingClient;
    }

     static Map getProductDetailsMap() {
        return mProductDetailsMap;
    }

     static String getCurPkgSku() {
        return curPkgSku;
    }

     static String getCurPuzzle() {
        return curPuzzle;
    }

     static String getPkgTypeStr() {
        return pkgTypeStr;
    }

     static Payments getPayments() {
        return payments;
    }

     static ConsumeResponseListener getConsumeListener() {
        return consumeListener;
    }

     static JSONArray getPurchaseList() {
        return purchaseList;
    }

     static JSONArray getSignatureList() {
        return signatureList;
    }

    /**
     * Receives every result of launchBillingFlow. It is an instance field, so it is initialized
     * before the constructor body passes it to the BillingClient builder.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            // A user cancel is reported to game code as a failed payment and tracked, with no
            // consume.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                notifyPaymentFailure();
                Track.trackCounter("store", getPkgTypeStr(), "purchase", "fail", "" + billingResult.getResponseCode(), "" + billingResult.getResponseCode(), getCurPuzzle(), "1", "");
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // Consume the stored purchase of the current sku so it can be bought again
                setPurchaseComplete(true);
                // Marks the item as paid but not granted, the state in which attemptConsumeItem
                // will schedule a retry.
                setPurchaseGranted(false);
                Track.trackCounter("debug", "store_check", "" + getPurchaseList(), "" + getSignatureList(), "tem_already_owned", "", "", "1", "");
                try {
                    // Walks the stored purchase and signature lists in step, stopping at the
                    // shorter one. Only the first entry whose productId equals the SKU being
                    // bought is consumed, and consumeListener then grants it.
                    for (int i = 0; i < getPurchaseList().length() && i < getSignatureList().length(); i++) {
                        String purchaseInfo = "" + getPurchaseList().get(i);
                        JSONObject td = new JSONObject(purchaseInfo);
                        String productSku = td.getString("productId");
                        if (productSku.equals(getCurPkgSku())) {
                            Purchase purchase = new Purchase("" + getPurchaseList().get(i), "" + getSignatureList().get(i));
                            // Registered before consumeAsync so consumeListener can find this
                            // purchase by its token.
                            tokenToPurchaseMap.put(purchase.getPurchaseToken(), purchase);
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            getBillingClient().consumeAsync(consumeParams, getConsumeListener());
                            Util.showMessage("Something went wrong. Please try again.");
                            break;
                        }
                    }
                } catch (Exception e) {
                    // If a stored entry cannot be parsed, falls back to querying the store's owned
                    // purchases and consuming from that result.
                    consumePendingPurchases();
                    Analytics.logException(e);
                }

                Track.trackCounter("store", getPkgTypeStr(), "purchase", "fail", "" + billingResult.getResponseCode(), "" + billingResult.getResponseCode(), getCurPuzzle(), "1", "");
                notifyPaymentFailure();
            } else if (responseCode != BillingClient.BillingResponseCode.OK){
                notifyPaymentFailure();
                Track.trackCounter("debug", "store_check", getPkgTypeStr(), "purchase", "fail", "" + billingResult.getResponseCode(), "", "1", "");
            } else if (purchases != null){
                for (Purchase purchase : purchases) {
                    if (!getCurPkgSku().equals(purchase.getProducts().get(0))) continue;
                    onPurchaseResult(purchase, billingResult);
                }
            }
        }
    };

    /**
     * Handles each consume result. On OK it may start an Adjust purchase verification, drops the
     * product from the stored lists, saves, and grants through finishPurchase. On failure it
     * tracks the error and asks for a delayed retry.
     */
    private static ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            int responseCode = billingResult.getResponseCode();
            // Purchases consumed without being registered in tokenToPurchaseMap come back as null
            // here and are ignored.
            Purchase purchase = (Purchase) getTokenToPurchaseMap().get(purchaseToken);
            if (purchase == null) {
                return;
            }

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (GameSpecific.isAdjustPurchaseVerificationEnabled()) {
                    try {
                        String productSku;
                        // Order id and price go into static fields because the verification
                        // callback reads them later to build its log line.
                        setPurchaseOrderId(purchase.getOrderId());
                        productSku = getSku(purchase);
                        // The price comes from the configured catalogue and is 0 if the SKU is
                        // unknown there.
                        setAdjustPurchasePrice(getPriceForSku(productSku));
                        Adjust.verifyPlayStorePurchase(new AdjustPlayStorePurchase(productSku, purchase.getPurchaseToken()), new OnPurchaseVerificationFinishedListener() {
                            @Override
                            public void onVerificationFinished(AdjustPurchaseVerificationResult verificationResult) {
                                onPurchaseVerificationResult(verificationResult);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Removed before granting so the ITEM_ALREADY_OWNED path will not rebuild and
                // consume this item again.
                removeFromPurchaseList(purchase.getProducts().get(0));
                getPayments().save();
                Track.trackCounter("debug", "store_check", "con_finish", purchase.getProducts().get(0), "success", "", getCurPuzzle(), "1", "");
                // Leads to the signature check, the grant, recording the token, and a new query
                // for the next item to consume.
                finishPurchase(purchase);
            } else {
                Track.trackCounter("debug", "store_check", "con_finish", purchase.getProducts().get(0), "fail", "", getCurPuzzle(), "1", "");
                // Schedules a retry only when purchaseComplete is true and purchaseGranted is
                // false. In any other state the failure is only tracked.
                scheduleConsumeRetry();
                Track.trackCounter("debug", "inventory", "fail", "consume", "", "", getCurPuzzle(), "1", "");
            }
        }
    };

    /**
     * This wrapper and the package-level ones that follow forward to private implementations,
     * which lets the listeners and other classes in the package reach them.
     */
    static void notifyPaymentFailure() {
        handlePaymentFailCallback();
    }

    static void onPurchaseResult(Purchase purchase, BillingResult billingResult) {
        handlePurchase(purchase, billingResult);
    }

    static void onPurchaseVerificationResult(AdjustPurchaseVerificationResult verificationResult) {
        handlePurchaseVerificationResult(verificationResult);
    }

    static HashMap getPackagesLocale() {
        return PACKAGES_LOCALE;
    }

    static void initializeSkuDetailsForType(List<String> skuList, String skuType) {
        initializeSKUDetails(skuList, skuType);
    }

    static void removeFromPurchaseList(String productSku) {
        updatePurchaseList(productSku);
    }

    /**
     * verifyFromServer checks the signature through Security and, on success, grants through
     * consumeFinish.
     */
    static void finishPurchase(Purchase purchase) {
      verifyFromServer(purchase);
    }
    static void processQueriedPurchases(List<Purchase> purchasesList) {
        verifyPurchasesOnPurchaseList(purchasesList);
    }

    /**
     * Acknowledges a subscription purchase and ignores the response. An unacknowledged purchase is
     * acknowledged again whenever handlePurchase or a later purchase query sees it.
     */
    private static void acknowledgeSubsPurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };

        getBillingClient().acknowledgePurchase(params, mAcknowledgePurchaseResponseListener);
    }

    /**
     * Schedules one consumePendingPurchases call on the UI thread 2000 ms later, but only while an
     * item is paid and not granted. Each call makes its own one-shot Timer, which hides the shared
     * timer field.
     */
    private static void attemptConsumeItem() {
        if (purchaseComplete && !purchaseGranted) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    // Retry consuming after 2 seconds
                    try {
                        // If the activity is null, the exception is logged and no retry follows.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                consumePendingPurchases();
                            }
                        });
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Grants a consumed purchase. With the new purchase flow off, a token already in userPurchases
     * is only tracked as an error. Otherwise an ungranted token gets a grant callback carrying
     * name, token, order id and regional currency, and the purchase is tracked. The token is then
     * recorded, and owned purchases are queried again. This method is synchronized with
     * consumeItem on the class monitor.
     */
    private static synchronized void consumeFinish(String sku, Purchase purchase) {
        try {
            // Cleared first, so a later consume failure will not schedule attemptConsumeItem
            // retries for this purchase.
            purchaseGranted = true;
            purchaseComplete = false;
            String token = purchase.getPurchaseToken();
            String orderId = purchase.getOrderId();
            boolean tokenGranted = userPurchases.has(token);
            // With the new flow on, handlePurchase has already granted and recorded the token.
            // Reaching here with a known token is then expected: the callback is skipped and only
            // tracking and analytics run.
            if (tokenGranted && game.isNewPurchaseFlowEnabled() == 0) {
                Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error", "granted", curPuzzle, "1", "");
                Track.trackCounter("debug", "store_check", "grant_error", sku, "already_granted", "", curPuzzle, "1", "");
            } else {
                try {
                    if (!tokenGranted) {
                        JSONObject pkgInfo = PACKAGES_LOCALE.get(sku);
                        JSONObject purchaseInfo = new JSONObject();
                        purchaseInfo.put(NAME, sku);
                        purchaseInfo.put(TOKEN, token);
                        purchaseInfo.put(ORDER_ID, orderId);
                        if (pkgInfo != null && pkgInfo.has(REGIONAL_CURRENCY)) {
                            purchaseInfo.put(REGIONAL_CURRENCY, pkgInfo.getString(REGIONAL_CURRENCY));
                        }
                        GameSpecific.sendPurchaseCallback(purchaseInfo.toString());
                    }
                    Track.trackCounter("debug", "store_check", "coin_grant", sku, "native_side", "", curPuzzle, "1", "");
                    Analytics.syncFirebaseEvent("TripCross_purchase", "granted");
                } catch (Exception e) {
                    Analytics.logException(e);
                    // This grant failure is the only case that leaves the flag false. The token is
                    // still saved below, so the grant will not be sent again for it.
                    purchaseGranted = false;
                    Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error", "", curPuzzle, "1", "");
                }
                consumeFinishTracking(sku, purchase, true);
            }
            if (!tokenGranted)
                savePurchaseInfo(token);
            // Queries owned purchases again so that the next unconsumed item, if any, is consumed
            // in turn.
            consumeItem();
        } catch (Exception e) {
            Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error_save", e.toString(), curPuzzle, "1", "");
        }
    }

    /**
     * Reports a completed purchase to analytics and tracking, using the configured price and the
     * currency field.
     */
    private static void consumeFinishTracking(String sku, Purchase purchase, boolean status) {
        if (status) {
            Analytics.purchase(status, getNumericPrice(sku), currency, sku, "" + getPkgType(sku),
                    sku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
            Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), sku, "" + getNumericPrice(sku), curPuzzle, "1", "");
        } else {
            Track.trackCounter("debug", "inventory", "fail", "consume", "", "", curPuzzle, "1", "");
        }
    }

    /**
     * Does nothing until billing setup has succeeded. queryPurchases is asynchronous, so this
     * returns before any consume starts.
     */
    private static synchronized void consumeItem() {
        if (!billingSetupOk)
            return;

        try {
            Track.trackCounter("debug", "store_check", "no_pending_txn", "", "", "", curPuzzle, "1", "");
            queryPurchases();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Formats the value as a price in localCurrency. Currency.getInstance throws
     * IllegalArgumentException for a code that is not valid ISO 4217, and initializeSKUDetails
     * catches that for each product.
     */
    public static String covertToRegionalCurrency(float value) {
        Currency currency       = Currency.getInstance(localCurrency);
        NumberFormat format     = NumberFormat.getCurrencyInstance(new Locale("", currency.getCurrencyCode()));
        format.setCurrency(currency);
        return format.format(value);
    }

    /**
     * Formats with US conventions, so for example 0.99f gives "$0.99".
     */
    public static String covertToUSCurrency(float value) {
        NumberFormat format     = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(value);
    }
    /**
     * Returns the configured price from PACKAGES, or 0 for an unknown SKU or a missing field. For
     * example, an entry built from price text "0.99" returns 0.99f.
     */
    private static float getNumericPrice(String sku) {
        float price = 0.0f;
        JSONObject pkgInfo = PACKAGES.get(sku);
        if (pkgInfo != null) {
            try {
                price = (float) pkgInfo.getDouble(PRICE_NUMERIC);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
        return price;
    }

    /**
     * Returns the type number from PACKAGES, or 0 when unknown. Subscription entries hold
     * PKG_TYPE_SUB.
     */
    private static int getPkgType(String sku) {
        int pkgType = 0;
        JSONObject pkgInfo = PACKAGES.get(sku);
        if (pkgInfo != null) {
            try {
                pkgType = pkgInfo.getInt(TYPE);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
        return pkgType;
    }

    /**
     * Returns the quantity from PACKAGES, or 0 for unknown SKUs. handlePurchase treats a quantity
     * of 0 as a failed purchase with no grant.
     */
    private static int getQty(String sku) {
        int qty = 0;
        JSONObject pkgInfo = PACKAGES.get(sku);
        if (pkgInfo != null) {
            try {
                qty = pkgInfo.getInt(QTY);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
        return qty;
    }

    /**
     * Tells game code that a payment failed. It passes "piggy" when the last started flow was a
     * piggy purchase and an empty string otherwise.
     */
    private static void handlePaymentFailCallback() {
        Track.trackCounter("debug", "store_check", "", "" + piggyPurchaseFlowStarted, "payment_fail", "", "", "1", "");
        String purchaseType = piggyPurchaseFlowStarted ? "piggy" : "";
        GameSpecific.handlePurchaseFailCallback(purchaseType);
    }

    /**
     * Handles one purchase from onPurchasesUpdated and runs a null check and a signature check
     * first. Subscriptions are only acknowledged. Consumables with a known quantity are marked
     * paid-not-granted, granted at once when the new purchase flow is on, and stored in the
     * purchase lists so a later consume can grant or retry them.
     */
    private static void handlePurchase(Purchase purchase, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // res is true for any response other than OK. onPurchasesUpdated only calls this method
        // with OK results.
        boolean res = responseCode == BillingClient.BillingResponseCode.OK ? false : true;
        String productSku;
        String token = "";
        String orderId;
        if (purchase == null) {
            Track.trackCounter("debug", "store_check", "" + responseCode, "purchase_unavailable", "payment_fail", "", "", "1", "");
            handlePaymentFailCallback();
            return;
        }
        orderId = purchase.getOrderId();
        productSku = purchase.getProducts().get(0);

        // A purchase that fails the signature check is reported as failed and is neither stored
        // nor consumed here.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Track.trackCounter("debug", "store_check", "", "not_server_verified", "payment_fail", "", "", "1", "");
            handlePaymentFailCallback();
            return;
        }
        // Subscriptions need acknowledgement rather than consumption. A product whose id contains
        // "subscription" and is PURCHASED is acknowledged if it has not been already.
        if(subscriptionPurchaseFlowStarted) {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Track.trackCounter("store", pkgTypeStr, "purchase" , "success", "" + responseCode, "" + billingResult.getResponseCode(), curPuzzle, "1", "");
                if (purchase.getProducts().get(0).contains("subscription") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        acknowledgeSubsPurchase(purchase);
                    }
                }
            } else {
                Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + responseCode, "" + billingResult.getResponseCode(), curPuzzle, "1", "");
            }
        } else {
            if (!res) {
                // Marks the item as paid but not granted until consumeFinish, or the new flow
                // below, grants it.
                purchaseComplete = true;
                purchaseGranted = false;

                // Grant and Consume Item
                if (getQty(productSku) != 0) {
                    Track.trackCounter("store", pkgTypeStr, "purchase", "success", "" + responseCode, "" + billingResult.getResponseCode(), curPuzzle, "1", "");
                    Analytics.syncFirebaseEvent("TripCross_purchase", "success");
                    try {
                        token = purchase.getPurchaseToken();
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    try {
                        // In the new flow the grant is sent and the token recorded now, before the
                        // consume, so consumeFinish later sees the token and skips a second grant
                        // callback. In the old flow the grant waits for consumeFinish after a
                        // successful consume.
                        if (game.isNewPurchaseFlowEnabled() == 1) {
                            purchaseGranted = true;
                            purchaseComplete = false;
                            boolean tokenGranted = userPurchases.has(token);
                            if (!tokenGranted) {
                                try {
                                    JSONObject pkgInfo = PACKAGES_LOCALE.get(productSku);
                                    JSONObject purchaseInfo = new JSONObject();
                                    purchaseInfo.put(NAME, productSku);
                                    purchaseInfo.put(TOKEN, token);
                                    purchaseInfo.put(ORDER_ID, orderId);
                                    if (pkgInfo != null && pkgInfo.has(REGIONAL_CURRENCY)) {
                                        purchaseInfo.put(REGIONAL_CURRENCY, pkgInfo.getString(REGIONAL_CURRENCY));
                                    }
                                    GameSpecific.sendPurchaseCallback(purchaseInfo.toString());
                                } catch (Exception e) {
                                    Analytics.logException(e);
                                }
                            }
                            savePurchaseInfo(token);
                        }
                        // Starts the owned-purchases query that leads to consumeAsync. It is also
                        // called when granting throws, so the item is still consumed.
                        consumeItem();
                    } catch (Exception e) {
                        consumeItem();
                        Analytics.logException(e);
                    }
                    try {
                        // Drops any earlier entry for this product first, then appends the
                        // signature and JSON so they sit at the same index in both lists.
                        updatePurchaseList(purchase.getProducts().get(0));
                        signatureList.put(purchase.getSignature());
                        purchaseList.put(purchase.getOriginalJson());
                        payments.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + responseCode, "" + billingResult.getResponseCode(), curPuzzle, "1", "");
                }
            }

        }
    }

    /**
     * Maps the Adjust status text to a status constant, then sends a log line and an analytics
     * event. For example, "success" for order X at price 0.99 logs "Passed:X:0.99" with status
     * true. Any unrecognized status is logged as "Not verified".
     */
    private static void handlePurchaseVerificationResult(AdjustPurchaseVerificationResult verificationResult) {
        String verificationStatus = verificationResult.getVerificationStatus();
        String adjustPurchaseVerification = "";
        String logString = "";
        boolean logStatus = false;
        switch(verificationStatus) {
            case "success":
                adjustPurchaseVerification = Constants.ADJUST_PURCHASE_STATUS_COMPLETED;
                logString = "Passed";
                logStatus = true;
                break;
            case "failure":
                adjustPurchaseVerification = Constants.ADJUST_PURCHASE_STATUS_FAILED;
                logString = "Failed";
                break;
            case "unknown":
                adjustPurchaseVerification = Constants.ADJUST_PURCHASE_STATUS_UNKNOWN;
                logString = "Unknown";
                break;
            default:
                adjustPurchaseVerification = Constants.ADJUST_PURCHASE_STATUS_NOT_VERIFIED;
                logString = "Not verified";
                break;
        }
        logString += ":" + purchaseOrderId + ":" + adjustPurchasePrice;
        GameSpecific.sendPurchaseVerificationTracking(logString);
        Analytics.sendPurchaseVerificationEvents(adjustPurchaseVerification, logStatus, adjustPurchasePrice, currency);
    }

    /**
     * Queries product details for the given SKUs of one type, "inapp" or "subs". For each product
     * returned it stores the details and rewrites the product's PACKAGES_LOCALE entry with
     * regional price text, numeric price and currency. The load flag for the type records whether
     * the query succeeded, and isSkuDetailsInitialized reads it.
     */
    private static void initializeSKUDetails(List<String> skuList, String skuType) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for(int i = 0; i< skuList.size(); i++) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuList.get(i)).setProductType(skuType).build());
            }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(productList).build();
        getBillingClient().queryProductDetailsAsync(builder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsList) {
                List<ProductDetails> productDetails = productDetailsList.getProductDetailsList();
                // Success needs an OK code and a non-null list. A failure clears the load flag for
                // the type, so retryInitializeSkuDetails will query it again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetails != null) {
                    for(ProductDetails details:productDetails) {
                        getProductDetailsMap().put(details.getProductId(), details);
                        JSONObject purchaseInfo;
                        try {
                            String productSku = details.getProductId();
                            purchaseInfo = (JSONObject) getPackagesLocale().get(productSku);
                            BigDecimal priceMicros ;
                            if(skuType == "inapp" ) {
                                // Converts micros to currency units, for example 990000 micros /
                                // 1000000 gives 0.99.
                                priceMicros =  new BigDecimal(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000f);
                                String formatedPrice    = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                formatedPrice           = formatedPrice.replace("Rs.", "₹");
                                formatedPrice           = formatedPrice.replace(" ", " ");
                                localCurrency           = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode().toString();
                            }
                            else {
                                // Subscriptions take the first pricing phase of their first offer
                                // as the price.
                                priceMicros = new BigDecimal(details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1000000f);
                                String formatedPrice    = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                formatedPrice           = formatedPrice.replace("Rs.", "₹");
                                formatedPrice           = formatedPrice.replace(" ", " ");
                                localCurrency           = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode().toString();
                            }


                            // A product with no PACKAGES_LOCALE entry throws here and is skipped
                            // with a log; the other products are still processed.
                            purchaseInfo.put(Payments.PRICE, covertToRegionalCurrency( Float.parseFloat(String.valueOf(priceMicros ))));
                            purchaseInfo.put(Payments.REGIONAL_PRICE_NUMERIC, priceMicros);
                            purchaseInfo.put(Payments.REGIONAL_CURRENCY, localCurrency);
                            getPackagesLocale().put(productSku, purchaseInfo);
                            // Each successfully processed product clears the retry-running flag
                            // for its type.
                            Payments.setIsRetryFlowRunningForSkuType(skuType, false);
                        } catch (Exception e) {
                            Analytics.logException(e);
                        }
                    }
                    if(skuType =="subs") {
                        setSkuDetailsLoadedForSubscription(true);
                    }
                    if(skuType == "inapp") {
                        setSkuDetailsLoadedForInAppPurchase(true);
                    }
                    Track.trackCounter("debug", "inventory", "success", "query", "", "", "", "1", "");
                    // Success for either type sets this flag, which lets getLocaleInfo return
                    // package data.
                    didQueryInventoryFinish = true;
                } else {
                    if(skuType =="subs") {
                        setSkuDetailsLoadedForSubscription(false);
                    }
                    if(skuType == "inapp") {
                        setSkuDetailsLoadedForInAppPurchase(false);
                    }
                    Track.trackCounter("debug", "inventory", "fail", "query", "", "", getCurPuzzle(), "1", "");
                }
            }
        });
    }

    /**
     * Tells game code the SKUs are ready once both types have loaded. Otherwise it queries again
     * for whichever type is still missing.
     */
    public static void isSkuDetailsInitialized() {
        if(isSkuDetailsLoadedForSubscription && isSkuDetailsLoadedForInAppPurchase) {
            GameSpecific.setInitilizationOfSku(true);
        } else {
            retryInitializeSkuDetails();
        }
    }

    /**
     * Does nothing when offline. Otherwise it starts, once while retryTimerRunning is true, a
     * 10000 ms fixed-rate task that re-queries one type's details at growing gaps. The counter
     * starts at 0 and rises by 10000 each tick. The tick at 10000 matches retryDuration 10000,
     * queries, and raises the gap to 30000. The tick at 30000 queries and sets the gap to 60000,
     * and later queries fall on multiples of 60000.
     */
    public static void retryInitializeSkuDetails(String skuType) {
        if(Util.isOnline()) {
            if (!getRetryTimerRunning()) {
                setRetryTimerRunning(true);
                Track.trackCounter("debug", "inventory", "fail", "query", "retry_logic", "", "", "1", "");
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (getTimerCountInSecs() != 0 && (getRetryDuration() == getTimerCountInSecs() || getTimerCountInSecs() % getRetryDuration() == 0)) {
                            try {
                                setNextRetryDuration();
                                if (skuType == "inapp") {
                                    List<String> skuList = getSkuListForProductType("inapp");
                                    initializeSkuDetailsForType(skuList, "inapp");
                                } else if (skuType == "subs") {
                                    List<String> skuList = getSkuListForProductType("subs");
                                    initializeSkuDetailsForType(skuList, "subs");
                                }
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                        }
                        setTimerCountInSecs(getTimerCountInSecs() + 10000);
                    }
                };
                try {
                    timer.scheduleAtFixedRate(task, 0, 10000);
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        }
    }

    /**
     * Queries again, right away and without the timer, for each type whose details have not
     * loaded.
     */
    public static void retryInitializeSkuDetails() {
        List<String> skuList = new ArrayList<>();
        if(!isSkuDetailsLoadedForSubscription) {
            skuList = getSkuListForProductType("subs");
            initializeSKUDetails(skuList, "subs");
        }
        if(!isSkuDetailsLoadedForInAppPurchase) {
            skuList = getSkuListForProductType("inapp");
            initializeSKUDetails(skuList, "inapp");
        }
    }

    /**
     * Restores userPurchases, purchaseList and signatureList from local storage. It returns false
     * on any read or parse failure; fields read before the failure keep their new values and the
     * rest keep their current ones.
     */
    private boolean load() {
        String savedState = "";
        try {
            savedState = GameSpecific.loadFromLocalStorage(Constants.NATIVE_PAYMENTS_FILE);
            JSONObject gameSave = new JSONObject(savedState);
            userPurchases = gameSave.getJSONObject("userPurchases");
            purchaseList = gameSave.getJSONArray("purchaseList");
            signatureList = gameSave.getJSONArray("signatureList");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Builds PACKAGES and PACKAGES_LOCALE from GameSpecific strings, gets the Game, then connects
     * the BillingClient. activity must already be set. A parse error stops the catalogue at that
     * entry, but the billing connection is still attempted.
     */
    private Payments() {
        try {
            String[] pkgs = GameSpecific.pkgInfo;
            for (String pkg : pkgs) {
                // Each entry has the form id:variant:type:qty:price:currency. For example,
                // "coins:2:1:100:0.99:USD" becomes SKU PACKAGE_PREFIX plus "coins", with type 1,
                // quantity 100, price 0.99f, price text "USD 0.99" and variant 2. Too few fields
                // throws ArrayIndexOutOfBoundsException.
                String[] pkgDetails = pkg.split(":");
                JSONObject td = new JSONObject();
                String pkgQuantity = pkgDetails[3];
                String pkgVariant = pkgDetails[1];
                String pkgType = pkgDetails[2];
                String pkgPrice = pkgDetails[4];
                String pkgCurrency = pkgDetails[5];
                String pkgSku = Constants.PACKAGE_PREFIX + pkgDetails[0];

                td.put(NAME, pkgSku);
                td.put(TYPE, Integer.parseInt(pkgType));
                td.put(QTY, Integer.parseInt(pkgQuantity));
                td.put(PRICE_NUMERIC, Float.parseFloat(pkgPrice));
                td.put(PRICE, pkgCurrency + " " + pkgPrice);
                td.put(REGIONAL_PRICE_NUMERIC, Float.parseFloat(pkgPrice));
                td.put(VARIANT, Integer.parseInt(pkgVariant));
                PACKAGES.put(pkgSku, td);
                // The copy is made by a JSON round trip, so later regional price writes to
                // PACKAGES_LOCALE do not touch PACKAGES.
                PACKAGES_LOCALE.put(pkgSku, new JSONObject(td.toString()));
            }
            String[] subScriptions = GameSpecific.subscriptionsInfo;
            // pushing subscriptions to packages and using it to handle purchase and consume as well.
            for(String sub : subScriptions) {
                // Subscription entries have the form sku:price:currency, get no prefix, and are
                // set to quantity 1 and variant 0.
                String[] subDetails = sub.split(":");
                JSONObject subscriptionInfo = new JSONObject();
                String subPkgSku = subDetails[0];
                String subPrice = subDetails[1];
                String subCurrency = subDetails[2];
                subscriptionInfo.put(NAME, subPkgSku);
                subscriptionInfo.put(TYPE, Integer.parseInt("" + PKG_TYPE_SUB));
                subscriptionInfo.put(QTY, Integer.parseInt("" + 1));
                subscriptionInfo.put(PRICE_NUMERIC, Float.parseFloat(subPrice));
                subscriptionInfo.put(PRICE, subCurrency + " " + subPrice);
                subscriptionInfo.put(REGIONAL_PRICE_NUMERIC, Float.parseFloat(subPrice));
                subscriptionInfo.put(VARIANT, 0);
                PACKAGES.put(subPkgSku, subscriptionInfo);
                PACKAGES_LOCALE.put(subPkgSku, new JSONObject(subscriptionInfo.toString()));
            }
            if (!Game.isContextSet()) {
                Game.setContext(activity);
            }
            game = Game.get();
            Track.trackCounter("debug", "store_check", "sku_population", "success", "", "", "", "1", "");
        } catch (Exception e) {
            Track.trackCounter("debug", "store_check", "sku_population", "fail", "" + e.getMessage(), "", "", "1", "");
            Analytics.logException(e);
        }

        try {
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams
                    .newBuilder()
                    .enableOneTimeProducts()
                    .build();
            // Enables pending purchases for one-time products and uses the instance listener above
            // for purchase results.
            billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases(pendingPurchasesParams).enableAutoServiceReconnection().build();
            // The connection is asynchronous. Until setup reports OK, billingSetupOk stays false
            // and consumeItem does nothing.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails> mProductDetail = new ArrayList<>();
                        Track.trackCounter("debug", "store_check", "purchase_started", "" + mProductDetail.size(), "", "", "", "1", "");
                        // Both types are queried before billingSetupOk is set, and their results
                        // arrive later through initializeSKUDetails.
                        initializeSkuDetailsForType(getSkuListForProductType("inapp"), "inapp");
                        initializeSkuDetailsForType(getSkuListForProductType("subs"), "subs");
                        setBillingSetupOk(true);
                    }
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    static void setSubscriptionPurchaseFlowStarted(boolean subscriptionPurchase) {
        subscriptionPurchaseFlowStarted = subscriptionPurchase;
    }

    static void setPurchaseGranted(boolean b) {
        purchaseGranted = b;
    }

    static void setPurchaseComplete(boolean b) {
        purchaseComplete = b;
    }

    static void setPurchaseOrderId(String orderId){
        purchaseOrderId = orderId;
    }

    static void setAdjustPurchasePrice(double price) {
        adjustPurchasePrice = price;
    }

    static void setPiggyPurchaseFlowStarted(boolean connect) {
        piggyPurchaseFlowStarted = connect;
    }

    static void setBillingSetupOk(boolean val) {
        billingSetupOk = val;
    }

    static void setSkuDetailsLoadedForSubscription(boolean val) {
        isSkuDetailsLoadedForSubscription = val;
    }

    static void setSkuDetailsLoadedForInAppPurchase(boolean val) {
        isSkuDetailsLoadedForInAppPurchase = val;
    }

    /**
     * Retries only in the paid-not-granted state that attemptConsumeItem checks.
     */
    static void scheduleConsumeRetry() {
        attemptConsumeItem();
    }

    static void consumePendingPurchases() {
        consumeItem();
    }

    /**
     * Type strings other than "inapp" and "subs" are ignored.
     */
    public static void setIsRetryFlowRunningForSkuType(String type, boolean val) {
        if(type == "inapp") {
            isRetryFlowRunningForINAPP = val;
        } else if (type == "subs") {
            isRetryFlowRunningForSUBS = val;
        }
    }

    public static boolean getIsRetryFlowRunningForINAPP() {
        return isRetryFlowRunningForINAPP;
    }

    public static boolean getIsRetryFlowRunningForSUBS() {
        return isRetryFlowRunningForSUBS;
    }

    /**
     * Serializes PACKAGES_LOCALE as one entry per package: id without the package prefix, type,
     * quantity, price text, configured price, variant and regional price, joined by colons, with
     * each entry ending in a semicolon. Entry order follows HashMap iteration and is not fixed. An
     * exception stops the walk and returns the entries built so far.
     */
    public static String getLocaleInfo() {
        String packageInfo = "";
        if(!didQueryInventoryFinish) {
            return  "";
        }
        try {
            Iterator keys = PACKAGES_LOCALE.keySet().iterator();
            String key;
            JSONObject td;
            while (keys.hasNext()) {
                key = (String) keys.next();

                td = PACKAGES_LOCALE.get(key);
                key = key.substring(Constants.PACKAGE_PREFIX.length());
                int type = td.getInt(Payments.TYPE);
                int qty = td.getInt(Payments.QTY);
                float price = (float) td.getDouble(Payments.PRICE_NUMERIC);
                float regPrice = (float) td.getDouble(Payments.REGIONAL_PRICE_NUMERIC);
                packageInfo += key + ":" + type + ":" + qty + ":" + td.getString(Payments.PRICE) + ":" + price + ":" + td.getInt(Payments.VARIANT) + ":" + regPrice + ";";

            }
        }catch(Exception e) {
            Analytics.logException(e);
        }
        return packageInfo;
    }

    /**
     * Passes the serialized packages through GameSpecific.sanitizeForCashPackages. The result is
     * built from an empty string until product details have loaded.
     */
    public static String getCashPackages() {

        String pkgs = getLocaleInfo();

        return GameSpecific.sanitizeForCashPackages(pkgs).toString();
    }

    /**
     * Writes the three persisted structures as one JSON object to the native payments file. If
     * building or writing throws, it logs and returns false.
     */
    public boolean save() {
        try {
            JSONObject gameSave = new JSONObject();
            gameSave.put("userPurchases", userPurchases);
            gameSave.put("purchaseList", purchaseList);
            gameSave.put("signatureList", signatureList);
            GameSpecific.saveToLocalStorage(Constants.NATIVE_PAYMENTS_FILE, gameSave.toString());
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
        return true;
    }

    public static void selectItemToPurchase(String sku) {
    }

    /**
     * Records the SKU, type string and puzzle that the purchase listener and tracking use, then
     * launches the billing flow on the UI thread. An unknown SKU fails at once, while missing
     * product details fail inside the posted runnable. purchaseBegin analytics fire right after
     * posting, before the flow has run.
     */
    public static void startPurchase(String sku, String pkgType, String puzzle) {
        pkgTypeStr = pkgType;
        curPuzzle = puzzle;
        curPkgSku = sku;
        Track.trackCounter("debug", "store_check", "" + sku, "" + pkgType, "purchase_started", "", "", "1", "");
        try {
            JSONObject pkgInfo = PACKAGES.get(sku);
            if (pkgInfo == null) {
                Track.trackCounter("debug", "store_check", "" + sku, "packageInfo_unavailable", "payment_fail", "", "", "1", "");
                handlePaymentFailCallback();
                return;
            }
            int qty = pkgInfo.getInt(QTY);
            int type = pkgInfo.getInt(TYPE);

            
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // A "subscription" type string starts a subscription flow, and otherwise a
                        // SKU containing "piggy" starts a piggy flow. Only the last branch clears
                        // both flags.
                        if(pkgType.equals("subscription")) {
                            setSubscriptionPurchaseFlowStarted(true);
                        } else if(getCurPkgSku().contains("piggy")){
                            setPiggyPurchaseFlowStarted(true);
                        }else {
                            setSubscriptionPurchaseFlowStarted(false);
                            setPiggyPurchaseFlowStarted(false);
                        }
                        ProductDetails sd = (ProductDetails) getProductDetailsMap().get(sku);
                        if (sd == null) {
                            Track.trackCounter("debug", "store_check", "" + pkgType, "skuDetails_unavailable", "payment_fail", "", "", "1", "");
                            notifyPaymentFailure();
                            return;
                        }
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                        // Subscription products must name an offer, so the first offer's token is
                        // used.
                        if("subs".equals(sd.getProductType())) {
                            String offerToken = sd.getSubscriptionOfferDetails().get(0).getOfferToken();

                            productDetailsParamsList.add(
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(sd)
                                            // to get an offer token, get the ProductDetails.subscriptionOfferDetails()
                                            // for a list of offers that are available to the user
                                            .setOfferToken(offerToken)
                                            .build()
                            );

                        } else {
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(sd)
                                            .build()
                            );
                        }

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        // Launch the billing flow
                        getBillingClient().launchBillingFlow(getActivity(), flowParams);
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                }
            });
            Analytics.purchaseBegin(getNumericPrice(sku), currency, sku, "" + type, sku);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Sends an initStore message carrying the given config to the Flutter store route.
     */
    public static void storeViewInit(String storeConfig) {
        String refId = "";
        try {
            Game g = Game.get();
            refId = User.get().getTrackingRefId();
        } catch (Exception e) {

        }
        JSONObject data = new JSONObject();
        try {
            data.put("route", "store");
            data.put("action", "initStore");
            data.put("storeConfig", storeConfig);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(data.toString(), false);
    }

    /**
     * Sends a showStoreScreen message with the caller's fields and the serialized packages from
     * getCashPackages. A JSON error keeps only the fields put before it.
     */
    public static void storeScreen(String from, String coin, String given, String kingdom, String species) {
        String refId = "";
        try {
            Game g = Game.get();
            refId = User.get().getTrackingRefId();
        } catch (Exception e) {

        }
        JSONObject data = new JSONObject();
        try {
            data.put("ftue", given);
            data.put("trackKingdom", kingdom);
            data.put("trackSpecies", species);
            data.put("route", "store");
            data.put("action", "showStoreScreen");
            data.put("r", from);
            data.put("g", "31");
            data.put("data", getCashPackages());
            data.put("coin", coin);
        } catch (Exception e) {

        }
        FlutterBridge.sendDataToFlutterModule(data.toString(), true);

    }

    /**
     * Sends a coinUpdate message with the updated and earned coin values to the Flutter store
     * route.
     */
    public static void storeCoinUpdate(String updateCoin, String coinEarned) {
        String refId = "";
        try {
            Game g = Game.get();
            refId = User.get().getTrackingRefId();
        } catch (Exception e) {

        }
        JSONObject data = new JSONObject();
        try {
            data.put("route", "store");
            data.put("action", "coinUpdate");
            data.put("updateCoin", updateCoin);
            data.put("coinEarned", coinEarned);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(data.toString(), false);
    }

    /**
     * Consumes outstanding purchases on the UI thread. It runs only once the instance exists,
     * billing is set up and Util.initJSComplete is true; otherwise it does nothing.
     */
    public static void tryToConsume() {
        if(payments != null && billingSetupOk && Util.initJSComplete) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    consumePendingPurchases();
                }
            });
        }

    }

    /**
     * Creates the instance on the first call and restores saved state. The constructor starts the
     * billing connection, so this must follow setActivity. A failed load keeps the default empty
     * state.
     */
    public static Payments get() throws Exception {
        if (activity == null) {
            throw new Exception("Payments activity must be initialized before asking for Payments object.");
        }
        if (payments == null) {
            payments = new Payments();
            payments.load();
        }
        return payments;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    static Map getTokenToPurchaseMap() {
        return tokenToPurchaseMap;
    }

    /**
     * Queries owned one-time products and subscriptions separately. Each result list is processed
     * on its own by verifyPurchasesOnPurchaseList.
     */
    private static void queryPurchases() {
        getBillingClient().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        processQueriedPurchases(list);
                    }
                });
        getBillingClient().queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),         new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        processQueriedPurchases(list);
                    }
                });
    }

    static void setTimerCountInSecs(int count) {
        timerCountInSecs = count;
    }

    static int getTimerCountInSecs() {
        return timerCountInSecs;
    }

    /**
     * Steps the retry gap from 10000 to 30000; any other current value becomes 60000.
     */
    public  static void setNextRetryDuration() {
        if(retryDuration == 10000) {
            retryDuration = 30*1000;
        } else {
            retryDuration = 60*1000;
        }
    }

    public static int getRetryDuration() {
        return retryDuration;
    }

    public static void setRetryTimerRunning(boolean val) {
        retryTimerRunning = val;
    }

    public static boolean getRetryTimerRunning() {
        return retryTimerRunning;
    }

    
    /**
     * Collects SKUs from PACKAGES for a product details query. Entries whose type cannot be read
     * are logged and skipped.
     */
    public static List<String> getSkuListForProductType(String skuType) {
        List<String> skuList = new ArrayList<>();

        for (Iterator<String> it = PACKAGES.keySet().iterator(); it.hasNext(); ) {
            String pkg = it.next();
            JSONObject td = PACKAGES.get(pkg);
            try {
                int pkgType = td.getInt(TYPE);
                if(skuType == "subs" && pkgType == 10) {
                    skuList.add(pkg);
                } else if(pkgType != 10) { // inapp
                    skuList.add(pkg);
                }

            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
        return skuList;
    }

    /**
     * Returns the first product of the purchase, or an empty string if it has none.
     */
    public static String getSku(Purchase purchase) {
        List<String> skuList = purchase.getProducts();
        if (skuList.size() > 0)
            return skuList.get(0);
        return "";
    }

    static float getPriceForSku(String sku) {
        return getNumericPrice(sku);
    }

    /**
     * Returns the first purchase whose first product equals sku, or null if there is none.
     */
    private static Purchase  getPurchaseFromPurchaseList(String sku, List<Purchase> purchasesList) {
        for (Purchase purchase : purchasesList) {
            if (sku.equals(purchase.getProducts().get(0))){
                return purchase;
            }
        }
        return null;
    }

    /**
     * Processes one owned-purchases list. Each PACKAGES entry with a PURCHASED purchase is
     * handled. Subscriptions are acknowledged if needed and reported to game code. The first
     * consumable that passes the signature check is consumed and the walk stops. HashMap order is
     * not fixed, so which consumable comes first is not defined; consumeListener's success path
     * queries again to reach the rest.
     */
    private static void verifyPurchasesOnPurchaseList(List<Purchase> purchases) {
        if (purchases == null) {
            Track.trackCounter("debug", "store_check", "", "purchasesList_unavailable", "payment_fail", "", "", "1", "");
            handlePaymentFailCallback();
            return;
        }

        // Without billing setup, this schedules a delayed retry instead of consuming.
        if (!billingSetupOk) {
            Track.trackCounter("debug", "inventory", "fail", "query", "", "", getCurPuzzle(), "1", "");
            attemptConsumeItem();
            return;
        }

        boolean foundSubscription = false;
        for (Iterator<String> it = PACKAGES.keySet().iterator(); it.hasNext(); ) {
            String pkg = it.next();
            int qty = getQty(pkg);

            Purchase purchase = getPurchaseFromPurchaseList(pkg, purchases);
            if (purchase == null) {
                continue;
            }

            // Purchases that are not in the PURCHASED state are skipped and can be handled by a
            // later query.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Track.trackCounter("debug", "store_check", "rec_inv", pkg, "fail", "", getCurPuzzle(), "1", "");
                continue;
            }

            if (pkg.contains("subscription")) {
                foundSubscription = true;
                if (!purchase.isAcknowledged()) {
                    acknowledgeSubsPurchase(purchase);
                }
                try {
                    JSONObject subscriptionInfo = new JSONObject();
                    subscriptionInfo.put("productId", pkg);
                    subscriptionInfo.put(ORDER_ID, purchase.getOrderId());
                    subscriptionInfo.put("purchaseToken", purchase.getPurchaseToken());
                    Track.trackCounter("debug", "subscription_active", pkg, purchase.getOrderId(), "", "", getCurPuzzle(), "1", "");
                    GameSpecific.sendPurchaseSubscriptionCallback(subscriptionInfo.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                Track.trackCounter("debug", "store_check", "rec_inv", pkg, "success", "", getCurPuzzle(), "1", "");
                Track.trackCounter("debug", "inventory", "consume", "" + qty, "", "", getCurPuzzle(), "1", "");

                // Registered so consumeListener can match the returned token to this purchase.
                tokenToPurchaseMap.put(purchase.getPurchaseToken(), purchase);
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                getBillingClient().consumeAsync(consumeParams, consumeListener);
                break;
            } else {
                Track.trackCounter("debug", "store_check", "server_verify", pkg, "fail", "", getCurPuzzle(), "1", "");
                // A failed signature check ends this pass without consuming anything.
                break;
            }
        }
        // Sent after any processed list in which no PURCHASED subscription matched a PACKAGES
        // entry.
        if(!foundSubscription) {
            GameSpecific.sendSubscriptionMissingCallback("");
        }
    }

    /** Remembers a granted purchase token, so that its grant is never sent twice, and saves it. */
    private static void savePurchaseInfo(String token) throws Exception {
        userPurchases.put(token, Util.getCurrentTimestamp());
        payments.save();
    }

    /** Drops this product's stored purchase and signature (the two lists stay parallel). */
    private static void updatePurchaseList(String productSku) {
        // Builds new arrays rather than removing in place. An entry that fails to parse is dropped
        // from both lists at its index, and the result is cut to the shorter list's length.
        JSONArray purchases = new JSONArray();
        JSONArray signatures = new JSONArray();
        for (int i = 0; i < purchaseList.length() && i < signatureList.length(); i++) {
            try {
                if (!productSku.equals(new JSONObject(purchaseList.getString(i)).getString("productId"))) {
                    purchases.put(purchaseList.get(i));
                    signatures.put(signatureList.get(i));
                }
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
        purchaseList = purchases;
        signatureList = signatures;
    }

    /** After the consume: a purchase whose signature checks out is granted, any other fails. */
    private static void verifyFromServer(Purchase purchase) {
        String sku = getSku(purchase);
        if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            consumeFinish(sku, purchase);
        } else {
            Track.trackCounter("debug", "store_check", "server_verify", sku, "fail", "", getCurPuzzle(), "1", "");
            handlePaymentFailCallback();
        }
    }

    /**
     * Checks the signature against the Play public key, which is assembled from three Constants
     * parts. Any exception counts as an invalid signature.
     */
    private static boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(Constants.GPLAY_PUBLIC_KEY_PART1 + Constants.GPLAY_PUBLIC_KEY_PART2 + Constants.GPLAY_PUBLIC_KEY_PART3, signedData, signature);
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
    }
}
