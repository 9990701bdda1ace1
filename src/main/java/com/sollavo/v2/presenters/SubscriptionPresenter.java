package com.sollavo.v2.presenters;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;

/**
 * The subscription screen's presenter: it starts the subscription model, hands its events on to the screen and
 * shows the subscription dialog (the user's state or the offer with its price; subscribe, restore, cancel).
 */
public class SubscriptionPresenter implements SubscriptionModelListener {

    /** The request code the subscription model expects the sign-in screen's answer under. */
    public static final int REGISTRATION_REQUEST_CODE = 152;

    /**
     * What the screen hears from the presenter. Several calls pass the model's events on one to
     * one.
     */
    public interface OnSubscriptionEventsListener {
        void billingServiceCreated(IntentSender intentSender);

        void checkSubscription();

        void subscribeLoginCompleted();

        void onTokenIsNotValid();

        void onServiceNotFound();

        void onServiceDied();

        void onSubscriptionNotExists();

        void onSubscriptionProblem();

        void onSubscriptionFound(String purchaseToken);

        void onSubscriptionNotFound();

        void onSubscriptionValid();

        void onToastShow(String errorMsg);

        void bindBillingService(Intent billingServiceIntent, ServiceConnection serviceConnection, int billingConnState);

        void unbindBillingService(ServiceConnection serviceConnection);

        void onServiceDisconnected();

        void onSubscribePressed();

        void onRegistrationActivityCall(Intent intent);
    }

    private final Activity activity;
    private final String sku;
    private final OnSubscriptionEventsListener events;
    private final SubscriptionModelV2 model;
    /** The offer with its price, once the store has answered. */
    private String offer;

    public SubscriptionPresenter(Activity activity, String sku, OnSubscriptionEventsListener events) {
        this.activity = activity;
        this.sku = sku;
        this.events = events;
        // The listener is set before startClient, so no event of the started client is missed. The
        // model starts as soon as the presenter exists.
        model = new SubscriptionModelV2(activity, RegistrationManager.getInstance(activity), sku);
        model.setListener(this);
        model.startClient();
    }

    public boolean isSubscribed() {
        return model.isSubscribed();
    }

    public void subscribe() {
        // The screen hears the press before the model starts the purchase.
        events.onSubscribePressed();
        model.subscribePressed(sku);
    }

    public void restore() {
        model.restoreSubscription();
    }

    public void cancel() {
        model.cancelSubscription();
    }

    /** The sign-in screen's answer: its user is kept, then the model goes on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful sign-in that carries data stores the email. The model still gets every
        // result, whatever its code.
        if (requestCode == REGISTRATION_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            RegistrationManager.getInstance(activity).setUserEmail(data.getStringExtra("email"));
        }
        model.onActivityResult(requestCode, resultCode, data);
    }

    public AlertDialog showDialog() {
        LocaleUtils strings = LocaleUtils.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(model.getDialogTitle());
        // A subscribed user is offered cancel; anyone else gets the offer and subscribe.
        if (isSubscribed()) {
            builder.setMessage(strings.getString(R.string.subscribed_message))
                    .setPositiveButton(strings.getString(R.string.cancel_subscription_title), (dialog, which) -> cancel());
        } else {
            // Until the store answers, offer is null and the model's own message is shown.
            builder.setMessage(offer != null ? offer : model.getMessage())
                    .setPositiveButton(model.getPositiveButtonTitle(), (dialog, which) -> subscribe());
        }
        // Restore and close are in both cases. Close only dismisses.
        return builder.setNeutralButton(strings.getString(R.string.restore_button_title), (dialog, which) -> restore())
                .setNegativeButton(model.getNegativeButtonTitle(), null)
                .show();
    }

    @Override
    public void onServiceDisconnected() {
        events.onServiceDisconnected();
    }

    @Override
    public void onSubscriptionNotFound() {
        events.onSubscriptionNotFound();
    }

    @Override
    public void subscriptionStateChanged(boolean answer, boolean isSubscribed) {
        // answer is not used; isSubscribed alone picks the event.
        if (isSubscribed) {
            events.onSubscriptionValid();
        } else {
            events.onSubscriptionNotExists();
        }
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        events.onRegistrationActivityCall(intent);
        // Started under the code that onActivityResult checks, after the screen is told.
        activity.startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
    }

    @Override
    public void onToastShow(String message) {
        // The toast is shown here and the screen is told too, so the screen need not show one
        // itself.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        events.onToastShow(message);
    }

    @Override
    public void onSubscriptionFound(String message) {
        // Kept for showDialog, which prefers it to the model's message.
        offer = message;
        events.onSubscriptionFound(message);
    }

    @Override
    public void subscribeLoginCompleted() {
        events.subscribeLoginCompleted();
    }
}
