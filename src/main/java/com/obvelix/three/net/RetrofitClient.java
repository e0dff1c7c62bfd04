/*
 * Holds one Retrofit built for a base URL with Gson conversion and RxJava2 call adapters, and
 * turns ApiService into working calls through create.
 */
package com.obvelix.three.net;

import android.content.Context;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.wellevo.googleen.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The game's server, at the base_url setting.
 */
public class RetrofitClient {
    /**
     * Shared by all callers; the first context's base_url is used and later contexts are never
     * read.
     */
    private static RetrofitClient instance;
    private final Retrofit retrofit;

    /**
     * Package-private so PointClient can build a second instance on a different base URL.
     */
    RetrofitClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized RetrofitClient getInstance(Context context) {
        if (instance == null) {
            instance = new RetrofitClient(context.getString(R.string.base_url));
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
