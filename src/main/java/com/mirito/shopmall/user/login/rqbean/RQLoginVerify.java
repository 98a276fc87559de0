/*
 * Builds a request for logging in with a verification code, filled with app and device details.
 * The constructor sets appCode to a fixed string and takes the device ID and APK version from
 * Util_V1_V2 and the OS release from Build. It stores the caller's code, its identifying ID and
 * the mobile number, and toString lists every field.
 */
package com.mirito.shopmall.user.login.rqbean;

import android.content.Context;
import android.os.Build;

import com.vellalix.commonbusiness.common.tools.Util_V1_V2;

import java.io.Serializable;

public class RQLoginVerify implements Serializable {
    public String appCode;
    public String appVersion;
    public String deviceId;
    public String deviceOS;
    public String code;
    public String identifyingCodeId;
    public String mobileNo;
    /**
     * The device type is always 1, because no constructor parameter or other code here changes it.
     */
    public int deviceType = 1;

    public RQLoginVerify(Context context, String dynamic_code, String identifyingCodeId, String mobileNo) {
        this.appCode = "ShoppingMallAndroid";
        this.deviceId = Util_V1_V2.getDeviceId(context);
        // The empty-string concatenation turns whatever getApkVersion returns into a String.
        this.appVersion = "" + Util_V1_V2.getApkVersion(context);
        this.deviceOS = Build.VERSION.RELEASE;
        // The dynamic_code parameter is stored in the field named code.
        this.code = dynamic_code;
        this.identifyingCodeId = identifyingCodeId;
        this.mobileNo = mobileNo;
    }

    @Override
    public String toString() {
        return "RQLoginVerify{" +
                "appCode='" + appCode + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceOS='" + deviceOS + '\'' +
                ", code='" + code + '\'' +
                ", identifyingCodeId='" + identifyingCodeId + '\'' +
                ", mobileNo='" + mobileNo + '\'' +
                ", deviceType=" + deviceType +
                '}';
    }
}
