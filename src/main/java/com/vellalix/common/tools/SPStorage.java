/*
 * Keeps login and app state in the single "common_storage" preferences file. URLs and tokens are
 * plain strings and the login type is an int; objects go through put and get as Gson JSON.
 * setLoginData, clearToken and loginOff each change the tokens and the login type in one edit, so
 * those values never change separately.
 */
package com.vellalix.common.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.vellalix.common.rsbean.UserDetailVO;
import com.vellalix.commonbusiness.businessmodel.Login;
import com.vellalix.commonbusiness.businessmodel.RegisterSetting;
import com.vellalix.commonbusiness.businessmodel.RequestTouristsInfo;
import com.vellalix.commonbusiness.businessmodel.TouristsInfo;

/** 本地存储（对象存为 JSON） */
public class SPStorage {
    /**
     * These key strings are what sits on disk; renaming one loses values saved under the old key.
     */
    private static final String AUTH_URL = "authUrl";
    private static final String API_URL = "apiUrl";
    private static final String TOKEN = "token";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String LOGIN_TYPE = "loginType";
    private static final String USER_DETAIL = "userDetail";
    private static final String SETTING = "registerSetting";
    private static final String TOURISTS_INFO = "touristsInfo";
    private static final String REQUEST_TOURISTS_INFO = "requestTouristsInfo";

    private static final Gson GSON = new Gson();

    /**
     * Package-private so other classes in this package, such as PurchaseColumnListPresenter, can
     * write their own keys into the same file.
     */
    static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("common_storage", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, Object value) {
        // A null value is handed to putString as null, which removes the key, so a later get
        // returns null.
        sp(context).edit().putString(key, value == null ? null : GSON.toJson(value)).apply();
    }

    private static <T> T get(Context context, String key, Class<T> type) {
        // A missing key yields a null string, which Gson turns into null instead of throwing.
        return GSON.fromJson(sp(context).getString(key, null), type);
    }

    static String getAuthUrl(Context context) {
        return sp(context).getString(AUTH_URL, null);
    }

    static void setAuthUrl(Context context, String url) {
        sp(context).edit().putString(AUTH_URL, url).apply();
    }

    public static String getApiUrl(Context context) {
        return sp(context).getString(API_URL, null);
    }

    public static void setApiUrl(Context context, String url) {
        sp(context).edit().putString(API_URL, url).apply();
    }

    public static String getToken(Context context) {
        return sp(context).getString(TOKEN, null);
    }

    public static void setToken(Context context, String token) {
        sp(context).edit().putString(TOKEN, token).apply();
    }

    public static String getRefreshToken(Context context) {
        return sp(context).getString(REFRESH_TOKEN, null);
    }

    public static int getLoginType(Context context) {
        // Falls back to the 未登录 login type when nothing has been saved.
        return sp(context).getInt(LOGIN_TYPE, ApiConstants.LoginType.未登录.loginType);
    }

    public static void setLoginData(Context context, int loginType, Login login) {
        // Writes the type and both tokens in one edit; login must not be null, and a null token
        // field removes that key.
        sp(context).edit().putInt(LOGIN_TYPE, loginType).putString(TOKEN, login.token)
                .putString(REFRESH_TOKEN, login.refreshToken).apply();
    }

    public static void clearToken(Context context, int loginType) {
        // Drops both tokens but keeps the user detail, and stores the given type instead of
        // resetting it to 未登录.
        sp(context).edit().remove(TOKEN).remove(REFRESH_TOKEN).putInt(LOGIN_TYPE, loginType).apply();
    }

    /** 退出登录 */
    public static void loginOff(Context context) {
        // Unlike clearToken, this also removes the cached user detail.
        sp(context).edit().remove(TOKEN).remove(REFRESH_TOKEN).remove(USER_DETAIL)
                .putInt(LOGIN_TYPE, ApiConstants.LoginType.未登录.loginType).apply();
    }

    public static UserDetailVO getUserDetail(Context context) {
        return get(context, USER_DETAIL, UserDetailVO.class);
    }

    public static void setUserDetail(Context context, UserDetailVO userDetail) {
        put(context, USER_DETAIL, userDetail);
    }

    public static RegisterSetting getSetting(Context context) {
        return get(context, SETTING, RegisterSetting.class);
    }

    public static void setSetting(Context context, RegisterSetting setting) {
        put(context, SETTING, setting);
    }

    public static TouristsInfo getTouristsInfo(Context context) {
        return get(context, TOURISTS_INFO, TouristsInfo.class);
    }

    public static void setTouristsInfo(Context context, TouristsInfo info) {
        put(context, TOURISTS_INFO, info);
    }

    public static void setRequestTouristsInfo(Context context, RequestTouristsInfo info) {
        put(context, REQUEST_TOURISTS_INFO, info);
    }
}
