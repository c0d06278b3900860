/*
 * Stand-in for the IInAppBillingService AIDL interface of the Play Store's in-app billing
 * service (version 3), which no Maven package serves. Stub.asInterface hands back a local
 * service that knows no products and holds no purchases, so every item reads as unpaid and
 * nothing can be bought.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    /** Response codes of the billing service (RESPONSE_CODE in every returned bundle). */
    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Details of the products listed under ITEM_ID_LIST in skusBundle, as JSON in DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Products the user owns, as ids in INAPP_PURCHASE_ITEM_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** A BUY_INTENT PendingIntent that runs the store's purchase flow for the product. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(final IBinder obj) {
            if (obj == null) return null;

            return new IInAppBillingService() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    return result;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    // Unpaid: the service answers, and the user owns nothing.
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                    result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return result;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    return result;
                }

                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
