/*
 * Declares the HTTP endpoints as Retrofit calls returning RxJava Observables, so each request is
 * sent only when subscribed. The form-encoded calls send their map as name=value fields and most
 * add a header map; JSON replies become NetResultBean. uploadError and recordPoint take no headers
 * and give back the raw body unparsed.
 */
package com.obvelix.three.net;

import com.obvelix.three.net.bean.NetResultBean;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The game's server (RetrofitClient) and its tracking server (PointClient). Parameters go as a
 * form, replies come as JSON.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("user/register")
    Observable<NetResultBean> register(@FieldMap Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * The params are Map<String, Object>, so numbers such as the account type are sent as their
     * text form.
     */
    @FormUrlEncoded
    @POST("user/login")
    Observable<NetResultBean> login(@FieldMap Map<String, Object> params, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("user/silentLogin")
    Observable<NetResultBean> silentLogin(@FieldMap Map<String, String> params, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("pay/payError")
    Observable<NetResultBean> payError(@FieldMap Map<String, Object> params, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("pay/createOrder")
    Observable<NetResultBean> createOrder(@FieldMap Map<String, Object> params, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("pay/orderCheck")
    Observable<NetResultBean> orderCheck(@FieldMap Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /**
     * The only GET: the update check sends just headers and gets version data in the reply's data.
     */
    @GET("app/upgrade")
    Observable<NetResultBean> upgrade(@HeaderMap Map<String, String> headers);

    /**
     * No header map here, so nothing from the request headers is attached.
     */
    @FormUrlEncoded
    @POST("app/uploadError")
    Observable<ResponseBody> uploadError(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("point/record")
    Observable<ResponseBody> recordPoint(@FieldMap Map<String, Object> params);
}
