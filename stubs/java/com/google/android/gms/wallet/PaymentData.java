/*
 * Stand-in for com.google.android.gms.wallet.PaymentData of play-services-wallet (Google Pay),
 * which no Maven package serves here. It is the payment JSON carried in a result Intent.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    /** Extra under which AutoResolveHelper puts the payment JSON into the result Intent. */
    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    /** Null when the Intent carries no payment data. */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null) return null;
        String json = data.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
