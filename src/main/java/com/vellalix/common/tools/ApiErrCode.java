/*
 * Enum of server error strings, matched by comparing errCode with RSBase.message.
 */
package com.vellalix.common.tools;

/** 服务端放在 message 中的错误码 */
public enum ApiErrCode {
    安全风险验证码验证("LOGIN_SECURITY_RISK");

    public String errCode;

    ApiErrCode(String errCode) {
        this.errCode = errCode;
    }
}
