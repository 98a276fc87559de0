// Stand-in for the analytics SDK's agent (the real SDK is not available): logs events instead of sending them.
package com.teldalia.analytics;

import android.util.Log;

public class YJPAgent {

    private static final String TAG = "YJPAgent";
    private static String userId;
    private static String cityId;

    public static void onEvent(EvenBaseArg arg) {
        log("event " + arg.id + " (" + arg.name + ") page=" + arg.pageId + " args=" + arg.args
                + " user=" + userId + " city=" + cityId);
    }

    public static void setUser(String userId, String cityId) {
        YJPAgent.userId = userId;
        YJPAgent.cityId = cityId;
        log("user " + userId + " city=" + cityId);
    }

    public static void report() {
        log("report user=" + userId + " city=" + cityId);
    }

    private static void log(String msg) {
        Log.i(TAG, msg);
        System.out.println(TAG + ": " + msg);
    }
}
