/*
 * Wraps a Play Billing client: it caches ProductDetails, answers price, currency and offer
 * questions from that cache, launches purchase flows and turns purchase results into listener
 * callbacks and tracking events. queryProductDetails fills productDetailsMap, and every price
 * getter and launchPurchaseFlow read from that map under its own lock, so a sku must be queried
 * before it can be priced or bought. launchPurchaseFlow records the pending sku, amount, base
 * plan, offer and echo, then launchBillingFlow picks an offer token, starts the flow and sets
 * launchPending. onPurchasesUpdated, called by the client or by handleRestoredPurchases after a
 * history query, either passes each purchase to handlePurchase or reports a failure from the
 * pending fields. Subscription purchases are acknowledged through the client before the listener
 * hears of them, while other purchases are reported at once. runWhenReady and connectThen hold
 * work back until the client is connected.
 */
package billing;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.PricingPhases;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.upload.Logger;

/**
 * One instance shares the product cache, the pending-purchase fields and launchPending between
 * callers and billing callbacks; productDetailsMap is its own lock, while the pending fields and
 * launchPending are read and written outside any synchronized block.
 */
public class BillingManager implements BillingProvider {

    private static final String LOG_TAG = StringDecoder.Decoder.decode("", "");
    private final String logTag = StringDecoder.Decoder.decode("", "");

    /**
     * Supplied by the constructor and used for every call; readiness is checked with isReady each
     * time rather than through the connected flag.
     */
    private BillingClient billingClient;
    /**
     * Set true when setup finishes with OK and false when the service disconnects.
     */
    private boolean connected;
    protected PurchaseListener listener;
    /**
     * Keyed by the id returned from getProductId; entries are added or replaced only when a
     * product details query returns OK, and the shown code never removes them.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Set by launchPurchaseFlow and cleared by resetPendingPurchase; the failure and success
     * events in onPurchasesUpdated and handlePurchase read it.
     */
    private String pendingSku = null;
    /**
     * Holds the base plan id passed to launchPurchaseFlow, not a developer payload.
     */
    private String pendingPayload = null;
    /**
     * Holds the offer id passed to launchPurchaseFlow.
     */
    private String pendingSource = null;
    /**
     * -1 means no launch is pending; resetPendingPurchase restores it, so a purchase reported with
     * no launch behind it logs -1 as its amount.
     */
    private long pendingAmountMicros = -1;
    /**
     * Sent with the event at the start of every onPurchasesUpdated call; resetPendingPurchase does
     * not clear it, so it stays attached to later events until the next launch overwrites it.
     */
    private String pendingEcho = null;

    /**
     * Gains a purchase after a successful acknowledgement or, for non-subscriptions, as soon as
     * the purchase is handled; handleRestoredPurchases clears it before replaying history.
     */
    private final Set<Purchase> acknowledgedPurchases = new HashSet<>();
    /**
     * Created on the first consume call; tokens are added but never removed here, so each token
     * reaches consumeAsync at most once per instance.
     */
    private Set<String> consumingTokens;

    private final int MAX_RETRIES = 3;
    private final long RETRY_DELAY_MS = 5000;
    /**
     * Reset to 0 when a connection setup finishes with OK.
     */
    private int retryCount = 0;
    /**
     * Set true after each launchBillingFlow call that reaches the client, whether or not the
     * launch succeeded, and cleared at the end of every onPurchasesUpdated call, so only the first
     * callback after a launch can report a failure.
     */
    private boolean launchPending = false;

    /**
     * Ids recorded by queryProductDetails for the type compared against there.
     */
    private Set<String> inAppProductIds = new ArraySet<>();
    /**
     * Ids recorded by queryProductDetails for every other type; used as a fallback when
     * classifying a sku whose details are not cached.
     */
    private Set<String> subscriptionProductIds = new ArraySet<>();

    /**
     * No connection is started here; the first runWhenReady or connectThen call connects on
     * demand.
     */
    public BillingManager(BillingClient client, PurchaseListener purchaseListener) {
        billingClient = client;
        listener = purchaseListener;
    }

