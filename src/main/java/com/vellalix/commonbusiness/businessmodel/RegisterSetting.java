/*
 * Stored and read back as JSON by SPStorage.setSetting and getSetting.
 */
package com.vellalix.commonbusiness.businessmodel;

/**
 * 注册设置：客服电话、注册协议地址
 */
public class RegisterSetting {
    public String customServiceMobileNo;
    public String registerAgreement;
}
