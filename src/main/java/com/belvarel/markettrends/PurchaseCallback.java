/*
 * One-method listener that receives an untyped result object.
 */
package com.belvarel.markettrends;

public interface PurchaseCallback {
    void onResult(Object data);
}
