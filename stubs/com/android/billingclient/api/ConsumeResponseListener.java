package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient): a listener. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
