/*
 * An eagerly created singleton wrapping one Gson, used to turn the bridge's JSON into beans and
 * beans back into JSON.
 */
package com.obvelix.three.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for the bridge's JSON.
 */
public class GsonUtil {
    private static final GsonUtil instance = new GsonUtil();
    private final Gson gson = new Gson();

    public static GsonUtil getInstance() {
        return instance;
    }

    /**
     * Malformed JSON makes Gson throw; a null json gives null.
     */
    public <T> T jsonToBean(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public String beanToJson(Object bean) {
        return gson.toJson(bean);
    }
}
