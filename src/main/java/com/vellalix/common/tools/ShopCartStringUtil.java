/*
 * Serializes with Gson and then form-URL-encodes in UTF-8, so {"a":1} becomes %7B%22a%22%3A1%7D;
 * Java always supports UTF-8, so the catch only wraps the exception.
 */
package com.vellalix.common.tools;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShopCartStringUtil {

    /** URL 编码后的 JSON */
    public static String getUTF8Json(Object obj) {
        try {
            return URLEncoder.encode(new Gson().toJson(obj), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
