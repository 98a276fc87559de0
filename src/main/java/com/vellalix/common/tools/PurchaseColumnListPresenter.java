/*
 * Fetches the home column list by posting an RQAppInfo with the saved token, caches the result as
 * JSON under "purchaseColumns" in SPStorage's preferences, and hands it to an optional listener.
 * Both outcomes arrive on the main thread through ApiUtils.
 */
package com.vellalix.common.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

import java.util.List;

/** 加载首页栏目并缓存 */
public class PurchaseColumnListPresenter {
    private Context context;

    public PurchaseColumnListPresenter(Context context) {
        this.context = context;
    }

    public void getData(final OnDataListener listener) {
        ApiUtils.post(context, ApiUrls.首页栏目.getUrl(context), new RQAppInfo(context),
                new BaseModelCallback<RSBaseData<List<PurchaseColumn>>>() {
                    @Override
                    public void success(RSBase rs) {
                        // The cast assumes the parsed reply is an RSBaseData holding a list; the
                        // list itself comes straight from its data field.
                        List<PurchaseColumn> columns = ((RSBaseData<List<PurchaseColumn>>) rs).data;
                        // The cache is written before the listener runs, so code inside onData
                        // already reads the new value.
                        SPStorage.sp(context).edit().putString("purchaseColumns", new Gson().toJson(columns)).apply();
                        if (listener != null) {
                            listener.onData(columns);
                        }
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rs) {
                        // Every failure type gives onData(null) and leaves the previously cached
                        // list untouched.
                        if (listener != null) {
                            listener.onData(null);
                        }
                    }
                });
    }

    public interface OnDataListener {
        /** columns 为 null 表示加载失败 */
        void onData(List<PurchaseColumn> columns);
    }

    public static class PurchaseColumn {
        public String columnId;
        public String columnName;
    }
}
