package com.sollavo.v2.interfaces;

import android.content.Intent;

/**
 * What the subscription model tells its presenter.
 */
public interface SubscriptionModelListener {
    void onServiceDisconnected();

    void onSubscriptionNotFound();

    /**
     * The two flags come separately. SubscriptionPresenter acts on isSubscribed alone.
     */
    void subscriptionStateChanged(boolean answer, boolean isSubscribed);

    void onRegistrationActivityCall(Intent intent);

    void onToastShow(String message);

    /** The offer, with its price. */
    void onSubscriptionFound(String message);

    void subscribeLoginCompleted();
}
