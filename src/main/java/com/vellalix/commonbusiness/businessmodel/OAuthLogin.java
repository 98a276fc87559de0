package com.vellalix.commonbusiness.businessmodel;

/**
 * 微信登录结果，alreadyBound 为 false 时还需绑定手机号
 */
public class OAuthLogin extends Login {
    public boolean alreadyBound;
}
