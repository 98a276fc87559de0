/*
 * Base of the request bodies. Fixed fields come from initializers, and the constructor adds the
 * app version (empty when the package lookup fails) and the device id that Util_V1_V2 keeps for
 * the install.
 */
package com.vellalix.commonbusiness.common.bean.req;

import android.content.Context;
import android.os.Build;

import com.vellalix.commonbusiness.common.tools.Util_V1_V2;

import java.io.Serializable;

/**
 * 每个请求都带的应用与设备信息
 */
public class RQAppInfo implements Serializable {
    public String appCode = "ShoppingMallAndroid";
    public String appVersion;
    public String deviceId;
    public String deviceOS = Build.VERSION.RELEASE;
    public int deviceType = 1;

    public RQAppInfo(Context context) {
        this.appVersion = Util_V1_V2.getApkVersion(context);
        this.deviceId = Util_V1_V2.getDeviceId(context);
    }
}
