/*
 * Checks a verification code with the server. validate sends the mobile number, the code and
 * codeId as validateCodeId. The response body is never read: the listener only learns whether the
 * callback succeeded.
 */
package com.vellalix.commonbusiness.tools;

import android.content.Context;

import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.businessmodel.base.RQData;

import java.util.HashMap;
import java.util.Map;

/**
 * 校验验证码
 */
public class ValidateCodePresenter {
    private Context context;

    public ValidateCodePresenter(Context context) {
        this.context = context;
    }

    public void validate(String code, String codeId, String mobile, final OnValidateCodeEndListener listener) {
        Map<String, String> data = new HashMap<>();
        data.put("mobileNo", mobile);
        data.put("validateCode", code);
        data.put("validateCodeId", codeId);
        ApiUtils.postNoToken(context, ApiUrls.校验验证码.getUrl(context), new RQData(context, data),
                new BaseModelCallback<RSBase>() {
                    @Override
                    public void success(RSBase rsBase) {
                        listener.onValidateCodeEnd(true);
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        // Network errors and a rejected code both arrive as false, with nothing to
                        // tell them apart.
                        listener.onValidateCodeEnd(false);
                    }
                });
    }

    public interface OnValidateCodeEndListener {
        void onValidateCodeEnd(boolean validate);
    }
}
