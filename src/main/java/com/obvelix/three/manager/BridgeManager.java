/*
 * Routes JSON requests from a host to payment, login, dialog, analytics and Firebase helpers by a
 * numeric type, and reports outcomes back as JSON through the BridgeCallback given to setCallback.
 * PayManager, LoginManager, NetManager, DialogManager and AppFirebase are built in the constructor
 * with this object as their listener, so their outcomes arrive on the override methods below. Each
 * of those builds a fresh NetResultBean with a status code and a reply type, then serializes it.
 * setCallback must run before any reply, since callback is used without a null check. While an app
 * update is pending, requests of type 1 and 12 are held and replayed once by cancelUpdate.
 */
package com.obvelix.three.manager;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.wellevo.googleen.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.obvelix.three.callback.BridgeCallback;
import com.obvelix.three.callback.DialogCallback;
import com.obvelix.three.callback.LoginCallback;
import com.obvelix.three.callback.NetCallback;
import com.obvelix.three.callback.PayCallback;
import com.obvelix.three.callback.ShareCallback;
import com.obvelix.three.net.bean.NetResultBean;
import com.obvelix.three.net.bean.ParamBean;
import com.obvelix.three.utils.GsonUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.ToastUtils;

import org.json.JSONObject;

public class BridgeManager implements LoginCallback, ShareCallback, PayCallback, NetCallback, DialogCallback {
    /**
     * Passed as the request code to loginManager.loginByGoogle from clickGGLogin.
     */
    public static final int GOOGLE_LOGIN = 0x12;
    private PayManager payManager;
    private AnalyticsManager analyticsManager;
    private LoginManager loginManager;
    private DialogManager dialogManager;
    private NetManager netManager;
    /**
     * Bound to the thread that builds this object; carries the delayed type-12 reply, which
     * clickChange and destroy both cancel.
     */
    private Handler handler = new Handler();
    private ParamBean paramBean;
    /**
     * Set by needUpdate() and cleared by cancelUpdate(); while true, type 1 and 12 requests are
     * stored in message instead of being run.
     */
    private boolean needUpdate = false;
    /**
     * JSON of the one deferred request, replayed by cancelUpdate and then nulled.
     */
    private String message;
    private BridgeCallback callback;
    private Activity activity;
    private Boolean tapLock = false;
    private AppFirebase mAppFirebase;


    /**
     * The data string goes only to NetManager; analyticsManager is the one helper built without
     * this object as a listener.
     */
    public BridgeManager(Activity act, String data) {
        activity = act;
        if (!tapLock) {
            tapLock = true;
        }
        payManager = new PayManager(activity, this);
        loginManager = new LoginManager(activity, this);
        netManager = new NetManager(activity, data, this);

        dialogManager = new DialogManager(activity, this);
        analyticsManager = new AnalyticsManager(act);
        mAppFirebase = new AppFirebase(act, this);
    }

