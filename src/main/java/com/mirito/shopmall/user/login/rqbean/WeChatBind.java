/*
 * Carries the data for binding a mobile number to a WeChat login: a business ID, the mobile
 * number, and the verification code with its ID. BindingMobileActivity fills businessId with the
 * value of Util_V1_V2.getToken.
 */
package com.mirito.shopmall.user.login.rqbean;

import java.io.Serializable;

/**
 * 微信登录
 */
public class WeChatBind implements Serializable {

    public String businessId;
    public String mobileNo;
    public String validateCode;
    public String validateCodeId;

    public WeChatBind(String businessId, String mobileNo, String validateCode, String validateCodeId) {
        this.businessId = businessId;
        this.mobileNo = mobileNo;
        this.validateCode = validateCode;
        this.validateCodeId = validateCodeId;
    }

    @Override
    public String toString() {
        return "WeChatBind{" +
                "businessId='" + businessId + '\'' +
                ", mobileNo='" + mobileNo + '\'' +
                ", validateCode='" + validateCode + '\'' +
                ", validateCodeId='" + validateCodeId + '\'' +
                '}';
    }
}
