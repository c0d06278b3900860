/*
 * Stand-in for the product query task of the in-app billing helper code that came with the Play
 * Store's billing AIDL (com.android.vending.billing), which no Maven package serves. It asks the
 * bound billing service for one product's details and whether the user owns it. Against the
 * stand-in service it answers unpaid: no details and no purchase.
 */
package com.android.vending.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class QueryBillingTask extends AsyncTask<BillingParameters, Void, Integer> {

    /** Response code handed to the delegate when the user already owns the product. */
    public static final int RESULT_PURCHASED = 2;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final QueryBillingDelegate delegate;
    private JSONObject json = null;

    public QueryBillingTask(QueryBillingDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The result is the service's response code for the details query, or RESULT_PURCHASED when
     * the product is among the user's purchases; -1 when the service could not be asked.
     */
    @Override
    protected Integer doInBackground(BillingParameters... params) {
        BillingParameters p = params[0];
        if (p == null || p.getService() == null || p.getItemID() == null) return -1;

        try {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(p.getItemID());
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle details = p.getService().getSkuDetails(API_VERSION, p.getPackageName(), ITEM_TYPE_INAPP, query);
            int responseCode = details.getInt("RESPONSE_CODE", -1);
            if (responseCode == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                if (detailsList != null) {
                    for (String item : detailsList) {
                        JSONObject o = new JSONObject(item);
                        if (p.getItemID().equals(o.optString("productId"))) json = o;
                    }
                }
            } else {
                Log.i(getClass().getSimpleName(), "Product details unavailable, code " + responseCode);
            }

            Bundle owned = p.getService().getPurchases(API_VERSION, p.getPackageName(), ITEM_TYPE_INAPP, null);
            if (owned.getInt("RESPONSE_CODE", -1) == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (items != null && items.contains(p.getItemID())) return RESULT_PURCHASED;
            }

            return responseCode;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        if (delegate != null) delegate.queryComplete(responseCode, json);
    }

    public interface QueryBillingDelegate {
        void queryComplete(Integer responseCode, JSONObject json);
    }
}
