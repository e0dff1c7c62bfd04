/*
 * Stand-in for Firebase Analytics, which no registry serves here (see README). Each event is
 * written to the log, under the tag "FirebaseAnalytics", with its parameters.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Only writes the name and the Bundle's text to the log under this tag. Firebase Analytics
     * instead records the event for upload and writes no such log line.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }

    public static class Event {
        public static final String SIGN_UP = "sign_up";
        public static final String PURCHASE = "purchase";
        public static final String LOGIN = "login";
        public static final String LEVEL_END = "level_end";
        public static final String LEVEL_UP = "level_up";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
    }

    public static class Param {
        public static final String METHOD = "method";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_BRAND = "item_brand";
        public static final String CURRENCY = "currency";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
        public static final String ITEMS = "items";
        public static final String LEVEL_NAME = "level_name";
        public static final String SUCCESS = "success";
        public static final String CHARACTER = "character";
        public static final String LEVEL = "level";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }
}
