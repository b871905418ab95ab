/*
 * Generic one-method listener that receives a single result of type T.
 */
package com.belvarel.markettrends;

public interface Callback<T> {
    void onResult(T result);
}
