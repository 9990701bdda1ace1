package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Part of the Play Billing stand-in (see BillingClient): a purchase in the history. */
public class PurchaseHistoryRecord {

    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public List<String> getProducts() {
        return Collections.singletonList(purchase.productId);
    }

    public String getPurchaseToken() {
        return purchase.token;
    }
}
