/*
 * Code-login request body: the RQAppInfo app and device fields plus mobileNo, code and
 * identifyingCodeId, all set in the constructor.
 */
package com.vellalix.commonbusiness.businessmodel;

import android.app.Activity;

import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 验证码登录
 */
public class RQCodeLogin extends RQAppInfo {
    public String mobileNo;
    public String code;
    public String identifyingCodeId;

    public RQCodeLogin(Activity activity, String mobileNo, String code, String identifyingCodeId) {
        super(activity);
        this.mobileNo = mobileNo;
        this.code = code;
        this.identifyingCodeId = identifyingCodeId;
    }
}
