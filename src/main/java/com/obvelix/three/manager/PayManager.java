/*
 * Runs Play Billing purchases of one-time products and reports them to a PayCallback. The
 * constructor builds the BillingClient and its purchase listener. connectGooglePay must finish
 * setup with OK, which sets payEnable, before pay or queryPurchases do anything. pay looks up the
 * product's details and launches the billing flow. The listener then passes each returned purchase
 * to doPay, which reports only purchased ones through paySuccess. queryPurchases re-delivers owned
 * purchases after each connection, and consumeGooglePurchase consumes one by its token.
 */
package com.obvelix.three.manager;

import android.app.Activity;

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
import com.wellevo.googleen.R;
import com.obvelix.three.callback.PayCallback;

import java.util.ArrayList;
import java.util.List;

public class PayManager{
    private final BillingClient mBillingClient;
    private PayCallback callback;
    private SkuDetails sku;
    private Activity activity;
    private String orderSn;
    /**
     * True only between a setup that finished with OK and the next disconnect.
     */
    private boolean payEnable;

    public PayManager(Activity activity,PayCallback callback){
        this.activity=activity;
        this.callback=callback;

        PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           List<Purchase> purchases) {
                // An OK result passes every returned purchase to doPay. A user cancel reports
                // payCancel, and any other code reports payFail with a message ending in the
                // response code and ")". Both non-OK paths then reset orderSn to empty.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        doPay(purchase);
                    }
                } else if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.USER_CANCELED) {
                    callback.payCancel(orderSn,sku);
                    orderSn="";
                } else {
                    callback.payFail(activity.getString(R.string.pay_fail) + billingResult.getResponseCode()+")",orderSn);
                    orderSn="";
                }
            }
        };

        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
    }

    public void connectGooglePay() {
        mBillingClient.startConnection(new BillConnectListener());
    }

    class BillConnectListener implements BillingClientStateListener {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // A setup that does not return OK leaves payEnable false and does not retry.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                payEnable=true;
                queryPurchases();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Purchases are blocked right away, and a new connection starts at once. Each
            // successful reconnect queries purchases again.
            payEnable=false;
            connectGooglePay();
        }
    }

    /**
     * Does nothing until billing is connected. Only purchases in PURCHASED state are passed on, so
     * pending ones wait for a later query or listener call.
     */
    public void queryPurchases() {

        if (mBillingClient == null) {
            return ;
        }

        if (!payEnable){
            return;
        }

        PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesResult) {
                if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK) {
                    if (purchasesResult != null) {
                        for (Purchase purchase : purchasesResult) {
                            if (purchase != null) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                    doPay(purchase);
                            }
                        }
                    }
                }
            }
        };
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesListener);
    }

    /**
     * Without a connection, the failure is reported at once through queryFail. Otherwise the
     * product is looked up asynchronously.
     */
    public void pay(String cpOrderSn,String productId) {
        if (mBillingClient == null || !payEnable){
            callback.queryFail("google payment connection error");
            return;
        }

        querySkuDetailsAsync(cpOrderSn,productId);

    }

    /**
     * Queries one in-app product id and launches the flow only for the detail whose sku equals it.
     * A non-OK result, or no matching product, reports nothing to the callback.
     */
    void querySkuDetailsAsync(String cpOrderSn,final String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                // Process the result.
                if (skuDetailsList != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (productId.equals(skuDetails.getSku())) {
                            launchBillingFlow(cpOrderSn,skuDetails);
                        }
                    }
                }
            }
        });
    }

    /**
     * cpOrderSn is set as the account id on the flow, so it is attached to the purchase the
     * listener later receives.
     */
    void launchBillingFlow(final String cpOrderSn,final SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(cpOrderSn)
                .build();
        mBillingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Consumes a purchase by token so the product can be bought again. Only the ERROR code is
     * reported, and other non-OK codes are ignored.
     */
    public void consumeGooglePurchase(String purchaseToken) {
        if (mBillingClient == null) {
            return;
        }
        ConsumeParams consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    callback.queryFail(activity.getString(R.string.query_fail)+ billingResult.getResponseCode() + ")");
                }
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }


    /**
     * Reports a purchase only when it is in PURCHASED state, and does not consume or acknowledge
     * it.
     */
    public void doPay(final Purchase purchase){
        if (mBillingClient == null) {
            return;
        }
        if (purchase == null) {
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            callback.paySuccess(purchase);
        }
    }
}
