/*
 * Sends the app's server requests through Retrofit and RxJava: register, login, silent login,
 * order creation, payment checks, error reports, update checks, and tracking points sent through
 * PointClient. Each request runs on the io scheduler and delivers its result on the main thread to
 * the NetCallback, skipping the call when the callback is null. A status of 200 counts as success.
 * Any other status, or a thrown error, goes to the matching fail method, and a thrown error first
 * goes to onException with a type and code pair. Login subscriptions and the heartbeat timer are
 * kept so cancelLogin and cancelHeart can stop them. Other requests are not tracked and run to
 * completion.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.wellevo.googleen.R;
import com.obvelix.three.callback.NetCallback;
import com.obvelix.three.net.ApiService;
import com.obvelix.three.net.PointClient;
import com.obvelix.three.net.RetrofitClient;
import com.obvelix.three.net.bean.NetResultBean;
import com.obvelix.three.utils.HttpUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.SystemUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private, so only classes in this package can create it or call its methods. Server
 * requests other than uploadError and the point calls carry the header that HttpUtil.getHeader
 * builds from the activity and productId.
 */
class NetManager{
    private Activity activity;
    private NetCallback callback;
    private String productId;
    /**
     * Holds only the newest heartbeat request, because each request call overwrites it.
     */
    private Disposable heartDis;
    private CompositeDisposable loginDis = new CompositeDisposable();

