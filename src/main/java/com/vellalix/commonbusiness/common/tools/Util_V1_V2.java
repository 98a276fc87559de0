/*
 * Keeps device and login-form values in the "business_user" preferences, while the token calls
 * pass through to SPStorage's own file. getDeviceId creates a random UUID on first use and returns
 * the stored one afterwards. Remembered passwords are stored per user name.
 */
package com.vellalix.commonbusiness.common.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.vellalix.common.tools.SPStorage;

import java.util.UUID;

/**
 * 设备号、版本号、Token、登录名与记住的密码
 */
public class Util_V1_V2 {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("business_user", Context.MODE_PRIVATE);
    }

    /**
     * 第一次调用时生成，之后一直用同一个
     */
    public static String getDeviceId(Context context) {
        String deviceId = sp(context).getString("device_id", null);
        // The new id is saved before it is returned, so every later call, including after a
        // restart, gives the same value.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sp(context).edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public static String getApkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package yields an empty version string.
            return "";
        }
    }

    public static String getToken(Context context) {
        return SPStorage.getToken(context);
    }

    public static void setToken(Context context, String token) {
        SPStorage.setToken(context, token);
    }

    public static String getUserName(Context context) {
        return sp(context).getString("user_name", "");
    }

    public static void setUserName(Context context, String userName) {
        sp(context).edit().putString("user_name", userName).apply();
    }

    public static String getPwd(Context context, String userName) {
        // The key is "pwd_" plus the user name, e.g. "pwd_u1"; an unknown name gives "".
        return sp(context).getString("pwd_" + userName, "");
    }

    /**
     * 记住当前登录名的密码
     */
    public static void setPwd(Context context, String pwd) {
        // Uses whichever user name is saved at this moment, so setUserName must be called first;
        // with none saved the key is just "pwd_".
        sp(context).edit().putString("pwd_" + getUserName(context), pwd).apply();
    }

    public static void setChangeCity(Context context, boolean changeCity) {
        sp(context).edit().putBoolean("change_city", changeCity).apply();
    }
}