    /**
     * When message is non-null it is parsed and replaces the paramBean argument, which is how
     * cancelUpdate replays with (message, null); at least one of the two must be non-null, because
     * getData is called on the result. Types not listed in the switch are ignored and get no
     * reply.
     */
    public void receiveParam(String message, ParamBean paramBean) {
        if (message != null) {
            paramBean = GsonUtil.getInstance().jsonToBean(message, ParamBean.class);
        }
        this.paramBean = paramBean;
        ParamBean.DataBean data = paramBean.getData();
        int type = paramBean.getType();
        switch (type) {
            // The purchase start is logged to analytics before PayManager is asked to pay for the
            // same SKU.
            case 3:
                analyticsManager.startPurchase(data.getSku_id());
                payManager.pay(data.getOut_trade_no(), data.getSku_id());
                break;
            case 301:
                payManager.connectGooglePay();
                break;
            case 303:
                payManager.queryPurchases();
                break;
            case 302:
                payManager.consumeGooglePurchase(data.getName());
                analyticsManager.purchase(data);

                break;
            case 12:
                // Only the request's JSON is kept, and a later deferred request overwrites an
                // earlier one. So at most one request is replayed after the update dialog is
                // cancelled.
                if (needUpdate) {
                    this.message = GsonUtil.getInstance().beanToJson(paramBean);
                } else {
                    // With a null or empty name the dialog shows only the logging text. After 2000
                    // ms a status 200, type 12 reply is sent, and dismiss(false) closes just the
                    // register and ing dialogs. If the user taps change in the ing dialog first,
                    // clickChange clears the handler and this reply is never sent.
                    dialogManager.showIngDialog(data.getName());

                    handler.postDelayed(() -> {
                        NetResultBean resultBean = getResultBean();
                        resultBean.setStatus(200);
                        resultBean.setMsg("");
                        resultBean.setType(12);
                        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
                        dialogManager.dismiss(false);
                    }, 2000);
                }

                break;
            case 11:
                // Logout here only shows a toast and drops the stored token; no reply goes to the
                // callback.
                showToast(activity.getString(R.string.logout_success));
                PreferenceUtil.remove(activity, "token");

                break;
            case 1001:
                // Only a server value of 1 is logged as a Google registration; any other value
                // does nothing.
                if (data.getServer() == 1)
                    analyticsManager.registrationComplete("Google");
                break;
            case 14:
                analyticsManager.levelUp(data.getLevel());
                break;
            case 13:
                analyticsManager.achievedLevel(data.getThrough());
                break;
            case 16:
                analyticsManager.earnCoin(data.getCoin(), data.getDiamond());
                break;
            case 15:
                analyticsManager.spendCoin(data.getItem_name(), data.getCoin(), data.getDiamond());
                break;

            // Deferred like type 12 while an update is pending; otherwise Firebase login starts
            // with the "google" provider.
            case 1:
                if (needUpdate) {
                    this.message = GsonUtil.getInstance().beanToJson(paramBean);
                } else {
                    mAppFirebase.onLogin("google");
                }

                break;
            case 4:
                mAppFirebase.onLogout();
                break;
            case 5:
                loginManager.facebookLogout();
                break;
            // Opens the given address with whatever app handles ACTION_VIEW; startActivity throws
            // ActivityNotFoundException if no app can.
            case 21:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(data.getGourl()));
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Turns the sign-in activity result into a Google task and hands it to LoginManager, which
     * reports back through the onGoogleLogin or onGoogleError overrides.
     */
    public void handleGoogleLoginResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        loginManager.handleSignInResult(task);
    }

    /**
     * All three values are forwarded unchanged to AppFirebase.
     */
    public void handleFacebookResult(int requestCode, int resultCode, Intent data) {
        mAppFirebase.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String msg) {
        ToastUtils.showToast(activity, msg);
    }


    @Override
    public void onFacebookLogin(JSONObject object) {
        dialogManager.dismiss(true);
    }

    @Override
    public void onFacebookError(String msg) {
        showToast(msg);
    }

    /**
     * Clears the stored token and replies status 200 with type 5, the same type as the request
     * that calls facebookLogout.
     */
    @Override
    public void onFacebookLogout() {
        PreferenceUtil.remove(activity, "token");
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("退出成功");
        resultBean.setType(5);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }


    @Override
    public void onCancel(int type) {
        showToast(activity.getString(R.string.cancel_login));

    }

    /**
     * The reply name is the user's email, or the phone number when there is no email. Token and
     * uid are saved to preferences before the status 200, type 8 reply is sent, and the login is
     * then logged to analytics.
     */
    @Override
    public void onGoogleLogin(FirebaseUser firebaseUser, String token) {
        dialogManager.dismiss(true);
        dialogManager.dismissLoading();
        String uid = firebaseUser.getUid();
        String email = firebaseUser.getEmail();
        String name = email == null ? firebaseUser.getPhoneNumber() : email;
        dialogManager.dismiss(true);
        PreferenceUtil.putString(activity, "token", token);
        PreferenceUtil.putString(activity, "account", uid);
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("Login successful ");
        resultBean.setAccount(uid);
        resultBean.setName(name);
        resultBean.setToken(token);
        resultBean.setType(8);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        analyticsManager.login("Google");
    }


