/*
 * Fetches the application settings with the token-bearing post. When the response holds a settings
 * map, the "app_setting" preferences are replaced with it. The listener always receives the
 * response object on success, even if it is null, and null on failure.
 */
package com.vellalix.main.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;
import com.vellalix.commonbusiness.common.bean.resp.BatchSettingVO;

import java.util.Map;

/**
 * 取应用设置(带 Token)，存到 SharedPreferences "app_setting"
 */
public class GetAppSettingPresenter {
    private Context context;
    /**
     * Fixed at construction and called on every outcome, so it must not be null.
     */
    private AppSettingLoadFinishListener listener;

    public GetAppSettingPresenter(Context context, AppSettingLoadFinishListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startGetAppSetting() {
        ApiUtils.post(context, ApiUrls.应用设置.getUrl(context), new RQAppInfo(context),
                new BaseModelCallback<RSBaseData<BatchSettingVO>>() {
                    @Override
                    public void success(RSBase rsBase) {
                        BatchSettingVO batchSettingVO = ((RSBaseData<BatchSettingVO>) rsBase).data;
                        // The store is cleared and rewritten only when both the object and its map
                        // are present; otherwise the previous values stay.
                        if (batchSettingVO != null && batchSettingVO.settings != null) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("app_setting",
                                    Context.MODE_PRIVATE).edit().clear();
                            for (Map.Entry<String, String> entry : batchSettingVO.settings.entrySet()) {
                                editor.putString(entry.getKey(), entry.getValue());
                            }
                            editor.apply();
                        }
                        // A successful response with null data also reaches the listener as null,
                        // the same as a failure.
                        listener.onAppSettingLoadFinish(batchSettingVO);
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        listener.onAppSettingLoadFinish(null);
                    }
                });
    }

    public interface AppSettingLoadFinishListener {
        /**
         * @param batchSettingVO 失败时为 null
         */
        void onAppSettingLoadFinish(BatchSettingVO batchSettingVO);
    }
}
