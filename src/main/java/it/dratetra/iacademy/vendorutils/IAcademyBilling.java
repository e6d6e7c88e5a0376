/*
 * Wraps the Play Billing client so screens can set it up, query in-app products and purchases,
 * start a purchase, consume it and disconnect. initialize builds the single client that every
 * other method uses, so it must run first; any other method called before it fails on the unset
 * client. Purchase results from the store come back to this object as the client's listener and
 * are forwarded to whichever PurchaseFinishedListener is set at that moment. dispose closes the
 * connection, and a later initialize builds a fresh client.
 */
package it.dratetra.iacademy.vendorutils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import java.util.List;

public class IAcademyBilling implements PurchasesUpdatedListener {

    static final String TAG = "DownloadDetailActivity";

    public interface PurchaseFinishedListener {
        void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
    }
    public interface InitializeListener {
        void onBillingSetupFinished(@NonNull BillingResult billingResult);
        void onBillingServiceDisconnected();
    }

    private Context context;
    private BillingClient billingClient;
    /**
     * While this is null, purchase updates still arrive but are dropped. It can be set or replaced
     * at any time, before or after initialize.
     */
    private PurchaseFinishedListener purchaseFinishedListener = null;

    public IAcademyBilling(Context context) {
        this.context = context;
    }

    public void setPurchaseFinishedListener(PurchaseFinishedListener purchaseFinishedListener) {
        this.purchaseFinishedListener = purchaseFinishedListener;
    }

    /**
     * Each call replaces the client. Setup and disconnect callbacks are passed unchanged to the
     * given listener, which must be non-null or the callback throws.
     */
    public void initialize(final InitializeListener listener) {
        // Registering this object as the listener routes every purchase result through
        // onPurchasesUpdated below.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                listener.onBillingSetupFinished(billingResult);
            }
            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingServiceDisconnected();
            }
        });
    }

    public void queryPuchases(PurchasesResponseListener listener) {
        // Only one-time in-app products are queried, so subscriptions are not included.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
    }

    public void querySkuDetails(SkuDetailsParams skuDetailsParams,
                                SkuDetailsResponseListener listener) {
        this.billingClient.querySkuDetailsAsync(skuDetailsParams, listener);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> list) {
        if (this.purchaseFinishedListener != null) {
            this.purchaseFinishedListener.onPurchasesUpdated(billingResult, list);
        }
    }

    public void launchPurchaseFlow(Activity activity,  SkuDetails skuDetail, String obfuscatedAccountId) {
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail)
                .setObfuscatedAccountId(obfuscatedAccountId)
                .build();
        // The returned BillingResult is not used; the purchase outcome is reported later through
        // onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    public void consumeAsync(ConsumeParams consumeParams,
                             ConsumeResponseListener listener) {
        billingClient.consumeAsync(consumeParams, listener);
    }

    public void dispose() {
        // The ended client cannot be reused, so call initialize again to reconnect.
        this.billingClient.endConnection();
    }
}