    /**
     * Cached details decide by their product type; without them the sku counts as a subscription
     * when it was queried with a subscription-type call or starts with the decoded prefix, so sku
     * must be non-null on that path.
     */
    @Override
    public boolean isSubscriptionSku(String sku) {
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails details = productDetailsMap.get(sku);
                return TextUtils.equals(details.getProductType(),
                        StringDecoder.Decoder.decode("", ""));
            }
            return subscriptionProductIds.contains(sku)
                    || sku.startsWith(StringDecoder.Decoder.decode("", ""));
        }

    }

    /**
     * Returns null when the sku is not cached, TrackerFacade.verify rejects it, it has no
     * subscription offers, or any step throws, since the catch discards the whole array rather
     * than returning the offers built so far.
     */
    @Override
    public JSONArray getOffersJson(final String sku) {
        JSONArray offersJson = null;
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails productDetails = productDetailsMap.get(sku);
                if (productDetails != null) {
                    if (TrackerFacade.verify(sku)) {
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                        if (offerDetails != null && offerDetails.size() > 0) {
                            offersJson = new JSONArray();

                            try {
                                // One JSON object per offer, in the order the details list them,
                                // holding base plan id, offer id and offer token, plus prices when
                                // phases exist.
                                for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
                                    String offerId = offerDetail.getOfferId();
                                    JSONObject offerJson = new JSONObject();
                                    offerJson.put(StringDecoder.Decoder.decode("", ""), offerDetail.getBasePlanId());
                                    offerJson.put(StringDecoder.Decoder.decode("", ""), offerId);
                                    offerJson.put(StringDecoder.Decoder.decode("", ""), offerDetail.getOfferToken());
                                    PricingPhases pricingPhases = offerDetail.getPricingPhases();
                                    List<PricingPhase> phases= pricingPhases.getPricingPhaseList();
                                    PricingPhase endPhase = phases.get(phases.size()-1);
                                    if (phases.size() > 0) {
                                        PricingPhase initPhase = phases.get(0);
                                        // The last phase supplies the recurring price and the
                                        // first phase the introductory one; for a plan with a free
                                        // trial followed by 4.99, the end phase gives 4990000
                                        // micros and the initial phase 0.
                                        offerJson.put(StringDecoder.Decoder.decode("", ""), endPhase.getPriceAmountMicros());
                                        offerJson.put(StringDecoder.Decoder.decode("", ""), endPhase.getFormattedPrice());
                                        offerJson.put(StringDecoder.Decoder.decode("", ""), initPhase.getPriceAmountMicros());
                                        offerJson.put(StringDecoder.Decoder.decode("", ""), initPhase.getFormattedPrice());
                                        offerJson.put(StringDecoder.Decoder.decode("", ""), initPhase.getPriceCurrencyCode());
                                    }
                                    offersJson.put(offerJson);
                                }
                            } catch (Exception e) {
                                offersJson = null;
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }
        return offersJson;
    }

    /**
     * Without max mode a subscription yields the last phase of its first offer, and a one-time
     * product its single price.
     */
    @Override
    public long getPriceMicros(String sku) {
        return getPriceMicrosWithMode(sku, false);
    }

    /**
     * For a verified sku this takes the first phase of the first offer, which is the introductory
     * price when one exists; getFormattedPriceForProduct takes the last phase instead. Returns an
     * empty string when nothing matches.
     */
    @Override
    public String getFormattedPrice2(final String sku) {
        String formattedPrice = "";
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails productDetails = productDetailsMap.get(sku);
                if (productDetails != null) {
                    if (TrackerFacade.verify(sku)) {
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                        if (offerDetails != null && offerDetails.size() > 0) {
                            ProductDetails.SubscriptionOfferDetails details = offerDetails.get(0);
                            PricingPhases pricingPhases = details.getPricingPhases();
                            List<PricingPhase> phases= pricingPhases.getPricingPhaseList();
                            if (phases.isEmpty() == false) {
                                PricingPhase phase = phases.get(0);
                                formattedPrice = phase.getFormattedPrice();
                            }
                        }

                    } else {
                        // One-time products with no one-time offer details yield an empty string.
                        if (productDetails.getOneTimePurchaseOfferDetails() == null) {
                            formattedPrice = "";
                        } else {
                            formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        }
                    }
                }
            }
        }
        return formattedPrice;
    }


    /**
     * Every call first sends an event with the response code, debug message and pendingEcho,
     * including calls replayed by handleRestoredPurchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        listener.onEvent(TrackerFacade.buildJsonCodeMessageExtra(responseCode, billingResult.getDebugMessage(), pendingEcho));
        // An OK result with a null list falls into the failure branch, where it is reported only
        // if a launch is pending.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null ) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // Only report a failure for a flow that this manager launched.
            if (launchPending) {
                String err = TrackerFacade.buildJsonCodeMessage(responseCode, billingResult.getDebugMessage());
                Logger.log(logTag, err);
                // pendingSku is already empty when logPurchaseResult reset it after a failed
                // launch, so that failure is logged once at launch time and not again here.
                if (!TextUtils.isEmpty(pendingSku)) {
                    // The TrackerFacade micro values are divided by 1e6, so 4990000 becomes 4.99;
                    // the amount itself is passed as raw micros.
                    TrackerFacade.logEvent(EventConstants.EVENT_PURCHASE_FAILED, err, pendingSku,
                            TrackerFacade.verify(pendingSku) ?
                                    StringDecoder.Decoder.decode("", "") : StringDecoder.Decoder.decode("", ""), pendingAmountMicros, null,
                            (double) TrackerFacade.getLong(pendingSku) / 1e6, TrackerFacade.getString(pendingSku),
                            (double) TrackerFacade.getTimestamp(pendingSku) / 1e6, pendingPayload, pendingSource);
                }
            }

        }
        // Cleared after both branches so that a later unrelated update cannot report a failure for
        // this launch.
        launchPending = false;


    }


    /**
     * Uses the first phase of the first offer for verified skus and the one-time price otherwise;
     * 0 means not cached or no price data.
     */
    @Override
    public long getPriceAmountMicros2(String sku) {
        long priceAmountMicros = 0;
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails productDetails = productDetailsMap.get(sku);
                if (productDetails != null) {
                    if (TrackerFacade.verify(sku)) {
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                        if (offerDetails != null && offerDetails.size() > 0) {
                            ProductDetails.SubscriptionOfferDetails offerDetail = offerDetails.get(0);
                            PricingPhases pricingPhases = offerDetail.getPricingPhases();
                            List<PricingPhase> phases= pricingPhases.getPricingPhaseList();
                            if (phases.isEmpty() == false) {
                                PricingPhase phase = phases.get(0);
                                priceAmountMicros = phase.getPriceAmountMicros();

                            }
                        }
                    } else {
                        if (productDetails.getOneTimePurchaseOfferDetails() == null) {
                            priceAmountMicros = 0;
                        } else {
                            priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                        }
                    }


                }
            }
        }
        return priceAmountMicros;
    }

    /**
     * For a verified sku the last phase of the first offer is the recurring price; for example,
     * phases of 0 then 4.99 give the 4.99 string.
     */
    @Override
    public String getFormattedPriceForProduct(final String sku) {
        String formattedPrice = "";
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails productDetails = productDetailsMap.get(sku);
                if (productDetails != null) {
                    if (TrackerFacade.verify(sku)) {
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                        if (offerDetails != null && offerDetails.size() > 0) {
                            ProductDetails.SubscriptionOfferDetails details = offerDetails.get(0);
                            PricingPhases pricingPhases = details.getPricingPhases();
                            List<PricingPhase> phases= pricingPhases.getPricingPhaseList();
                            // The fallback below runs only when the first offer has no phases at
                            // all.
                            if (phases.isEmpty() == false) {
                                PricingPhase phase = phases.get(phases.size()-1);
                                formattedPrice = phase.getFormattedPrice();

                            } else {
                                // Fall back to the first base plan without an offer.
                                for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
                                    String offerId = offerDetail.getOfferId();
                                    if (TextUtils.isEmpty(offerId)) {
                                        PricingPhases pricingPhases1 = offerDetail.getPricingPhases();
                                        List<PricingPhase> phases1= pricingPhases1.getPricingPhaseList();
                                        if (phases1.isEmpty() == false) {
                                            PricingPhase phase = phases1.get(0);
                                            formattedPrice = phase.getFormattedPrice();
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        if (productDetails.getOneTimePurchaseOfferDetails() == null) {
                            formattedPrice = "";
                        } else {
                            formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        }
                    }
                }
            }
        }
        return formattedPrice;
    }

    /**
     * Reads the currency of the first phase of the first offer, or of the one-time offer; an empty
     * string means the sku is not cached or has no price data.
     */
    @Override
    public String getCurrencyCode(final String sku) {
        String currencyCode ="";
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails productDetails = productDetailsMap.get(sku);
                if (productDetails != null) {
                    if (TrackerFacade.verify(sku)) {
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                        if (offerDetails != null && offerDetails.size() > 0) {
                            ProductDetails.SubscriptionOfferDetails offerDetail = offerDetails.get(0);
                            PricingPhases pricingPhases = offerDetail.getPricingPhases();
                            List<PricingPhase> phases= pricingPhases.getPricingPhaseList();
                            if (phases.isEmpty() == false) {
                                PricingPhase phase = phases.get(0);
                                currencyCode = phase.getPriceCurrencyCode();

                            }
                        }
                    } else {
                        if (productDetails.getOneTimePurchaseOfferDetails() == null) {
                            currencyCode = "";
                        } else {
                            currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        }
                    }
                }
            }
        }
        return currencyCode;
    }


    /**
     * maxPrice picks the highest phase price of the first offer, starting from 0; for phases of 0,
     * 990000 and 4990000 it returns 4990000, and without the flag it returns the last phase, which
     * is also 4990000 there.
     */
    @Override
    public long getPriceMicrosWithMode(String sku, boolean maxPrice) {
        long priceMicros = 0;
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails productDetails = productDetailsMap.get(sku);
                if (productDetails != null) {
                    if (TrackerFacade.verify(sku)) {
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();

                        if (offerDetails != null && offerDetails.size() > 0) {
                            ProductDetails.SubscriptionOfferDetails offerDetail = offerDetails.get(0);
                            PricingPhases pricingPhases = offerDetail.getPricingPhases();
                            List<PricingPhase> phases= pricingPhases.getPricingPhaseList();
                            if (phases.isEmpty() == false) {
                                if (maxPrice) {
                                    priceMicros = 0;
                                    for (PricingPhase phase : phases) {
                                        long price = phase.getPriceAmountMicros();
                                        if (price > priceMicros) {
                                            priceMicros = price;
                                        }
                                    }
                                } else {
                                    priceMicros = phases.get(phases.size()-1).getPriceAmountMicros();
                                }
                            } else {
                                // Fall back to the first base plan without an offer.
                                for (ProductDetails.SubscriptionOfferDetails offerDetail1 : offerDetails) {
                                    String offerId = offerDetail1.getOfferId();
                                    if (TextUtils.isEmpty(offerId)) {
                                        PricingPhases pricingPhases1 = offerDetail1.getPricingPhases();
                                        List<PricingPhase> phases1= pricingPhases1.getPricingPhaseList();
                                        if (phases1.isEmpty() == false) {
                                            PricingPhase phase = phases1.get(0);
                                            priceMicros = phase.getPriceAmountMicros();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (productDetails.getOneTimePurchaseOfferDetails() == null) {
                            priceMicros = 0;
                        } else {
                            priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                        }
                    }
                }
            }
        }
        return priceMicros;
    }

    /**
     * Handles one purchase reported as OK: only a PURCHASED state proceeds, subscriptions are
     * acknowledged before the listener is told, and other purchases are reported at once.
     */
    private void handlePurchase(Purchase purchase) {
        requests.PurchaseRequest params = new requests.PurchaseRequest();
        params.route = Routes.DEFAULT_ROUTE;
        if (!purchase.getProducts().isEmpty()) {
            params.sku = purchase.getProducts().get(0);
        }
        Logger.log(logTag, String.format(StringDecoder.Decoder.decode("", ""),
                purchase.isAcknowledged(), purchase.getPurchaseState(), purchase.getOriginalJson()));
        // Pending or unspecified purchases stop here without being recorded, so they are handled
        // only when a later update shows them as purchased.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // Classification uses the first product of the purchase against the cached details, the
        // queried subscription ids and the prefix, as in isSubscriptionPurchase.
        if (isSubscriptionPurchase(purchase)) {
            AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledge, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    // A non-OK acknowledgement does nothing, so the purchase is neither recorded
                    // nor reported and pending fields stay set.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        acknowledgedPurchases.add(purchase);
                        // The listener is copied to a local so the null check and both calls use
                        // the same object even if the field is reassigned.
                        PurchaseListener curListener = listener;
                        if (curListener != null) {
                            // The subscription path sends the purchase event before
                            // onPurchaseAcknowledged; the one-time path below calls them in the
                            // opposite order.
                            curListener.onPurchaseEvent(purchase,
                                    StringDecoder.Decoder.decode("", ""));
                            curListener.onPurchaseAcknowledged(purchase);
                        }
                        Logger.error(StringDecoder.Decoder.decode("", ""), StringDecoder.Decoder.decode("", "") +
                                purchase.getOriginalJson());
                        String sku = getSku(purchase);
                        if (!TextUtils.isEmpty(sku)) {
                            resetPendingPurchase();
                        }
                    }
                }
            });

        } else {
            // One-time purchases are counted as acknowledged without any call to the client;
            // consuming them is left to the separate consume method.
            acknowledgedPurchases.add(purchase);
            PurchaseListener curListener = listener;
            if (curListener != null) {
                curListener.onPurchaseAcknowledged(purchase);
                curListener.onPurchaseEvent(purchase,
                        StringDecoder.Decoder.decode("", ""));
            }
            Logger.error(logTag, StringDecoder.Decoder.decode("", "") +
                    purchase.getOriginalJson());

            String sku = getSku(purchase);
            if (!TextUtils.isEmpty(sku)) {
                // The success event is logged only when the purchase has an order id, and pending
                // fields are reset only in that case.
                if (!TextUtils.isEmpty(purchase.getOrderId())) {
                    // The amount is pendingAmountMicros, which is -1 for a purchase that arrives
                    // with no launch pending, such as one replayed from history.
                    TrackerFacade.logEvent(EventConstants.EVENT_PURCHASE_SUCCESS, null, sku,
                            StringDecoder.Decoder.decode("", ""), pendingAmountMicros, purchase.getOrderId(),
                            (double) TrackerFacade.getTimestamp(getSku(purchase)) / 1e6, TrackerFacade.getString(getSku(purchase)),
                            0.0, null, null);
                    resetPendingPurchase();
                }
            }
        }
        Logger.log(logTag, StringDecoder.Decoder.decode("", "") + purchase
                + StringDecoder.Decoder.decode("", "")
                + purchase.getSignature() + purchase.isAutoRenewing());

    }

    /**
     * Clears the launch state used by the failure and success events; pendingEcho is left as it
     * is.
     */
    public void resetPendingPurchase() {
        pendingSku = null;
        pendingAmountMicros = -1;
        pendingPayload = null;
        pendingSource = null;
    }

    /**
     * Returns null for a null purchase, an empty product list or an empty first id, so callers
     * only need an isEmpty check.
     */
    private String getSku(Purchase purchase) {
        if (purchase == null) {
            return null;
        }
        ArrayList<String> products = purchase.getSkus();
        if (products.isEmpty()) {
            return null;
        }
        String sku = products.get(0);

        if (TextUtils.isEmpty(sku)) {
            return null;
        }

        return sku;
    }

    /**
     * Runs task at once when the client is ready; otherwise it starts a connection and runs task
     * only if setup returns OK, dropping it on any other code. Nothing happens when billingClient
     * is null, and task must be non-null on the ready path.
     */
    public void connectThen(final Runnable task) {
        if (billingClient != null) {
            if (billingClient.isReady()) {
                task.run();
            } else {
                // Each call made while the client is not ready starts its own connection attempt,
                // and each waiting task runs from its own setup callback.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        connected = false;
                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        int code = billingResult.getResponseCode();
                        analytics.Logger.log(StringDecoder.Decoder.decode("", ""),
                                StringDecoder.Decoder.decode("", "") + code);
                        if (code == BillingClient.BillingResponseCode.OK) {
                            connected = true;
                            retryCount = 0;
                            if (task != null) {
                                task.run();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Always logs a start event, then launches only if the sku's details are cached; otherwise it
     * logs a launch failure and returns false.
     */
    @Override
    public boolean launchPurchaseFlow(Activity activity, String sku, String userId, long amountMicros,
                                      String echo, String basePlanId, String offerId) {
        TrackerFacade.logEvent(EventConstants.EVENT_PURCHASE_START, null, sku,
                TrackerFacade.verify(sku) ? StringDecoder.Decoder.decode("", "")
                        : StringDecoder.Decoder.decode("", ""), amountMicros,
                null, (double) TrackerFacade.getLong(sku) / 1e6,
                TrackerFacade.getString(sku), (double) TrackerFacade.getTimestamp(sku) / 1e6
                , basePlanId, offerId);
        // The map lock is held through the whole launch, so cache updates from a details response
        // wait until the flow has been started.
        synchronized (productDetailsMap) {
            if (productDetailsMap.containsKey(sku)) {
                // Pending fields are set before the launch so that onPurchasesUpdated and
                // handlePurchase can attach them to their events; a failed launch clears them
                // through logPurchaseResult.
                pendingSku = sku;
                pendingPayload = basePlanId;
                pendingSource = offerId;
                pendingAmountMicros = amountMicros;
                pendingEcho = echo;
                ProductDetails productDetails = productDetailsMap.get(sku);
                return launchBillingFlow(activity, sku, productDetails, userId, amountMicros, basePlanId, offerId);
            } else {
                String err = TrackerFacade.buildJsonMessage(StringDecoder.Decoder.decode("", ""));
                logPurchaseResult(sku, amountMicros, false, err, basePlanId, offerId);
            }
        }
        return false;
    }

    /**
     * Chooses the product parameters and offer token, starts the flow and records the outcome;
     * returns true only when the client answers OK.
     */
    private boolean launchBillingFlow(Activity activity, String sku, ProductDetails productDetails, String userId,
                                      long amountMicros, String basePlanId, String offerId) {
        if (productDetails == null) {
            String err = TrackerFacade.buildJsonMessage(StringDecoder.Decoder.decode("", ""));
            logPurchaseResult(sku, amountMicros, false, err, basePlanId, offerId);
            return false;
        }

        // Returning here logs no event and leaves the pending fields and launchPending unchanged.
        if (!billingClient.isReady()) {
            analytics.Logger.debug(logTag, StringDecoder.Decoder.decode("", ""));
            return false;
        }


        analytics.Logger.debug(logTag, StringDecoder.Decoder.decode("", "") + userId
                + StringDecoder.Decoder.decode("", "") + amountMicros);

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // For verified skus an offer token is chosen in three passes. With offers (yearly, none),
        // (monthly, intro), (monthly, none), a request for monthly with promo matches nothing
        // exactly and takes (monthly, none), while a request for weekly falls through to (yearly,
        // none).
        if (TrackerFacade.verify(sku)) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
            if (offerDetailsList != null && offerDetailsList.size() > 0) {
                // Prefer the requested base plan and offer.
                for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetailsList) {
                    if (TextUtils.equals(offerDetail.getBasePlanId(), basePlanId)) {
                        // An empty requested offer id matches an offer with an empty offer id, so
                        // null and empty both select the bare base plan.
                        if ((TextUtils.isEmpty(offerDetail.getOfferId()) && TextUtils.isEmpty(offerId))
                                || TextUtils.equals(offerDetail.getOfferId(), offerId)) {
                            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerDetail.getOfferToken())
                                    .build();
                            productDetailsParamsList.add(productDetailsParams);
                            break;
                        }
                    }
                }
                // Then the requested base plan without an offer.
                if (productDetailsParamsList.isEmpty()) {
                    for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetailsList) {
                        if (TextUtils.equals(offerDetail.getBasePlanId(), basePlanId)) {
                            String validSource = offerDetail.getOfferId();
                            if (TextUtils.isEmpty(validSource)) {
                                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerDetail.getOfferToken())
                                        .build();
                                productDetailsParamsList.add(productDetailsParams);
                                break;
                            }
                        }
                    }
                }
                // Last resort: the first offer listed.
                if (productDetailsParamsList.isEmpty()) {
                    ProductDetails.SubscriptionOfferDetails basePlan = offerDetailsList.get(0);
                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(basePlan.getOfferToken())
                            .build();
                    productDetailsParamsList.add(productDetailsParams);
                }
            }
        } else {
            // One-time products need no offer token.
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );
        }
        // This list can only be empty for a verified sku that has no subscription offers.
        if (productDetailsParamsList.isEmpty()) {
            analytics.Logger.debug(logTag, StringDecoder.Decoder.decode("", ""));
            return false;
        }

        BillingFlowParams flowParams;
        String priceText = "";
        try {
            // String.valueOf on a long always gives digits, 4990000 becoming "4990000", so the
            // profile id is set whenever userId is non-empty.
            priceText = String.valueOf(amountMicros);
        } catch (Exception ignored) {
        }
        // The amount is passed as the obfuscated profile id.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(priceText)) {
            flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(userId)
                    .setObfuscatedProfileId(priceText)
                    .build();
        } else {
            flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        }

        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        // Any code other than OK, such as a user cancel reported at launch, counts as a failed
        // launch.
        boolean launchSuccessful = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        logPurchaseResult(sku, amountMicros, launchSuccessful, TrackerFacade.buildJsonCodeMessage(billingResult.getResponseCode(),
                billingResult.getDebugMessage()), basePlanId, offerId);
        // Set even after a failed launch, but that failure has already cleared pendingSku, so
        // onPurchasesUpdated will not log a second failure event.
        launchPending = true;
        return launchSuccessful;
    }

    /**
     * Logs an OK or failed launch event, with the error text only on failure, and clears the
     * pending fields on failure; exceptions from logging are printed and swallowed so callers
     * always continue.
     */
    public void logPurchaseResult(String sku, long amountMicros, boolean success, String err,
                                  String basePlanId, String offerId) {
        try {
            TrackerFacade.logEvent(success ? EventConstants.EVENT_LAUNCH_OK : EventConstants.EVENT_LAUNCH_FAILED, success ? null : err,
                    sku, TrackerFacade.verify(sku) ? StringDecoder.Decoder.decode("", "") : StringDecoder.Decoder.decode("", ""),
                    amountMicros, null,
                    (double) TrackerFacade.getLong(sku) / 1e6, TrackerFacade.getString(sku),
                    (double) TrackerFacade.getTimestamp(sku) / 1e6, basePlanId, offerId);
            if (!success) {
                resetPendingPurchase();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns without calling listener when the client is not ready. The ids are recorded by type
     * before the query so that classification can fall back to them while details are missing.
     */
    @Override
    public void queryProductDetails(String productType, List<String> skuList, ProductDetailsResponseListener listener) {
        if (!billingClient.isReady()) {
            analytics.Logger.debug(logTag, StringDecoder.Decoder.decode("", ""));
            return;
        }

        if (TextUtils.equals(StringDecoder.Decoder.decode("", ""), productType)) {
            inAppProductIds.addAll(skuList);
        } else {
            subscriptionProductIds.addAll(skuList);
        }

        // One query entry per id, all with the same product type.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(productType)
                            .build()
            );
        }

        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                        // Only an OK response updates the cache, replacing any earlier details for
                        // the same id; ids the store does not return stay uncached.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            synchronized (productDetailsMap) {
                                for (ProductDetails details : productDetailsList) {
                                    Logger.log(StringDecoder.Decoder.decode("", ""), StringDecoder.Decoder.decode("", "") + details);
                                    productDetailsMap.put(details.getProductId(), details);
                                }
                            }
                        }
                        // The caller's listener, which shadows the field of the same name, is
                        // called for every response, including failures.
                        listener.onProductDetailsResponse(billingResult, productDetailsList);
                    }
                });
            }
        });
    }

    /**
     * Consumes a purchase token and reports the outcome through the listener's onConsumed with the
     * token and response code.
     */
    public void consume(final String purchaseToken, String tag) {
        // Each token is handed to consumeAsync only once.
        if (consumingTokens == null) {
            consumingTokens = new HashSet<>();
        } else if (consumingTokens.contains(purchaseToken)) {
            Logger.error(logTag, StringDecoder.Decoder.decode("", ""));
            return;
        }

        // The token is recorded before the request, so a failed consume cannot be retried with the
        // same token on this instance.
        consumingTokens.add(purchaseToken);
        final ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                // Failures are passed on too; the listener decides what a non-OK code means.
                PurchaseListener curListener = listener;
                if (curListener != null) {
                    curListener.onConsumed(s, billingResult.getResponseCode());
                }

            }
        };
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                billingClient.consumeAsync(builder.build(), consumeResponseListener);
            }
        });
    }

    /**
     * Uses the first product of the purchase with the same rules as isSubscriptionSku; a purchase
     * with no products counts as a one-time purchase.
     */
    @Override
    public boolean isSubscriptionPurchase(Purchase purchase) {
        synchronized (productDetailsMap) {
            ArrayList<String> products = purchase.getSkus();
            if (products.isEmpty()) {
                return false;
            }
            String sku = products.get(0);
            if (productDetailsMap.containsKey(sku)) {
                ProductDetails details = productDetailsMap.get(sku);
                return TextUtils.equals(details.getProductType(),
                        StringDecoder.Decoder.decode("", ""));
            }
            return subscriptionProductIds.contains(sku)
                    || sku.startsWith(StringDecoder.Decoder.decode("", ""));

        }
    }

    /**
     * Replays restored purchases through onPurchasesUpdated with a built OK result, so each one
     * passes through handlePurchase and the acknowledgement path again.
     */
    @Override
    public void handleRestoredPurchases(List<Purchase> purchases) {
        if (billingClient == null) {
            Logger.log(logTag, StringDecoder.Decoder.decode("", ""));
            return;
        }

        Logger.log(logTag, StringDecoder.Decoder.decode("", ""));
        // Cleared first so that the set reflects only the purchases acknowledged during this
        // replay.
        acknowledgedPurchases.clear();
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(BillingClient.BillingResponseCode.OK);
        BillingResult result = builder.build();
        onPurchasesUpdated(result, purchases);
    }

    /**
     * Asks the client whether the decoded feature is supported; any non-OK code is logged and
     * counts as unsupported.
     */
    public boolean isSubscriptionSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(
                StringDecoder.Decoder.decode("", "")
        );

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.log(logTag, StringDecoder.Decoder.decode("", "") + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void querySkuDetails(String productType, List<String> skuList, SkuDetailsResponseListener listener) {

    }

    /**
     * Returns at once when the client is not ready; otherwise the task runs directly on the
     * calling thread, not through runWhenReady.
     */
    @Override
    public void queryPurchaseHistory(final String productType) {
        if (!billingClient.isReady()) {
            analytics.Logger.debug(logTag, StringDecoder.Decoder.decode("", ""));
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // For the product type compared here, history is not queried unless the feature
                // check passes.
                if (StringDecoder.Decoder.decode("", "").equals(productType)) {
                    if (!isSubscriptionSupported()) {
                        return;
                    }
                }

                QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(productType)
                        .build();

                billingClient.queryPurchaseHistoryAsync(params, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                        try {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // A null or empty history is logged and nothing is replayed, so
                                // acknowledgedPurchases is left as it was.
                                if (purchaseHistoryRecords == null || purchaseHistoryRecords.isEmpty()) {
                                    Logger.log(StringDecoder.Decoder.decode("", ""), StringDecoder.Decoder.decode("", ""));
                                    return;
                                }
                                List<Purchase> purchases = new ArrayList<>();
                                for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                                    // Each history record is rebuilt as a Purchase from its
                                    // original JSON and signature so that handleRestoredPurchases
                                    // can treat it like a live purchase.
                                    Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                                    purchases.add(purchase);
                                }
                                Logger.log(StringDecoder.Decoder.decode("", ""), StringDecoder.Decoder.decode("", "") + billingResult + StringDecoder.Decoder.decode("", "") + purchaseHistoryRecords);
                                handleRestoredPurchases(purchases);
                            } else {
                                analytics.Logger.log(StringDecoder.Decoder.decode("", ""),
                                        String.format(StringDecoder.Decoder.decode("", ""),
                                                billingResult.getResponseCode(), billingResult.getDebugMessage()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        task.run();
    }


    /**
     * Runs block on the calling thread when the client is ready; otherwise it defers to
     * connectThen, which checks readiness again and starts a connection.
     */
    protected void runWhenReady(Runnable block) {
        if (billingClient.isReady()) {
            block.run();
        } else {
            connectThen(block);
        }
    }

}
