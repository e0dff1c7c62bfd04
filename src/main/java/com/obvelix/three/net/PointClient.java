/*
 * A lazily built, lock-guarded singleton that reuses RetrofitClient's setup on the point_url base;
 * its own static field keeps it apart from the game-server instance.
 */
package com.obvelix.three.net;

import android.content.Context;

import com.wellevo.googleen.R;

/**
 * The tracking server, at the point_url setting.
 */
public class PointClient extends RetrofitClient {
    private static PointClient instance;

    private PointClient(String baseUrl) {
        super(baseUrl);
    }

    public static synchronized PointClient getInstance(Context context) {
        if (instance == null) {
            instance = new PointClient(context.getString(R.string.point_url));
        }
        return instance;
    }
}
