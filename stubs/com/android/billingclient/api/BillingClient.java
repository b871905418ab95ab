/*
 * Stand-in for the Play Billing Library's BillingClient (a billing service that no registry reachable here
 * serves). It plays a store account that has paid for nothing: a purchase flow ends as canceled, unless a
 * test's own call to payNextPurchase() makes the next flow paid. What is paid stays owned until consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Plays a Play Billing client in memory: connecting always reports OK on the main looper, each
 * purchase flow reports canceled unless payNextPurchase() marked it paid, and paid items stay in
 * the owned list until consumed.
 */
public class BillingClient {

    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static boolean nextPurchasePaid = false;

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next purchase flow ends paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /**
     * The context is ignored here, unlike the real builder, which needs it to reach the Play
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        handler.post(() -> {
            if (paid) {
                Purchase purchase = new Purchase(params.getSku(), "GPA." + UUID.randomUUID(), UUID.randomUUID().toString());
                owned.add(purchase);
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                ready ? new ArrayList<>(owned) : null);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        handler.post(() -> consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken));
    }
}
