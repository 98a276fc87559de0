/*
 * Thin static wrapper that sends debug-level messages to Android's Log.
 */
package com.alvovo.tools.okhttp.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
