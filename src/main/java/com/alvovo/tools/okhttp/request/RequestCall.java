/*
 * Wraps an OkHttp Call so callers can cancel an in-flight request through cancel().
 */
package com.alvovo.tools.okhttp.request;

import okhttp3.Call;

/** 一次请求，可取消 */
public class RequestCall {

    private final Call call;

    public RequestCall(Call call) {
        this.call = call;
    }

    public void cancel() {
        call.cancel();
    }
}
