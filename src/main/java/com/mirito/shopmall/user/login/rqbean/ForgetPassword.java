/*
 * Holds the mobile number, new password, verification code and its ID for a password reset
 * request. The constructor assigns the four public fields in that order, and toString prints all
 * four fields.
 */
package com.mirito.shopmall.user.login.rqbean;

import java.io.Serializable;

public class ForgetPassword implements Serializable {
    public String mobileNo;
    public String password;
    public String validateCode;
    public String validateCodeId;

    public ForgetPassword(String mobileNo, String password, String validateCode,String validateCodeId) {
        this.mobileNo = mobileNo;
        this.password = password;
        this.validateCode = validateCode;
        this.validateCodeId = validateCodeId;
    }

    @Override
    public String toString() {
        return "ForgetPassword{" +
                "mobileNo='" + mobileNo + '\'' +
                ", password='" + password + '\'' +
                ", validateCode='" + validateCode + '\'' +
                ", validateCodeId='" + validateCodeId + '\'' +
                '}';
    }
}
