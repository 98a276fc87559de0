/*
 * Fetches the settings that need no login and replaces the "no_token_setting" preferences with the
 * returned map. There is no listener: callers read the preferences afterwards.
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

import java.util.Map;

/**
 * 取不需要登录的设置，存到 SharedPreferences "no_token_setting"
 */
public class GetSettingValuePresenter {
    private Context context;

    public GetSettingValuePresenter(Context context) {
        this.context = context;
    }

    public void getNoTokenSettingValue() {
        ApiUtils.postNoToken(context, ApiUrls.无Token设置.getUrl(context), new RQAppInfo(context),
                new BaseModelCallback<RSBaseData<Map<String, String>>>() {
                    @Override
                    public void success(RSBase rsBase) {
                        Map<String, String> settings = ((RSBaseData<Map<String, String>>) rsBase).data;
                        // The store is cleared before the null check, so a successful response
                        // without data empties it.
                        SharedPreferences.Editor editor = context.getSharedPreferences("no_token_setting",
                                Context.MODE_PRIVATE).edit().clear();
                        if (settings != null) {
                            for (Map.Entry<String, String> entry : settings.entrySet()) {
                                editor.putString(entry.getKey(), entry.getValue());
                            }
                        }
                        editor.apply();
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        // 保留上次的设置
                    }
                });
    }
}
