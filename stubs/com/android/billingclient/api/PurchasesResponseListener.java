package com.android.billingclient.api;

import java.util.List;

/** Part of the Play Billing stand-in (see BillingClient): a listener. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
