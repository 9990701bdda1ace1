/*
 * Wraps the billing client for a single subscription product and reports each outcome to a
 * SubscriptionModelListener, which must be set before startClient because most callbacks call it
 * without a null check. After startClient connects, checkSubscription queries owned purchases; a
 * match is marked subscribed, acknowledged and its token sent to the server. If there is no match,
 * purchase history is queried once and owned purchases are queried again; if there is still no
 * match, product details are fetched so the listener can offer the price. The checkInProgress flag
 * stops these asynchronous checks from overlapping, and the purchase token and dialog timing are
 * kept in PreferenceSettings.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.subscription.CancelSubscriptionRequest;
import com.sollavo.core.requests.subscription.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionModelV2 implements SubscriptionModelEvent, PurchasesUpdatedListener, BillingClientStateListener,
                                            ProductDetailsResponseListener, PurchaseHistoryResponseListener, PurchasesResponseListener
{
    private static final String TAG = "Subscription";

    /**
     * Used as the context for the billing client and as the host activity for the purchase flow.
     */
    private final Activity                  activity;
    private final RegistrationManager       regManager;
    private SubscriptionModelListener       listener;
    /**
     * Product id used in the details query and matched against products in purchase updates; null
     * or empty makes skuValid false.
     */
    private String                          subscriptionId;
    private BillingClient                   billingClient;
    private final boolean                   isDebuggable = true;
    /**
     * Last owned purchase matched in onQueryPurchasesResponse; restoreSubscriptionData resends its
     * token and consumePurchase uses it.
     */
    private Purchase                        foundSubscription = null;
    /**
     * Product details saved by onProductDetailsResponse; makeBillingRequest launches nothing while
     * this is null.
     */
    private ProductDetails                  originalSkuDetails;
    /**
     * Set on every setSKU call, which the constructor always makes, so startClient never reads it
     * as null.
     */
    private Boolean                         skuValid;
    /**
     * Offer token of the subscription offer chosen in onProductDetailsResponse; the purchase flow
     * passes it for SUBS products.
     */
    private String                          selectedOfferToken;
    /**
     * Single-entry product list rebuilt by setSKU and sent by requestPurchaseDetails.
     */
    private ArrayList<QueryProductDetailsParams.Product> queryProductsList;
    /**
     * True only while the latest owned-purchases query found a matching PURCHASED product; it is
     * reset at the start of each response.
     */
    private boolean boughtSubsFound;
    /**
     * Whether a failed owned-purchases lookup should fall back to the history query; set from
     * forceSubscriptionCheck before each query.
     */
    private boolean requestHistory;
    /**
     * Counts connection attempts: one for the first connection and one for each reconnect, capped
     * through onBillingServiceDisconnected.
     */
    private byte                     serviceConnectionsCount;
    /**
     * Set when a check starts and cleared by setUserSubscribed, onProductDetailsResponse or
     * onPurchaseHistoryResponse; while set, new checks return at once.
     */
    private AtomicBoolean            checkInProgress;
    private final SubscriptionModelEvent.SubscriptionType type;
    /**
     * Stops a second acknowledge call for the same purchase while the first callback is still
     * pending.
     */
    private boolean isAcknowledging;

    /**
     * Constructor for subscription model (subscribe popup)
     * @param activity - activity, that start responsible for subscription
     * @param regManager - actual activity reg manager
     * @param sku - sku to get
     */
    public SubscriptionModelV2(Activity activity, RegistrationManager regManager, String sku)
    {
        // Defaults to SUBSCRIPTION, which also allows the sku fallback to the subscription page in
        // the main constructor.
        this(activity, regManager, sku, SubscriptionModelEvent.SubscriptionType.SUBSCRIPTION);
    }

    /**
     * Constructor for subscription model (subscribe popup)
     * @param activity - activity, that start responsible for subscription
     * @param regManager - actual activity reg manager
     * @param sku - sku to get
     * @param type - subscription type
     */
    public SubscriptionModelV2(final Activity activity, final RegistrationManager regManager, String sku, final SubscriptionType type)
    {
        this.regManager = regManager;
        this.activity = activity;
        this.serviceConnectionsCount = 0;
        this.checkInProgress = new AtomicBoolean(false);
        this.isAcknowledging = false;
        this.type = type;
        // An empty sku is replaced by the subscription page's source, but only for the
        // SUBSCRIPTION type and only when client features list such a page; otherwise setSKU gets
        // the empty value and startClient will do nothing.
        if (sku == null || sku.isEmpty())
        {
            Logger.logD("Try to get sku from Subscription page");
            if (isSubscriptionAvailable() && type == SubscriptionModelEvent.SubscriptionType.SUBSCRIPTION)
            {
                final PageModel subscriptionPage = getSubscriptionPage();
                if (subscriptionPage != null) {
                    sku = subscriptionPage.getSource();
                }
            }
        }
        setSKU(sku);
    }

    private boolean isDebugPurpose()
    {
        // Always false here, so every branch guarded by it uses subscriptionId with the SUBS
        // product type.
        return false;
    }

    @Override public void reScheduleDialog()
    {
        // Default delay of 3 days before the subscription dialog may show again.
        reScheduleDialog(3);
    }

    @Override
    public void setListener(final SubscriptionModelListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setSKU(String sku)
    {
        this.subscriptionId = sku;

        // A new list is built on each call, so the next details query covers only the latest sku.
        queryProductsList = new ArrayList<>();
        if (isDebugPurpose())
        {
            queryProductsList.add(getProduct("android.test.purchased", getSkuType()));
            skuValid = true;
        }
        else
        {
            queryProductsList.add(getProduct(subscriptionId, BillingClient.ProductType.SUBS));
            // skuValid gates startClient: for null or "" the billing client is never built, and no
            // callbacks reach the listener.
            skuValid = !TextUtils.isEmpty(subscriptionId);
        }

    }

    @Override
    public boolean isVendingAppInstalled()
    {
        try
        {
            // The billing app counts as installed only if it is present and enabled; a missing
            // package throws and gives false.
            return SollavoApplication.getAppContext().getPackageManager().getApplicationInfo(getBillingPackage(), 0).enabled;
        }
        catch (Exception exception)
        {
            Logger.logE(TAG + ": failed to get app info", exception);
            return false;
        }
    }

    @Override
    public void startClient()
    {
        // With an invalid sku no client exists, so any later checkForBoughtSubscription reports
        // onServiceDisconnected.
        if (skuValid)
            initBillingBuilder(activity);
    }

    // region billing builder initialisation
    private void initBillingBuilder(final Context context)
    {
        // The model itself receives purchase updates and connection state; enablePendingPurchases
        // lets pending purchases be delivered, and handlePurchase acts on them only once they
        // become PURCHASED.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The first attempt is counted so the retry limit in onBillingServiceDisconnected includes
        // it.
        serviceConnectionsCount++;
        billingClient.startConnection(this);
    }
    // endregion

    @Override
    public void onBillingServiceDisconnected()
    {
        Logger.logD(TAG + ": onBillingServiceDisconnected");
        // The count starts at 1 after the first connect; disconnects at 1, 2 and 3 each reconnect
        // and raise it to 2, 3 and 4, and the next disconnect, at 4, gives up, drops the client
        // and tells the listener.
        if (serviceConnectionsCount > 3)
        {
            listener.onServiceDisconnected();
            billingClient = null;
        }
        else
        {
            Logger.logD(TAG + ": onBillingServiceDisconnected. Try to re-connect");
            serviceConnectionsCount++;
            if (this.billingClient != null)
            {
                this.billingClient.startConnection(this);
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        // Response code 0 is BillingResponseCode.OK; any other setup result is reported as not
        // found and the client is dropped.
        if (billingResult.getResponseCode() == 0)
            checkSubscription();
        else
        {
            listener.onSubscriptionNotFound();
            billingClient = null;
        }
    }

    @Override
    public void checkSubscription()
    {
        try
        {
            // Passing true allows the history fallback on the first lookup.
            checkForBoughtSubscription(true);
        }
        catch (Exception exc)
        {
            // Exceptions are only printed, so a failing check sends no listener callback.
            exc.printStackTrace();
        }
    }

    @Override
    public void checkForBoughtSubscription(final boolean forceSubscriptionCheck)
    {
        // Only the SUBSCRIPTION type needs a subscription page; other types continue even without
        // one.
        if (!isSubscriptionAvailable() && type == SubscriptionModelEvent.SubscriptionType.SUBSCRIPTION)
        {
            if (listener != null)
            {
                listener.onSubscriptionNotFound();
            }
            return;
        }

        if (billingClient == null) {
            listener.onServiceDisconnected();
            return;
        }

        // getAndSet lets only the first caller through; a second check while one is running
        // returns without any callback.
        if (checkInProgress.getAndSet(true)) {
            return;
        }

        requestHistory = forceSubscriptionCheck;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(getSkuType())
                .build();
        // The answer arrives in onQueryPurchasesResponse.
        billingClient.queryPurchasesAsync(params, this);

    }

    private void queryHistoryPurchases() {
        // The history query runs only on a connected client; otherwise nothing is queried and no
        // further callback follows.
        if (this.billingClient ==null || this.billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) return;
        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(getSkuType())
                .build();
        // The answer arrives in onPurchaseHistoryResponse.
        billingClient.queryPurchaseHistoryAsync(params, this);
    }

    private QueryProductDetailsParams.Product getProduct(final String productId, final String type) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(type)
                .build();
    }

    private String getProductId() {
        return  isDebugPurpose() ? "android.test.purchased" : subscriptionId;
    }

    private String getSkuType() {
        // Only INAPP when isDebugPurpose is true, which makes the consume path in
        // handleInAppPurchase reachable only then.
        return isDebugPurpose() ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
        // Reset first so a failed or empty response counts as nothing bought.
        boughtSubsFound = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The break leaves only the product loop, so with several matching purchases the
                // last one becomes foundSubscription and its token is stored.
                for (Purchase purchase : purchases) {
                    final List<String> strings = purchase.getProducts();
                    for (String string : strings) {
                        if (TextUtils.equals(string, getProductId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            foundSubscription = purchase;
                            final String token = purchase.getPurchaseToken();
                            // The token is stored before acknowledgement, so isSubscribed sees the
                            // user as subscribed from here on.
                            PreferenceSettings.getInstance().setSubsToken(token);
                            boughtSubsFound = true;
                            break;
                        }
                    }
                }
        }


        // Three outcomes: a match is handled; a first miss with requestHistory falls back to
        // history; a second miss stores the not-subscribed marker and fetches the offer.
        if (boughtSubsFound) {
            handleFoundSubscription(foundSubscription);
        } else if(requestHistory) {
            queryHistoryPurchases();
        } else {
            notFoundSubscription();
        }
    }

    private void notFoundSubscription() {
        // This marker makes isSubscribed ignore the stored token, so the result then depends only
        // on the client features flag.
        PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
        setUserSubscribed(false);

        // Needs a live billingClient; the details reach onProductDetailsResponse.
        requestPurchaseDetails();
    }

    private PageModel getSubscriptionPage()
    {
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        if (featuresModel != null && featuresModel.getPagesModel() != null) {
            // Returns the first SUBSCRIPTION page in the client features, or null when the
            // features, the pages model or such a page are missing.
            for (final PageModel pageModel : featuresModel.getPagesModel().getPages())
                if (pageModel.getType() == PageModel.Type.SUBSCRIPTION)
                    return pageModel;
        }
        return null;
    }

    // region Check subscription response

    private void handlePurchase(final Purchase purchase) {
        // Pending purchases are skipped here; they are handled when a later update reports them as
        // PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            acknowledgePurchase(purchase);
        }
    }

    private void handleFoundSubscription(final Purchase purchase) {

        // The listener learns the state before acknowledgement finishes; the server token request
        // follows in the acknowledge callback.
        setUserSubscribed(true);

        acknowledgePurchase(purchase);
    }

    void acknowledgePurchase(final Purchase purchase) {
        // Package-private; returns quietly with no purchase or no client.
        if (purchase == null || billingClient == null) return;

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                if (!isAcknowledging) {
                    isAcknowledging = true;
                    Logger.logD("Purchase is not acknowledged. Acknowledge it");
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    // The callback runs for any result code: it clears the canceled flag, releases
                    // the guard and sends the token, after which the listener gets
                    // subscribeLoginCompleted.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                                PreferenceSettings.getInstance().setSubsCanceled(false);
                                isAcknowledging = false;
                                sendTokenRequest(purchase);
                            });
                } else {
                    Logger.logD("Purchase is acknowledging. Do nothing");
                }
            } else {
                // An already acknowledged purchase sends no token request from here;
                // restoreSubscriptionData is the path that resends it.
                isAcknowledging = false;
                //TODO check if it is correct solution
                Logger.logD("Purchase is already acknowledged. Do nothing");
            }
        }
    }

    private void handleInAppPurchase() {
        // Consumption applies only to one-time products; subscriptions are left untouched.
        if (BillingClient.ProductType.INAPP.equals(getSkuType()))
            consumePurchase();
    }

    private void consumePurchase() {
        // Consumes foundSubscription only if the latest owned-purchases lookup matched.
        if (boughtSubsFound) {
            final Purchase purchase = foundSubscription;
            final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> Logger.logD("SubscriptionOn purchase consumed"));
        }
    }
    // endregion

    // region Send subscribe request to server
    @Override
    public void sendTokenRequest(final Object currentPurchase) {
        // Stays empty for any argument that is neither a Purchase nor a PurchaseHistoryRecord, so
        // no server request is sent.
        List str = new ArrayList<String>();
        String token = null;
        if (currentPurchase instanceof Purchase)
        {
            final Purchase purchase = (Purchase)currentPurchase;
            final List<String> strings = purchase.getProducts();
            str = strings;
            token = purchase.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is Purchase. sku is " + str);
        }
        else if (currentPurchase instanceof PurchaseHistoryRecord)
        {
            final PurchaseHistoryRecord purchase = (PurchaseHistoryRecord)currentPurchase;
            final List<String> strings = purchase.getProducts();
            str = strings;
            token = purchase.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is PurchaseHistoryRecord. sku is " + str);
        }
        // The server request needs at least one product and a non-empty token; the user's email
        // from the registration manager goes with it.
        if (!str.isEmpty() && !TextUtils.isEmpty(token))
        {
            final ModelRequest request = new SubscribeTokenRequest(token, regManager.getUserEmail());
            SollavoDataStore.getInstance().getClientFeatures(true);
            PreferenceSettings.getInstance().setSubsToken(token);
            Log.d("Subscription", "Success got result for " + str + " product id. Token stored successfully");
            request.send();
        }
        // Called in every case, even when no request was sent.
        listener.subscribeLoginCompleted();
    }
    // endregion

    // region Restore Subscription
    @Override
    public void restoreSubscription()
    {
        final PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // In personalized mode an unregistered user is sent to registration first, and nothing is
        // restored yet.
        if (clientFeatures != null && clientFeatures.isPersonalizedMode() && !regManager.isRegistered())
        {
            Logger.logD("SubscriptionPersonalized mode and user not registered. Ask for login page");
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        }
        else
        {
            restoreSubscriptionData();
            Logger.logD("Subscription Subscription restored");
        }
    }

    @Override
    public void restoreSubscriptionData()
    {
        // Restoring needs a purchase found by an earlier owned-purchases lookup; without one the
        // listener is told nothing was found.
        if (foundSubscription != null)
        {
            Logger.logD("SubscriptionSubscription found. Make restoring.");
            sendTokenRequest(foundSubscription);
        }
        else
        {
            Logger.logD("SubscriptionSubscription NOT found. Try to get Subscription");
            listener.onSubscriptionNotFound();
        }
    }
    // endregion

    // region Subscription request
    @Override
    public void requestPurchaseDetails()
    {
        final QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(queryProductsList)
                        .build();
        // Needs a live billingClient and the product list from setSKU; the result goes to
        // onProductDetailsResponse.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }
    // endregion

    @Override
    public void setUserSubscribed(final boolean answer)
    {
        // Clearing the flag here ends a check, so a new checkForBoughtSubscription can run.
        checkInProgress.set(false);
        // Sends both the lookup answer and the combined state from isSubscribed; after
        // notFoundSubscription, answer is false and the second value comes from the client
        // features flag alone.
        listener.subscriptionStateChanged(answer, isSubscribed());
    }

    @Override
    public void logInPressed()
    {
        listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
    }

    @Override
    public void subscribePressed(final String sku)
    {
        final PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // Same registration gate as restoreSubscription: in personalized mode an unregistered user
        // must log in before the purchase flow.
        if(clientFeatures != null && clientFeatures.isPersonalizedMode() && !regManager.isRegistered())
        {
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        }
        else
        {
            makeBillingRequest(sku);
            Logger.logD("User registered. subscription can be lost");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Handles only request code 152; other results are ignored.
        if (requestCode == 152)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    // The sku is read from the intent package, then from the "appPaCkaGe" extra
                    // when the package is empty.
                    String sku = data.getPackage();
                    if (TextUtils.isEmpty(sku))
                    {
                        sku = data.getStringExtra("appPaCkaGe");
                    }
                    // After login, a user with no subscription goes to the purchase flow; anyone
                    // else has the found purchase resent or is told none was found.
                    if (!isSubscribed() && foundSubscription == null)
                    {
                        Logger.logD("SubscriptionUser logged in, but not subscribed. Call billing request");
                        makeBillingRequest(sku);
                    }
                    else
                    {
                        restoreSubscriptionData();
                        Logger.logD("SubscriptionUser subscribed and logged in");
                    }
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                listener.onToastShow("Authorization is required to not loose your subscription");
            }
        }
    }

    @Override
    public boolean canShowSubscriptionDialog()
    {
        // Short-circuit order matters: isItEarlyToShow may write a firing time, and it is reached
        // only when the other three conditions pass.
        return isSubscriptionAvailable() &&
                !isSubscribed() &&
                !boughtSubsFound &&
                !isItEarlyToShow();
    }

    @Override
    public Spanned fetchSubscriptionDescription()
    {
        // From API 24 the compact HTML mode is passed; older versions use the single-argument
        // call; either way client features must be loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms(), Html.FROM_HTML_MODE_COMPACT);
        else
            return Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms());
    }

    // region String translations
    @Override
    public String getDialogTitle()
    {
        return LocaleUtils.getInstance().getString(R.string.subscription_page_title);
    }

    @Override
    public String getMessage()
    {
        return LocaleUtils.getInstance().getString(R.string.subscription_description);
    }

    @Override
    public String getPositiveButtonTitle()
    {
        return LocaleUtils.getInstance().getString(R.string.subscribe_button_title);
    }

    @Override
    public String getNegativeButtonTitle()
    {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }
    // endregion

    @Override
    public void makeBillingRequest(final String sku)
    {
        // The click is logged even when no product details exist and nothing is launched.
        AnalyticsHelper.subscribeButtonClick();

        BillingFlowParams.Builder purchaseFlowBuilder = BillingFlowParams.newBuilder();

        // Launches the flow for originalSkuDetails, from the last details response; the sku
        // argument is not read.
        if (originalSkuDetails != null)
        {
            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(originalSkuDetails);
            if (BillingClient.ProductType.SUBS.equals(getSkuType())) {
                // SUBS products need an offer token; with none chosen, the null token goes to the
                // builder as is.
                builder.setOfferToken(selectedOfferToken);
            }
            final BillingFlowParams.ProductDetailsParams productDetailsParams = builder.build();
            final List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
            list.add(productDetailsParams);
            purchaseFlowBuilder.setProductDetailsParamsList(list);

            billingClient.launchBillingFlow(activity, purchaseFlowBuilder.build());
        }
    }

    // region Product details response
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        // Format string that receives the price through String.format at the end.
        String message = LocaleUtils.getInstance().getString(R.string.subscription_description_new);
        String price = "";
        boolean subscriptionFound = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            final Iterator<ProductDetails> iterator = list.iterator();
            while(iterator.hasNext()) {
                final ProductDetails details = iterator.next();
                // Only the product from getProductId counts; other products in the list are
                // skipped.
                if (details.getProductId().equals(getProductId())) {
                    originalSkuDetails = details;
                    Logger.logD(TAG + ": onSkuDetailsResponse() Subscription available");
                    subscriptionFound = true;
                    if (BillingClient.ProductType.INAPP.equals(getSkuType()))
                    {
                        // One-time products take their single formatted price, or "" if there is
                        // no one-time offer.
                        price = details.getOneTimePurchaseOfferDetails() != null ? details.getOneTimePurchaseOfferDetails().getFormattedPrice() : "";
                    } else {
                        final List<ProductDetails.SubscriptionOfferDetails> offerDetails =
                                details.getSubscriptionOfferDetails() != null ? details.getSubscriptionOfferDetails() : Collections.emptyList();
                       // Offers are tried in order; the first whose first pricing phase has a
                       // non-empty price and token is kept. If none qualify, the last offer's
                       // values stay.
                       for (final ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                           final List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                           // Phase 0 is the first pricing phase of the offer, so any introductory
                           // phase comes before the recurring price.
                           price = phases.get(0).getFormattedPrice();//;smthn like  3.33$
                           selectedOfferToken = offer.getOfferToken();
                           if (!price.isEmpty() && !selectedOfferToken.isEmpty()) {
                               break;
                           }
                    }
                }
                    break;
                }
            }
        }

        // Cleared before the listener call, so a listener may start a new check at once.
        checkInProgress.set(false);
        // A bought purchase suppresses both callbacks; a found product gives the formatted offer.
        // A missing product reports not found only while isSubscribed is false too.
        if (subscriptionFound && !boughtSubsFound)
        {
            listener.onSubscriptionFound(String.format(message, price));
        }
        else if (!subscriptionFound && !isSubscribed() && !boughtSubsFound)
        {
            listener.onSubscriptionNotFound();
        }
    }
    // endregion

    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
        // The flag is cleared so the nested check is not blocked by the one that started the
        // history query.
        checkInProgress.set(false);
        // The history list is not read; the query only precedes a second owned-purchases lookup
        // with false, so a second miss ends in product details rather than another history query.
        checkForBoughtSubscription(false);

    }

    // region Purchase update response
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final @Nullable List<Purchase> purchaseList)
    {
        // OK with a null list fails this test and also the USER_CANCELED test, so it ends in the
        // error branch with a toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null)
        {
            Logger.logD(TAG + ": onPurchasesUpdated(). Purchase competed.");
            for (final Purchase purchase : purchaseList)
            {
                for (final String product : purchase.getProducts())
                {
                    // Only purchases that contain subscriptionId are handled; the break stops
                    // after the first matching product of each purchase.
                    if (TextUtils.equals(product, subscriptionId) || (isDebugPurpose() && TextUtils.equals("android.test.purchased", product))) {
                        handlePurchase(purchase);
                        break;
                    }
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // A user cancel only logs; the listener gets no callback.
            Logger.logD(TAG + ": onPurchasesUpdated(). Purchase canceled by user.");
        }
        else
        {
            listener.onToastShow("Subscription not available for this product");
            Logger.logD(TAG + ": onPurchasesUpdated(). Unknown response code.");
            listener.onSubscriptionNotFound();
        }

    }
    // endregion

    // region String translator
    @Override
    public String translateString(final String key)
    {
        return LocaleUtils.getInstance().getString(key);
    }
    // endregion

    // region Subscription status getters
    @Override
    public boolean isSubscribed()
    {
        final String token = PreferenceSettings.getInstance().getSubsToken();
        boolean isSubscribed = false;
        final ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel != null)
            isSubscribed = clientFeaturesModel.isSubscribed();
        // Subscribed if a real token is stored or client features say so; an empty token or one
        // starting with the not-subscribed marker counts as not subscribed.
        return (!TextUtils.isEmpty(token) && !token.startsWith("You are not subscribed yet")) || isSubscribed;
    }

    public boolean isUserSubscribed()
    {
        // Stricter than isSubscribed: also needs a matching owned purchase from the latest billing
        // lookup.
        return isSubscribed() && boughtSubsFound;
    }

    @Override
    public boolean isSubscriptionExists()
    {
        // True once product details or an owned purchase are known, even if no purchase was made.
        return originalSkuDetails != null || foundSubscription != null;
    }

    @Override
    public boolean isItEarlyToShow()
    {
        final long timeStamp = PreferenceSettings.getInstance().getDialogFiringTime();
        // A zero timestamp means no firing time yet: it schedules one 3 days ahead and reports too
        // early, so the first call never allows the dialog.
        if (timeStamp == 0)
        {
            reScheduleDialog();
            return true;
        }

        final Calendar currentDate = Calendar.getInstance();
        final Calendar firingDate = Calendar.getInstance();
        firingDate.setTimeInMillis(PreferenceSettings.getInstance().getDialogFiringTime());
        // Too early while now is before the stored time; with a time 3 days ahead this stays true
        // for those 3 days.
        return currentDate.compareTo(firingDate) < 0;
    }

    @Override
    public boolean isSubscriptionAvailable()
    {
        final ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel != null && clientFeaturesModel.getPagesModel() != null)
        {
            // Same page scan as getSubscriptionPage, but it needs only a yes or no.
            for (final PageModel pageModel: clientFeaturesModel.getPagesModel().getPages())
            {
                if(pageModel.getType() == PageModel.Type.SUBSCRIPTION) {
                    return true;
                }
            }
        }
        return false;
    }
    // endregion

    @Override
    public void reScheduleDialog(final int days)
    {
        final Calendar calendar = Calendar.getInstance();
        // Adding days to DAY_OF_MONTH rolls over month ends; a call with 3 on the 30th of a 31-day
        // month gives the 2nd of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        PreferenceSettings.getInstance().setDialogFiringTime(calendar.getTimeInMillis());
    }

    @Override
    public void cancelSubscription()
    {
        Logger.logD("Cancel current subscription");

        //send request to remove subscription
        final ModelRequest request = new CancelSubscriptionRequest();
        // The server request and its handlers are independent of the billing client; only the
        // recheck needs a live client.
        request.send(new ModelRequest.ResponseHandler()
        {
            @Override
            public void onFailure(ModelRequest modelRequest, Throwable throwable, String response)
            {
                Logger.logE("Failed to cancel subscription");
                // Outside debug mode a failure only logs, so the canceled flag and the recheck are
                // left unchanged.
                if (isDebugPurpose())
                {
                    PreferenceSettings.getInstance().setSubsCanceled(true);
                    handleInAppPurchase();
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> checkSubscription(), 500);
                }
            }

            @Override
            public void onSuccess(ModelRequest modelRequest, Model model)
            {
                Logger.logD("Subscription was canceled perfectly");
                // The canceled flag is set before the recheck; a later acknowledgement resets it
                // to false.
                PreferenceSettings.getInstance().setSubsCanceled(true);
                handleInAppPurchase();
                final Handler handler = new Handler(Looper.getMainLooper());
                // Rechecks on the main thread after 500 ms; checkSubscription passes true, so the
                // history fallback can run again.
                handler.postDelayed(() -> checkSubscription(), 500);
            }
        });
    }

    @Override
    public String getBillingPackage()
    {
        // Package name used by isVendingAppInstalled to check that the billing app is present and
        // enabled.
        return "com.android.vending";
    }

    @Override
    public String getBillingAction()
    {
        return "com.android.vending.billing.InAppBillingService.BIND";
    }

    @Override
    public ServiceConnection getConnectionService()
    {
        // Returns no connection; this model connects through BillingClient.startConnection
        // instead.
        return null;
    }
}
