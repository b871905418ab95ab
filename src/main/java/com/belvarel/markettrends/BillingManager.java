package com.belvarel.markettrends;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;
import java.util.logging.Logger;

/**
 * Google Play billing: in-app purchases of the market items
 */
class BillingManager implements PurchasesUpdatedListener {
    // Logger for this class
    private static final Logger logger = Logger.getLogger(BillingManager.class.getName());

    private MainActivity activity = null;
    private BillingClient billingClient = null;
    // Receives the result of the running purchase flow
    private PurchaseCallback purchaseCallback = null;

    BillingManager(MainActivity activity) {
        this.activity = activity;
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).build();
    }

    /**
     * Connect to the Google Play billing service
     */
    void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                logger.info("Billing setup finished with response " + responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                logger.severe("Billing service disconnected");
            }
        });
    }

    /**
     * Start the purchase flow of a product.
     * The callback gets the list of purchases when paid, an Exception on a billing error, null when canceled.
     * @param productId store product id
     * @param callback purchase result handler
     */
    void purchaseItem(String productId, PurchaseCallback callback) {
        purchaseCallback = callback;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).setType(SkuType.INAPP).build();
        int responseCode = billingClient.launchBillingFlow(activity, params);
        if (responseCode != BillingResponse.OK) {
            onPurchasesUpdated(responseCode, null);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Object result = null;
        if (responseCode == BillingResponse.OK && purchases != null) {
            result = purchases;
        } else if (responseCode != BillingResponse.USER_CANCELED) {
            result = new Exception("Billing error: " + responseCode);
        }
        if (purchaseCallback != null) {
            purchaseCallback.onResult(result);
        }
        purchaseCallback = null;
    }

    /**
     * Pass the owned in-app purchases to the callback
     */
    void queryPurchases(Callback<List<Purchase>> callback) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.INAPP);
        callback.onResult(result.getResponseCode() == BillingResponse.OK ? result.getPurchasesList() : null);
    }

    /**
     * Consume the owned purchase with the given order id, so that it can be bought again
     */
    void consumePurchase(String orderId) {
        queryPurchases(purchases -> {
            if (purchases == null) {
                return;
            }
            for (Purchase purchase : purchases) {
                if (purchase.getOrderId().equals(orderId)) {
                    billingClient.consumeAsync(purchase.getPurchaseToken(), (responseCode, purchaseToken) ->
                            logger.info("Consumed " + orderId + " with response " + responseCode));
                }
            }
        });
    }
}
