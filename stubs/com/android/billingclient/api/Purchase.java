package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Part of the Play Billing stand-in (see BillingClient): a purchase the store holds. */
public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    final String productId;
    final String productType;
    final String token;
    boolean acknowledged;

    Purchase(String productId, String productType, String token) {
        this.productId = productId;
        this.productType = productType;
        this.token = token;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
