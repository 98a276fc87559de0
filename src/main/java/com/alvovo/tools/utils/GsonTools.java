/*
 * Parses JSON into the given class with Gson. It returns null for null, blank or malformed input
 * instead of throwing.
 */
package com.alvovo.tools.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonTools {

    /** 解析失败或为空返回 null */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            return new Gson().fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
