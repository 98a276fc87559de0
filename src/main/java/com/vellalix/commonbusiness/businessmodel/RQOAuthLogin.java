/*
 * OAuth login request body: the RQAppInfo fields plus the code and type passed to the constructor.
 */
package com.vellalix.commonbusiness.businessmodel;

import android.app.Activity;

import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 第三方(微信)登录
 */
public class RQOAuthLogin extends RQAppInfo {
    public String code;
    public String type;

    public RQOAuthLogin(Activity activity, String code, String type) {
        super(activity);
        this.code = code;
        this.type = type;
    }
}
