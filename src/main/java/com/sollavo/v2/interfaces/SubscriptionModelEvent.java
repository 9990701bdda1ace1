package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.ServiceConnection;
import android.text.Spanned;

/**
 * The subscription model: the status of the user's subscription, its offer and its purchase.
 */
public interface SubscriptionModelEvent {

    /**
     * Whether the product is a recurring subscription or a one-time in-app purchase.
     */
    enum SubscriptionType {
        SUBSCRIPTION,
        IN_APP
    }

    void reScheduleDialog();

    void reScheduleDialog(int days);

    /**
     * The listener gets the model's events. SubscriptionPresenter sets itself here before
     * startClient.
     */
    void setListener(SubscriptionModelListener listener);

    void setSKU(String sku);

    boolean isVendingAppInstalled();

    void startClient();

    void checkSubscription();

    void checkForBoughtSubscription(boolean forceSubscriptionCheck);

    void sendTokenRequest(Object currentPurchase);

    void restoreSubscription();

    void restoreSubscriptionData();

    void requestPurchaseDetails();

    void setUserSubscribed(boolean answer);

    void logInPressed();

    void subscribePressed(String sku);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean canShowSubscriptionDialog();

    Spanned fetchSubscriptionDescription();

    String getDialogTitle();

    String getMessage();

    String getPositiveButtonTitle();

    String getNegativeButtonTitle();

    void makeBillingRequest(String sku);

    String translateString(String key);

    boolean isSubscribed();

    boolean isSubscriptionExists();

    boolean isItEarlyToShow();

    boolean isSubscriptionAvailable();

    void cancelSubscription();

    String getBillingPackage();

    String getBillingAction();

    ServiceConnection getConnectionService();
}
