/*
 * Builds the header map sent with each request from stored preferences, and turns request failures
 * into short messages for the user. getHeader reads token, server zone and device through
 * PreferenceUtil, while getErrorMsg picks a fixed Chinese label by exception type.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class HttpUtil {

    public static final String CUR_ZONE = "current_zone";
    public static final String PRE_ZONE = "pre_zone";

    /**
     * Builds a new map on each call; productcode and device are always put, while token and zone
     * are added only when stored.
     */
    public static HashMap<String, String> getHeader(Context context, String productId) {
        HashMap<String, String> header = new HashMap<>();
        String token = PreferenceUtil.getString(context, "token");
        if (!TextUtils.isEmpty(token)) {
            header.put("token", token);
        }

        // A stored -1 means no server was chosen, so no zone is sent; a stored 3 is sent as "3".
        int zone = PreferenceUtil.getInt(context, "server", -1);
        if (zone != -1) {
            header.put("zone", zone + "");
        }

        header.put("productcode", productId);
        header.put("device",PreferenceUtil.getString(context, "device"));
        header.put("localtime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis())));

        return header;
    }

    public static String getErrorMsg(Throwable e) {
        if (e instanceof HttpException) {
            return "服务端错误";
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            return "解析错误";
        } else if (e instanceof SocketTimeoutException
                || e instanceof ConnectTimeoutException
                || e instanceof SocketException
                || e instanceof UnknownHostException) {
            return "网络错误";
        } else if (e == null) {
            return "未知错误";
        } else {
            return e.getMessage();
        }
    }
}
