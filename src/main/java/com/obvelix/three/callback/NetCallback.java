/*
 * Reports server outcomes back to the caller: order creation and order check, registration, the
 * update check, login and a banned account. There is also a catch-all for exceptions with a type
 * and status. Most operations have a success and failure pair.
 */
package com.obvelix.three.callback;

import com.android.billingclient.api.SkuDetails;
import com.obvelix.three.net.bean.NetResultBean;

/**
 * 网络请求回调
 */
public interface NetCallback {
    void onCreateSuccess(SkuDetails skuDetails, String out_trade_no);
    void onCreateFail(String msg);
    void onCheckSuccess(NetResultBean.DataBean data);
    void onCheckFail(String msg, String order_sn);

    void registerSuccess(String email, String password);
    void registerFail(String msg);

    void needUpdate(boolean isUpdate, boolean isForced, String url);

    void onLoginSuccess(int loginType, NetResultBean bean, String email);
    void onLoginFail(int loginType, String message);
    void onBan();

    void onException(String error, int type, int status);
}
