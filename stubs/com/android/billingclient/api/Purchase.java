/* Stand-in for the Play Billing Library's Purchase (see BillingClient): an owned in-app product. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;

    /**
     * Takes plain values, unlike the library's Purchase, which parses them from purchase JSON with
     * a signature.
     */
    Purchase(String sku, String orderId, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
