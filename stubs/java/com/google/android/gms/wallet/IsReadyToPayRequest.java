/*
 * Stand-in for com.google.android.gms.wallet.IsReadyToPayRequest of play-services-wallet (Google
 * Pay), which no Maven package serves here. It keeps the request JSON it was built from.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {

    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }
}
