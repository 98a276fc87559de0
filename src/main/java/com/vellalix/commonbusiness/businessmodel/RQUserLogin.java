/*
 * Password login body; the constructor fills only the RQAppInfo fields, so mobileNo and password
 * must be assigned before sending.
 */
package com.vellalix.commonbusiness.businessmodel;

import android.app.Activity;

import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 密码登录
 */
public class RQUserLogin extends RQAppInfo {
    public String mobileNo;
    public String password;

    public RQUserLogin(Activity activity) {
        super(activity);
    }
}
