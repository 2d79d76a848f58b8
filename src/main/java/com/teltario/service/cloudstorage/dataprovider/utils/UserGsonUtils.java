package com.teltario.service.cloudstorage.dataprovider.utils;

import com.google.gson.Gson;

/**
 * Turns any object into JSON with one shared Gson instance, which is thread-safe and reusable.
 */
public class UserGsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
