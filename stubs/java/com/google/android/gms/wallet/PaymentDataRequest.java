/*
 * Stand-in for com.google.android.gms.wallet.PaymentDataRequest of play-services-wallet (Google
 * Pay), which no Maven package serves here. It keeps the request JSON it was built from.
 */
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