    /**
     * Same type 8 reply as the Firebase variant, but the name comes from the Google Account name
     * and no analytics event is logged.
     */
    @Override
    public void onGoogleLogin(GoogleSignInAccount account) {
        Account googleAccount = account.getAccount();
        dialogManager.dismiss(true);
        dialogManager.dismissLoading();
        String token = account.getIdToken();
        String uid = account.getId();
        String name = googleAccount.name;
        dialogManager.dismiss(true);
        PreferenceUtil.putString(activity, "token", token);
        PreferenceUtil.putString(activity, "account", uid);
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("Login successful");
        resultBean.setAccount(uid);
        resultBean.setName(name);
        resultBean.setToken(token);
        resultBean.setType(8);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    @Override
    public void onGoogleError(String msg) {
        showToast(msg);
    }

    /**
     * Replies type 4, matching the request type that calls mAppFirebase.onLogout.
     */
    @Override
    public void onGoogleLogout() {
        PreferenceUtil.remove(activity, "token");
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("Exit successfully!");
        resultBean.setType(4);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    /**
     * Status 213 is sent with whatever type the caller passes, so one method serves failures of
     * every logout kind.
     */
    @Override
    public void onLogoutFail(int type, String msg) {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(213);
        resultBean.setMsg(msg);
        resultBean.setType(type);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(msg);
    }

    @Override
    public void onException(String error, int type, int status) {

    }


    /**
     * Share replies all use type 2: status 200 for success, 209 for failure and 208 for cancel.
     */
    @Override
    public void shareSuccess() {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("分享成功");
        resultBean.setType(2);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(activity.getString(R.string.share_success));
    }

    @Override
    public void shareFail(String msg) {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(209);
        resultBean.setMsg(msg);
        resultBean.setType(2);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(msg);
    }

    @Override
    public void needInstall(String msg) {
        showToast(msg);
    }

    @Override
    public void cancel() {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(208);
        resultBean.setMsg("取消分享");
        resultBean.setType(2);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(activity.getString(R.string.share_cancel));
    }


    /**
     * Only closes the loading dialog; no reply is sent until the purchase ends.
     */
    @Override
    public void onCreateSuccess(SkuDetails skuDetails, String out_trade_no) {
        dialogManager.dismissLoading();
    }


    /**
     * Type 3 reply statuses: 200 for paid or checked, 203 for create failure, 204 for check
     * failure, 205 for query failure, 206 for pay failure and 207 for cancel.
     */
    @Override
    public void onCreateFail(String msg) {
        dialogManager.dismissLoading();
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(203);
        resultBean.setMsg(msg);
        resultBean.setType(3);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(msg);

    }

    @Override
    public void querySuccess(SkuDetails skuDetails, String order_sn, String time) {


    }

    /**
     * msg holds the SKU list's toString, for example "[coins_100]", and name holds its first
     * entry, so the purchase must carry at least one SKU or get(0) throws.
     */
    @Override
    public void paySuccess(Purchase purchase) {
        dialogManager.dismissLoading();
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg(purchase.getSkus().toString());
        resultBean.setType(3);
        resultBean.setToken(purchase.getPurchaseToken());
        resultBean.setName(purchase.getSkus().get(0));
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    @Override
    public void payFail(String msg, String order_sn) {
        dialogManager.dismissLoading();

        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(206);
        resultBean.setMsg(msg);
        resultBean.setType(3);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(msg);
    }

    /**
     * Success after the order check carries the returned data but no purchase token.
     */
    @Override
    public void onCheckSuccess(NetResultBean.DataBean data) {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("Payment successful");
        resultBean.setType(3);
        resultBean.setData(data);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    @Override
    public void onCheckFail(String msg, String order_sn) {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(204);
        resultBean.setMsg(msg);
        resultBean.setType(3);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(msg);
    }


    @Override
    public void queryFail(String msg) {
        dialogManager.dismissLoading();
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(205);
        resultBean.setMsg(msg);
        resultBean.setType(3);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(msg);
    }

    @Override
    public void payCancel(String order_sn, SkuDetails skuDetails) {
        analyticsManager.purchaseCanceled(skuDetails);
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(207);
        resultBean.setMsg("cancel payment");
        resultBean.setType(3);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    @Override
    public void registerSuccess(String email, String password) {

    }

    @Override
    public void registerFail(String msg) {
        showToast(msg);

    }

    /**
     * Sets the flag whatever isUpdate is. In a forced dialog the cancel button is hidden, so
     * cancelUpdate cannot be reached from it and deferred requests stay held.
     */
    @Override
    public void needUpdate(boolean isUpdate, boolean isForced, String url) {
        needUpdate = true;
        dialogManager.showUpgradeDialog(isForced, url);
    }


    /**
     * Stores token, account and sandbox, then maps loginType to a reply type: 1 to 7, 2 to 8, 3 to
     * 9 and 4 to 6. Any other value keeps the default 7, so for example loginType 3 replies type
     * 9.
     */
    @Override
    public void onLoginSuccess(int loginType, NetResultBean bean, String email) {
        dialogManager.dismiss(true);
        dialogManager.dismissLoading();
        String accessToken = bean.getToken();
        String userId = bean.getAccount();

        dialogManager.dismiss(true);
        PreferenceUtil.putString(activity, "token", accessToken);
        PreferenceUtil.putString(activity, "account", userId);
        PreferenceUtil.putString(activity, "sandbox", bean.getSandbox());
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("Login successful");
        resultBean.setAccount(userId);
        resultBean.setName(email);
        resultBean.setType(7);
        switch (loginType) {
            case 1:
                resultBean.setType(7);
                break;
            case 2:
                resultBean.setType(8);
                break;
            case 3:
                resultBean.setType(9);
                break;
            case 4:
                resultBean.setType(6);
                break;
        }

        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    /**
     * Failure gives only a toast; no reply is sent to the callback.
     */
    @Override
    public void onLoginFail(int loginType, String message) {
        dialogManager.dismissLoading();
        ToastUtils.showToast(activity, message);
    }

    @Override
    public void onBan() {
        dialogManager.showBanDialog();
    }


    /**
     * The flag is cleared before the replay so the replayed request runs rather than being stored
     * again. For example, a type 1 request that arrives during an update is stored; tapping cancel
     * in the upgrade dialog reaches here, and Firebase login then starts.
     */
    @Override
    public void cancelUpdate() {
        needUpdate = false;
        if (!TextUtils.isEmpty(message)) {
            receiveParam(message, null);
            message = null;
        }
    }


    /**
     * A new bean for each reply, so fields set for one reply never appear in another.
     */
    private NetResultBean getResultBean() {
        return new NetResultBean();
    }


    public void checkUpdate() {
        netManager.checkUpdate();
    }


    public void setCallback(BridgeCallback bridgeCallback) {
        this.callback = bridgeCallback;
    }

    /**
     * Reached from the select dialog's Google row, which DialogManager throttles to one tap per
     * 3000 ms.
     */
    @Override
    public void clickGGLogin() {
        loginManager.loginByGoogle(GOOGLE_LOGIN);
    }

    @Override
    public void clickFBLogin() {

    }

    @Override
    public void clickVTLogin() {
        dialogManager.dismiss(true);
    }

    /**
     * Removes every pending handler task, which cancels the delayed type-12 reply after the user
     * switches accounts from the ing dialog.
     */
    @Override
    public void clickChange() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void clickRegister(String account, String password) {


    }

    @Override
    public void clickUserLogin(String account, String password) {
        dialogManager.showLoadingDialog();


    }

    /**
     * Drops any pending delayed reply so it cannot touch the callback or dialogs after this point.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

}
