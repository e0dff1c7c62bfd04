/*
 * Reports the outcome of store billing steps: a product-details query that succeeds or fails, then
 * a purchase that succeeds, fails or is cancelled.
 */
package com.obvelix.three.callback;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

/**
 * 支付回调
 */
public interface PayCallback {
    void querySuccess(SkuDetails skuDetails, String skuProductId, String itemType);
    void queryFail(String reason);
    /**
     * 支付成功
     * @param purchase 订单数据
     */
    void paySuccess(Purchase purchase);

    /**
     * 支付失败
     * @param reason 支付失败的原因
     */
    void payFail(String reason, String orderSn);

    /**
     * Gets the server order id and the queried product details of the cancelled purchase.
     */
    void payCancel(String serverOrderId, SkuDetails skuDetails);
}
