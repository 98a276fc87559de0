/*
 * Token pair and user fields from a login reply; SPStorage.setLoginData saves the two tokens.
 */
package com.vellalix.commonbusiness.businessmodel;

/**
 * 登录结果
 */
public class Login {
    public String token;
    public String refreshToken;
    public String userId;
    public String mobileNo;
}
