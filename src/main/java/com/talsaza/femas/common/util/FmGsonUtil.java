/*
 * Gson and org.json conversions that turn any parse exception into null.
 */
package com.talsaza.femas.common.util;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * JSON conversions; a text that cannot be read gives null.
 */
public class FmGsonUtil {

    /**
     * One Gson serves all calls, since Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Malformed text or a type mismatch is caught and gives null.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text that is not a JSON object, such as an array, gives null.
     */
    public static JSONObject fromJson(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }
}
