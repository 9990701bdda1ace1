/*
 * Gives an empty body to each subscription-event callback declared here. An instance can stand in
 * wherever SubscriptionPresenter's listener is required, and every billing, token and subscription
 * event it receives is ignored.
 */
package com.sollavo.v2.utils;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;

import com.sollavo.v2.presenters.SubscriptionPresenter;

/**
 * A subclass can override just the callbacks it needs; for example, bindBillingService binds
 * nothing unless it is overridden.
 */
public class SubscriptionEventImpl implements SubscriptionPresenter.OnSubscriptionEventsListener {
    @Override
    public void billingServiceCreated(IntentSender intentSender) {

    }

    @Override
    public void checkSubscription() {

    }

    @Override
    public void subscribeLoginCompleted() {

    }

    @Override
    public void onTokenIsNotValid() {

    }

    @Override
    public void onServiceNotFound() {

    }

    @Override
    public void onServiceDied() {

    }

    @Override
    public void onSubscriptionNotExists() {

    }

    @Override
    public void onSubscriptionProblem() {

    }

    @Override
    public void onSubscriptionFound(String purchaseToken) {

    }

    @Override
    public void onSubscriptionNotFound() {

    }

    @Override
    public void onSubscriptionValid() {

    }

    @Override
    public void onToastShow(String errorMsg) {

    }

    @Override
    public void bindBillingService(Intent billingServiceIntent, ServiceConnection serviceConnection, int billingConnState) {

    }

    @Override
    public void unbindBillingService(ServiceConnection serviceConnection) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onSubscribePressed() {

    }

    @Override
    public void onRegistrationActivityCall(Intent _intent) {

    }

}
