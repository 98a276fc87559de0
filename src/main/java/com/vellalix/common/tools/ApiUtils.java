/*
 * Sends a JSON POST through one shared OkHttp client and reports every outcome to a
 * BaseModelCallback on the main thread. post adds the saved token as a "token" header, and
 * postNoToken sends no token. Both go through send, which serializes the body with Gson, checks
 * the URL and the network, enqueues the call and parses the reply into the callback's response
 * type. answer is the single exit point: it posts to a main-looper Handler and picks success or
 * failed by a type code, so callbacks never run on the OkHttp thread or inside the post call
 * itself.
 */
package com.vellalix.common.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvovo.tools.net.NetworkValidator;
import com.alvovo.tools.okhttp.request.RequestCall;
import com.alvovo.tools.okhttp.utils.LogUtils;
import com.google.gson.Gson;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POST JSON，异步，结果在主线程回调：
 * failed(1, e, null) 无网络或请求失败；failed(2, null, rs) 服务端返回失败；failed(2, e, null) 无法解析
 */
public class ApiUtils {
    private static final String TAG = "ApiUtils";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client and one Gson serve all calls, so OkHttp's connection pool and dispatcher threads
     * are shared.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    public static RequestCall post(Context context, String url, Object body, BaseModelCallback callback) {
        return send(context, url, body, SPStorage.getToken(context), callback);
    }

    public static RequestCall postNoToken(Context context, String url, Object body, BaseModelCallback callback) {
        return send(context, url, body, null, callback);
    }

    private static RequestCall send(Context context, final String url, Object body, String token,
            final BaseModelCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // A null body is sent as the empty JSON object "{}".
        String json = body == null ? "{}" : GSON.toJson(body);
        Request.Builder builder;
        // Builder.url throws on a malformed URL; that is reported as failed(1, e, null), no call
        // is made and send returns null.
        try {
            builder = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        } catch (RuntimeException e) {
            answer(handler, callback, 1, e, null);
            return null;
        }
        // Without network the callback still gets failed(1, ...) on a later main-loop turn, and
        // the caller gets null instead of a RequestCall.
        if (!NetworkValidator.isNetworkAvailable(context)) {
            answer(handler, callback, 1, new IOException("no network"), null);
            return null;
        }
        // A null or empty token, which is always the case from postNoToken, means no header is
        // added.
        if (!TextUtils.isEmpty(token)) {
            builder.header("token", token);
        }
        LogUtils.d(TAG, url + " " + json);
        Call call = CLIENT.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d(TAG, url + " failed: " + e);
                answer(handler, callback, 1, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    // A non-2xx status becomes an IOException and goes through onFailure, so HTTP
                    // 500 gives failed(1, e, null), the same as a transport error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                LogUtils.d(TAG, url + " -> " + text);
                try {
                    // The parsed success flag picks code 0 (success) or 2; a Gson parse error, or
                    // an empty body that parses to a null rs, lands in the catch as failed(2, e,
                    // null).
                    RSBase rs = GSON.fromJson(text, callback.getResponseType());
                    answer(handler, callback, rs.success ? 0 : 2, null, rs);
                } catch (RuntimeException e) {
                    answer(handler, callback, 2, e, null);
                }
            }
        });
        return new RequestCall(call);
    }

    /** type 0 成功，否则失败类型 */
    private static void answer(Handler handler, final BaseModelCallback callback, final int type, final Exception e,
            final RSBase rs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (type == 0) {
                    callback.success(rs);
                } else {
                    callback.failed(type, e, rs);
                }
            }
        });
    }
}
