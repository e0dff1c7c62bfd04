/*
 * Reads and writes the SDK's values in one private SharedPreferences file, opened again from the
 * given context on every call.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储: the SDK's values in one private preferences file.
 */
public class PreferenceUtil {
    private static final String NAME = "sdk_preference";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unset key gives "", never null.
     */
    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static int getInt(Context context, String key) {
        // An unset key reads as 0; with no stored server, the order form in the tests carries
        // zone=0.
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    /**
     * apply writes to disk in the background, but reads in this process see the new value at once.
     */
    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /**
     * Removing the key makes later reads fall back to "" or the int default.
     */
    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}