    /**
     * Holds the repeating heartbeat timer, and more than one timer if heartPoint is called again.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();


    NetManager(Activity activity, String productId, NetCallback callback){
        this.callback=callback;
        this.activity=activity;
        this.productId=productId;
    }

    /**
     * Sends the email and password as form fields. On status 200 it hands the same account and
     * password to registerSuccess. Any other status passes the server's msg to registerFail.
     */
    void doRegister(final String account, final String pwd){
        Map<String, String> params = new HashMap<>();
        params.put("email",account);
        params.put("password",pwd);

        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .register(params, HttpUtil.getHeader(activity,productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userBean -> {
                            if (userBean.getStatus()==200){
                                if (callback!=null) {
                                    callback.registerSuccess(account,pwd);
                                }
                            }else{
                                if (callback!=null) {
                                    callback.registerFail(userBean.getMsg());
                                }
                            }
                        },
                        throwable -> {
                            // A thrown error is reported twice: first as raw text to onException
                            // with type 10 and code 201, then as a localized prefix plus
                            // HttpUtil's message to registerFail.
                            if (callback!=null && throwable!=null) {
                                callback.onException(throwable.toString(), 10, 201);
                                callback.registerFail(activity.getString(R.string.register_error) + HttpUtil.getErrorMsg(throwable));
                            }
                        });
    }

    /**
     * Picks a display name from the login type and sends the login request. Type 3 reads "name"
     * from info, type 2 reads "email", type 4 uses the localized visitor string, type 1 uses the
     * account, and any other type keeps "user". The result is stored in loginDis so cancelLogin
     * can drop it.
     */
    void doLogin(final int type, final String account, final String pwd, JSONObject info, final boolean ifDelay){
        String accountName="user";
        switch (type) {
            case 3:
                try {
                    // A missing key throws JSONException, and the catch falls back to a fixed
                    // label for this type.
                    accountName = info.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    accountName = "facebook";
                }
                break;
            case 2:
                try {
                    accountName = info.getString("email");
                } catch (JSONException e) {
                    e.printStackTrace();
                    accountName = "google";
                }
                break;
            case 4:
                accountName=activity.getString(R.string.visitor);
                break;
            // Case 1 has no break and falls into default, which only breaks, so the name stays the
            // account.
            case 1:
                accountName=account;
            default:
                break;
        }
        // A final copy is needed because the success lambda captures it.
        final String finalAccountName = accountName;

        // seconds to wait before sending the login request
        int delay=ifDelay?2:0;
        // Fields that are null are left out of the request rather than sent as empty values.
        Map<String, Object> params = new HashMap<>();
        params.put("account_type",type);
        if (account!=null) {
            params.put("account", account);
        }
        if (pwd!=null) {
            params.put("password", pwd);
        }
        if (info!=null) {
            // info goes to the server as one JSON string, not as separate fields.
            params.put("info", info.toString());
        }

        // The handles are kept so cancelLogin can drop every pending login. Once they are
        // disposed, no login callback fires.
        loginDis.add(RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .login(params, HttpUtil.getHeader(activity,productId))
                .delay(delay, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userBean -> {
                            // With ifDelay true, the result arrives about 2 seconds later. Status
                            // 200 gives onLoginSuccess with the chosen display name, 402 gives
                            // onBan, and any other status gives onLoginFail with the server's msg.
                            if (userBean.getStatus()==200){

                                if (callback!=null) {
                                    callback.onLoginSuccess(type, userBean, finalAccountName);
                                }
                            }else if (userBean.getStatus()==402){
                                if (callback!=null) {
                                    callback.onBan();
                                }
                            }else{
                                if (callback!=null) {
                                    callback.onLoginFail(type,userBean.getMsg());
                                }
                            }
                        },
                        throwable -> {
                            // RxJava's delay does not hold back errors by default, so failures
                            // arrive at once even with ifDelay. The login type is passed to
                            // onException as its type, with code 202.
                            if (callback!=null && throwable!=null) {
                                callback.onException(throwable.toString(), type, 202);
                                callback.onLoginFail(type, activity.getString(R.string.login_error) + HttpUtil.getErrorMsg(throwable));
                            }
                        }));
    }

    /**
     * Sends a stored token to the silent-login endpoint. A null or empty token sends nothing. The
     * reply and any error are ignored, and the request is not in loginDis, so cancelLogin does not
     * stop it.
     */
    void silentLogin(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token",token);

        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .silentLogin(params, HttpUtil.getHeader(activity,productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userBean -> {},
                        throwable -> {
                        });
    }

    /**
     * Reports a payment state for an order. A null or empty order_sn sends nothing. The reply is
     * ignored, and only a thrown error reaches the callback, through onException with type 3 and
     * code 203.
     */
    void payError(String order_sn,int state) {
        if (TextUtils.isEmpty(order_sn)){
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("order_sn", order_sn);
        params.put("state", state);

        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .payError(params, HttpUtil.getHeader(activity,productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultBean -> {
                        },
                        throwable -> {
                            if (callback!=null && throwable!=null)
                                callback.onException(throwable.toString(), 3, 203);
                        });
    }

    /**
     * Creates a server order for a product before payment. out_trade_no and time are sent only
     * when non-empty. The zone comes from the "server" preference, and pay_type is always 1. On
     * status 200, onCreateSuccess gets the same skuDetails and the server's order_sn.
     */
    void createOrder(SkuDetails skuDetails, String order_out_sn, String time){
        Map<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(order_out_sn)){
            params.put("out_trade_no", order_out_sn);
        }
        if (!TextUtils.isEmpty(time)){
            params.put("time", time);
        }
        params.put("zone", PreferenceUtil.getInt(activity,"server"));
        params.put("productId", skuDetails.getSku());
        params.put("price", skuDetails.getPrice());
        params.put("pay_type", 1);
        // The price in millionths of the currency unit, as Play Billing reports it. For example, a
        // price of 1.99 is sent as 1990000.
        params.put("price_amount_micros", skuDetails.getPriceAmountMicros());
        params.put("price_currency_code", skuDetails.getPriceCurrencyCode());
        params.put("title", skuDetails.getTitle());
        params.put("description", skuDetails.getDescription());

        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .createOrder(params, HttpUtil.getHeader(activity,productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultBean -> {
                            if (resultBean.getStatus()==200){
                                if (callback!=null) {
                                    callback.onCreateSuccess(skuDetails,resultBean.getOrder_sn());
                                }
                            }else{
                                if (callback!=null) {
                                    callback.onCreateFail(resultBean.getMsg());
                                }
                            }
                        },
                        throwable -> {
                            // Uses the same type 3 and code 203 as payError, then adds the
                            // localized order-error prefix for onCreateFail.
                            if (callback!=null && throwable!=null) {
                                callback.onException(throwable.toString(), 3, 203);
                                callback.onCreateFail(activity.getString(R.string.order_error) + HttpUtil.getErrorMsg(throwable));
                            }
                        });
    }

    /**
     * Sends the purchase's original JSON and its signature with the order id for the server to
     * check. On status 200, the response data goes to onCheckSuccess. Both failure paths pass
     * orderId back with the message, so the caller knows which order failed.
     */
    void orderCheck(Purchase purchase, String orderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("order_sn", orderId);
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());

        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .orderCheck(params, HttpUtil.getHeader(activity,productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultBean -> {
                            if (resultBean.getStatus() == 200){
                                if (callback!=null) {
                                    callback.onCheckSuccess(resultBean.getData());
                                }
                            } else{
                                if (callback!=null) {
                                    callback.onCheckFail(resultBean.getMsg(), orderId);
                                }
                            }
                        },
                        throwable -> {
                            if (callback!=null && throwable!=null) {
                                callback.onException(throwable.toString(), 3, 204);
                                callback.onCheckFail(activity.getString(R.string.order_check_error) + HttpUtil.getErrorMsg(throwable), orderId);
                            }
                        });
    }

    /**
     * Asks the server for the latest version. With null data it returns silently, whatever the
     * status.
     */
    void checkUpdate(){
        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .upgrade(HttpUtil.getHeader(activity,productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {
                            NetResultBean.DataBean data=netResultBean.getData();
                            if (data==null){
                                return;
                            }
                            // An update is offered only when the status is 200, a url is present,
                            // and the server version is greater than the installed version code.
                            // For example, server 12 and installed 11 calls needUpdate with the
                            // url, while 11 and 11 does nothing. is_force 0 makes the update
                            // optional, and any other value makes it forced.
                            if (netResultBean.getStatus() == 200 && data.getUrl()!=null) {
                                if (callback!=null && data.getVersion()>SystemUtils.getVersionCode(activity)) {
                                    if (data.getIs_force()==0){
                                        callback.needUpdate(true, false, data.getUrl());
                                    }else{
                                        callback.needUpdate(true, true, data.getUrl());
                                    }
                                }
                            }
                        },
                        throwable -> {
                            if (callback!=null && throwable!=null)
                                callback.onException(throwable.toString(), 17, 204);
                        });
    }

    /**
     * Sends an error report with type and code as strings and no app header. Both the reply and
     * any error are swallowed, so a failed upload never calls back into onException.
     */
    void uploadError(String errorMsg,int type,int code){
        Map<String, String> params = new HashMap<>();
        params.put("content",errorMsg);
        params.put("type",""+type);
        params.put("code",""+code);

        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .uploadError(params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                        },
                        throwable -> {
                        });
    }

    /**
     * Records a behaviour event, but only when an "account" preference is stored. Channel is fixed
     * at 201, and oldZone and newZone come from preferences, with -1 when unset.
     */
    void loginPoint(String behaviour){
        String account = PreferenceUtil.getString(activity, "account");
        if (TextUtils.isEmpty(account)){
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("openid",account);
        params.put("channel",201);
        params.put("behaviour",behaviour);
        params.put("oldZone",PreferenceUtil.getInt(activity,HttpUtil.PRE_ZONE,-1));
        params.put("newZone",PreferenceUtil.getInt(activity,HttpUtil.CUR_ZONE,-1));

        PointClient.getInstance(activity)
                .create(ApiService.class)
                .recordPoint(params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                        },
                        throwable -> {
                            Log.e("throwable",throwable.toString());
                        });
    }

    /**
     * Same event shape as loginPoint, with behaviour "zone" plus the zone given. The whole body is
     * wrapped so any exception while building or starting the request is only printed.
     */
    void zonePoint(int zone){
        try {
            String account = PreferenceUtil.getString(activity, "account");
            if (TextUtils.isEmpty(account)) {
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("openid", account);
            params.put("channel", 201);
            params.put("behaviour", "zone");
            params.put("zone", zone);
            params.put("oldZone", PreferenceUtil.getInt(activity, HttpUtil.PRE_ZONE, -1));
            params.put("newZone", PreferenceUtil.getInt(activity, HttpUtil.CUR_ZONE, -1));

            PointClient.getInstance(activity)
                    .create(ApiService.class)
                    .recordPoint(params)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(responseBody -> {
                            },
                            throwable -> {
                                Log.e("throwable", throwable.toString());
                            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Records a spend with behaviour "money", the amount in count and the currency code, using the
     * same account check and zone fields as the other point calls.
     */
    void payPoint(long count,String code){
        String account = PreferenceUtil.getString(activity, "account");
        if (TextUtils.isEmpty(account)){
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("openid",account);
        params.put("channel",201);
        params.put("behaviour","money");
        params.put("count",count);
        params.put("price_currency_code",code);
        params.put("oldZone",PreferenceUtil.getInt(activity,HttpUtil.PRE_ZONE,-1));
        params.put("newZone",PreferenceUtil.getInt(activity,HttpUtil.CUR_ZONE,-1));

        PointClient.getInstance(activity)
                .create(ApiService.class)
                .recordPoint(params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                        },
                        throwable -> {
                            Log.e("throwable",throwable.toString());
                        });
    }

    /**
     * Starts a heartbeat event. The params map is built once, so every beat sends the zones read
     * at this moment.
     */
    void heartPoint(){
        final String account = PreferenceUtil.getString(activity,"account");
        if (TextUtils.isEmpty(account)){
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("openid",account);
        params.put("channel",201);
        params.put("behaviour","heart");
        params.put("oldZone",PreferenceUtil.getInt(activity,HttpUtil.PRE_ZONE,-1));
        params.put("newZone",PreferenceUtil.getInt(activity,HttpUtil.CUR_ZONE,-1));

        // Retrofit's Observable is cold, so each request call below subscribes again and makes a
        // new HTTP call with the same params.
        Observable<ResponseBody> observable=PointClient.getInstance(activity)
                .create(ApiService.class)
                .recordPoint(params);

        // send the heartbeat now, then every 10 seconds
        request(observable);
        // Observable.interval runs on RxJava's computation scheduler. Calling heartPoint again
        // adds a second timer, and both run until cancelHeart.
        mCompositeDisposable.add(Observable.interval(10, TimeUnit.SECONDS)
                .doOnNext(aLong ->request(observable))
                .subscribe());
    }

    /**
     * Starts one heartbeat request and keeps it in heartDis, so cancelHeart can stop only the
     * newest request. Errors are only logged.
     */
    private void request(Observable<ResponseBody> observable) {
        heartDis=observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                        },
                        throwable -> {
                            Log.e("throwable",throwable.toString());
                        });
    }

    /**
     * clear disposes every pending login and keeps the container usable, so later doLogin calls
     * can still be tracked and cancelled.
     */
    void cancelLogin() {
        if (loginDis!=null) {
            loginDis.clear();
        }
    }

    /**
     * Stops the newest heartbeat request and every timer. Because clear is used rather than
     * dispose, heartPoint can start the heartbeat again afterwards.
     */
    void cancelHeart() {
        if (heartDis!=null) {
            heartDis.dispose();
        }
        mCompositeDisposable.clear();
    }



}
