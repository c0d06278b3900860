/*
 * Stand-in for the parameter holder of the in-app billing helper code that came with the Play
 * Store's billing AIDL (com.android.vending.billing), which no Maven package serves. It carries
 * what QueryBillingTask needs for one product query.
 */
package com.android.vending.billing;

public class BillingParameters {

    private final String itemID;
    private final String packageName;
    private final IInAppBillingService service;

    public BillingParameters(String itemID, String packageName, IInAppBillingService service) {
        this.itemID = itemID;
        this.packageName = packageName;
        this.service = service;
    }

    public String getItemID() {
        return itemID;
    }

    public String getPackageName() {
        return packageName;
    }

    public IInAppBillingService getService() {
        return service;
    }
}
