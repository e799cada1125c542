/*
 * Wraps a Google Play BillingClient and passes its asynchronous results to the one
 * DordanorBillingCallback given at construction. The constructor builds the client and starts
 * connecting at once, and setup completion is reported through the callback. After that a caller
 * can load SKU details, restore owned purchases and launch a purchase flow, then acknowledge or
 * consume what handlePurchase delivered. SKU details are cached in a map keyed by SKU id, and
 * startPurchase works only for ids already in that cache. Purchases from a flow arrive in
 * onPurchasesUpdated, because this object is registered as the client's listener.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dordanor.Application;

import java.util.HashMap;
import java.util.List;

/*
 * This is a wrapper class around Google BillingClient, allowing a separation
 * between the "handshake" steps (which are irrelevant to the business logic)
 * and the actual business logic of registering purchases.
 */
public class DordanorBillingProxy implements PurchasesUpdatedListener {
    private static final String TAG = "DordanorBillingProxy";

    /**
     * handlePurchase is reached both from the purchase flow and from checkForExistingPurchases, so
     * an implementation can receive a purchase it has already seen.
     */
    public interface DordanorBillingCallback {
        void onBillingSetupFinished(BillingResult billingResult);
        void onSkuDetailsLoaded();
        void onPurchaseFailed(int reason);
        void handlePurchase(Purchase purchase);
    }

    /**
     * Null before initializeBilling runs, and set back to null on service disconnect or
     * endConnection; isReady checks for null before asking the client.
     */
    private BillingClient mBillingClient;
    /**
     * Filled only by loadSkuDetails responses; entries are added or replaced and never removed, so
     * successive loads of in-app and subscription SKUs accumulate here.
     */
    private final HashMap<String, SkuDetails> mLoadedSkuDetails = new HashMap<>();
    private final DordanorBillingCallback mCallback;

    public DordanorBillingProxy(DordanorBillingCallback callback) {
        mCallback = callback;

        initializeBilling();
    }

    /**
     * Registers this object as the purchases listener and enables pending purchases before
     * building. The connection is asynchronous, so the client is not usable until
     * onBillingSetupFinished reports back.
     */
    private void initializeBilling() {
        // Create client instance
        mBillingClient = BillingClient.newBuilder(Application.get())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mCallback.onBillingSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the reference makes isReady return false; nothing here reconnects.
                mBillingClient = null;
            }
        });
    }

    public boolean isReady() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    /**
     * All ids in newSkus are queried as the single type skuType, so in-app and subscription SKUs
     * need separate calls.
     */
    public void loadSkuDetails(List<String> newSkus, String skuType) {
        SkuDetailsParams.Builder genericParams = SkuDetailsParams.newBuilder();
        genericParams.setSkusList(newSkus).setType(skuType);

        mBillingClient.querySkuDetailsAsync(genericParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.w("SHAY", "onSkuDetailsResponse " + billingResult.getResponseCode() + " / " + skuDetailsList);
                // On a non-OK code or a null list nothing is cached, yet onSkuDetailsLoaded still
                // fires, so the callback has to check getSkuDetails for each id rather than assume
                // success.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        mLoadedSkuDetails.put(skuDetails.getSku(), skuDetails);
                    }
                }
                mCallback.onSkuDetailsLoaded();
            }
        });
    }

    /**
     * Returns null for any SKU that was not loaded or that the store did not return.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mLoadedSkuDetails.get(sku);
    }

    /**
     * Runs two chained queries: in-app purchases first, then subscriptions from inside the first
     * response, so subscription results always reach the callback after the in-app ones.
     */
    public void checkForExistingPurchases() {
        Log.w("SHAY", "checkForExistingPurchases");
        // Query the sync history
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                int responseCode = billingResult.getResponseCode();

                Log.w("SHAY", "existing purchases response : " + responseCode + " / " + purchaseList);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : purchaseList) {
                        // Only completed in-app purchases are forwarded; pending ones are skipped.
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            mCallback.handlePurchase(p);
                        }
                    }
                }

                // Do the same thing for subscriptions.
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            for (Purchase p : purchaseList) {
                                // Subscription purchases are forwarded without the PURCHASED state
                                // check that is applied to in-app ones.
                                mCallback.handlePurchase(p);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null when the SKU has no cached details, so loadSkuDetails must have completed for
     * this id first. Otherwise it returns the immediate result of launching the flow; the purchase
     * outcome arrives later in onPurchasesUpdated.
     */
    public BillingResult startPurchase(Activity activity, String skuId) {
        SkuDetails skuDetails = mLoadedSkuDetails.get(skuId);
        if (skuDetails == null) {
            return null;
        }

        BillingFlowParams.Builder billingParams = BillingFlowParams.newBuilder();
        billingParams.setSkuDetails(skuDetails);

        return mBillingClient.launchBillingFlow(activity, billingParams.build());

        // The onPurchasesUpdated() callback handles post-purchase processing.
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "onPurchasesUpdated with response code " + responseCode);
        // Re-queries owned purchases so the callback receives the existing one through
        // handlePurchase. Because the code is not OK, the same call also falls through to
        // onPurchaseFailed.
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            checkForExistingPurchases();
        }

        // Any non-OK code, such as a user cancellation, or an OK result with a null list is
        // reported as a failure carrying the response code.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                mCallback.handlePurchase(purchase);
            }
        } else {
            mCallback.onPurchaseFailed(responseCode);
        }
    }

    /**
     * Purchases that are already acknowledged are skipped. The response is only logged, so a
     * failed acknowledgement never reaches the callback.
     */
    public void acknowledgePurchase(final Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.i(TAG, "Purchase acknowledged: " + billingResult.getResponseCode() + " / " + purchase);
                }
            });
        }
    }

    /**
     * Looks up the current in-app purchases and consumes each one whose SKU list contains sku; a
     * purchase that lists several SKUs is consumed as a whole.
     */
    public void consumePurchaseSku(final String sku) {
        // Query for inapp purchases
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                int responseCode = billingResult.getResponseCode();

                Log.w("SHAY", "Query result for consuming " + responseCode + " / " + purchaseList);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : purchaseList) {
                        if (p.getSkus().contains(sku)) {
                            consumePurchase(p);
                        }
                    }
                }
            }
        });
    }

    /**
     * Consumes by purchase token; the result is only logged.
     */
    public void consumePurchase(final Purchase purchase) {
        Log.i(TAG, "Consuming purchase (" + purchase + ")");

        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        consumeParams.setPurchaseToken(purchase.getPurchaseToken());

        mBillingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.i(TAG, "Purchase consumed (" + billingResult.getResponseCode() + ")");
            }
        });
    }

    /**
     * Works even when already disconnected. The client is created only in the constructor, so
     * connecting again means building a new proxy.
     */
    public void endConnection() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
    }
}
