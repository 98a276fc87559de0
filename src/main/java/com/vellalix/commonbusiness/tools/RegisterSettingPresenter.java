/*
 * Loads the registration settings and hands them to the listener. On a successful response with
 * non-null data, the settings are also cached with SPStorage.setSetting. Failures and empty data
 * both reach the listener as false with a null setting.
 */
package com.vellalix.commonbusiness.tools;

import android.content.Context;

import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.businessmodel.RegisterSetting;
import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 注册设置(客服电话、注册协议)，取到后缓存
 */
public class RegisterSettingPresenter {
    private Context context;

    public RegisterSettingPresenter(Context context) {
        this.context = context;
    }

    public void getAppSetting(final OnRegisterSettingEndListener listener) {
        ApiUtils.postNoToken(context, ApiUrls.注册设置.getUrl(context), new RQAppInfo(context),
                new BaseModelCallback<RSBaseData<RegisterSetting>>() {
                    @Override
                    public void success(RSBase rsBase) {
                        RegisterSetting setting = ((RSBaseData<RegisterSetting>) rsBase).data;
                        // Only a non-null result overwrites the cache, so an empty response keeps
                        // whatever was cached before.
                        if (setting != null) {
                            SPStorage.setSetting(context, setting);
                        }
                        // The success flag follows the data, not the transport: a successful
                        // response without data is reported as a failure.
                        listener.onEnd(setting != null, setting);
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        // On failure the cache is left untouched.
                        listener.onEnd(false, null);
                    }
                });
    }

    public interface OnRegisterSettingEndListener {
        void onEnd(boolean success, RegisterSetting setting);
    }
}
