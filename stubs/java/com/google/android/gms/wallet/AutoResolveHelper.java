/*
 * Stand-in for com.google.android.gms.wallet.AutoResolveHelper of play-services-wallet (Google
 * Pay), which no Maven package serves here. resolveTask waits for the task and hands its outcome
 * to the activity's onActivityResult under the given request code: RESULT_OK with the payment
 * data, or RESULT_ERROR with the failure's Status.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS_CODE = "com.google.android.gms.common.api.AutoResolveHelper.status_code";
    private static final String EXTRA_STATUS_MESSAGE = "com.google.android.gms.common.api.AutoResolveHelper.status_message";

    private AutoResolveHelper() {
    }

    public static <TResult> void resolveTask(Task<TResult> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(activity, t -> {
            Intent data = new Intent();
            int resultCode;
            if (t.isSuccessful()) {
                resultCode = Activity.RESULT_OK;
                if (t.getResult() instanceof PaymentData)
                    data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) t.getResult()).toJson());
            } else {
                // Unlike the Play services AutoResolveHelper, which starts the resolution of a
                // ResolvableApiException so the user can act on it, this stub never resolves
                // anything and sends every failure straight back as RESULT_ERROR.
                resultCode = RESULT_ERROR;
                Status status = (t.getException() instanceof ApiException)
                        ? new Status(((ApiException) t.getException()).getStatusCode(),
                                ((ApiException) t.getException()).getStatusMessage())
                        : new Status(CommonStatusCodes.INTERNAL_ERROR);
                data.putExtra(EXTRA_STATUS_CODE, status.getStatusCode());
                data.putExtra(EXTRA_STATUS_MESSAGE, status.getStatusMessage());
            }
            try {
                activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                        .send(resultCode);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        });
    }

    /** Null when the Intent carries no status. */
    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) return null;
        return new Status(data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.INTERNAL_ERROR),
                data.getStringExtra(EXTRA_STATUS_MESSAGE));
    }
}
