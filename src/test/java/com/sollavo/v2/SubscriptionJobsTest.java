package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.stubs.SignInActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** J39 subscription: the status, the offer and its price, subscribe, restore, cancel and the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    @Rule
    public AppRule rule = new AppRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TabsBaseActivity main;

    @Before
    public void noPurchase() {
        BillingClient.clearPurchasesForTest();
    }

    /** The subscription dialog, from the main screen's "more" sheet. */
    private AlertDialog subscriptionDialog() throws Exception {
        if (main == null) {
            rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
            main = (TabsBaseActivity) rule.phone.top();
            AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
            rule.phone.settle();
        }
        main.findViewById(R.id.moreMenuItem).performClick();
        rule.phone.settle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.bottomMenuList)).getChildAt(0).performClick();
        rule.phone.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        rule.phone.waitSeconds(1);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void unpaidTheOfferShowsThePriceThePurchaseSheetEndsCancelledAndNothingIsRestored() throws Exception {
        AlertDialog dialog = subscriptionDialog();
        assertEquals("Subscribe for $3.99 a month and listen to every premium episode", message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        press(subscriptionDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, rule.server.received("subscribeToken").size());
        assertEquals("You are not subscribed yet", PreferenceSettings.getInstance().getSubsToken());
        assertTrue(message(subscriptionDialog()).startsWith("Subscribe for $3.99"));
    }

    @Test
    public void aPurchaseSendsItsTokenRestoreSendsItAgainAndCancelSendsTheCancelRequest() throws Exception {
        BillingClient.addPurchaseForTest("sub1", BillingClient.ProductType.SUBS, "token-2");
        AlertDialog dialog = subscriptionDialog();
        assertEquals("You are subscribed", message(dialog));
        assertEquals("token-2", new JSONObject(rule.server.received("subscribeToken").get(0)).getString("token"));

        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, rule.server.received("subscribeToken").size());
        press(subscriptionDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("token-2", new JSONObject(rule.server.received("cancelSubscription").get(0)).getString("token"));
    }

    @Test
    public void personalizedSubscriptionAsksForSignInAndKeepsTheEmail() throws Exception {
        rule.serveFeatures(folder.getRoot(), Map.of("personalized_mode", true));

        press(subscriptionDialog(), DialogInterface.BUTTON_POSITIVE);
        SignInActivity signIn = (SignInActivity) rule.phone.top();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText("ann@example.com");
        signIn.findViewById(R.id.sign_in_button).performClick();
        rule.phone.waitSeconds(1);
        assertEquals(main, rule.phone.top());
        assertTrue(RegistrationManager.getInstance(main).isRegistered());
        assertEquals("ann@example.com", RegistrationManager.getInstance(main).getUserEmail());
        assertEquals(0, rule.server.received("subscribeToken").size());
    }
}
