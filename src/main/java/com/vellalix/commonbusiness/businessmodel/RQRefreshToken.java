/*
 * Token refresh request body: the RQAppInfo fields plus the refreshToken given to the constructor.
 */
package com.vellalix.commonbusiness.businessmodel;

import android.app.Activity;

import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 刷新Token
 */
public class RQRefreshToken extends RQAppInfo {
    public String refreshToken;

    public RQRefreshToken(Activity activity, String refreshToken) {
        super(activity);
        this.refreshToken = refreshToken;
    }
}
