/*
 * Each constant holds a relative API path and builds a full URL from one of two bases.
 * getAuthorUrl joins the path to the static auth-center base, which loadAuthUrl fills from
 * SPStorage or the common_auth_url resource. getUrl joins it to the business base, read from
 * SPStorage on every call. loadAuthUrl must run first, as LoginApplication does.
 */
package com.vellalix.common.tools;

import android.content.Context;
import android.text.TextUtils;

import com.vellalix.common.R;

import java.io.File;

public enum ApiUrls {

    // 认证中心：getAuthorUrl()
    刷新Token("Authen/RefreshToken"), 会员登录("Authen/Login"), 验证码登录("Authen/CodeLogin"), OAuth登陆(
            "Authen/OAuthLogin"), LOGIN_VERIFY("Authen/LoginVerify"), 获取业务地址("Authen/GetApiUrl"), 隐私政策(
            "Page/PrivacyPolicy"),
    // 业务：getUrl(context)
    修改密码("User/ChangePassword"), 获取游客引导页标签("Tourists/ListGuideTags"), 保存访客信息(
            "Tourists/SaveTouristsInfo"), 发送验证码("User/SendValidateCode"), 校验验证码("User/CheckValidateCode"), 账号是否存在(
            "User/IsMobileExist"), 注册设置("AppSetting/GetRegisterSetting"), 用户详情("User/GetUserDetail"), 检查更新(
            "AppSetting/CheckUpdate"), 无Token设置("AppSetting/ListNoTokenSetting"), 应用设置(
            "AppSetting/BatchGetSetting"), 首页栏目("Home/ListPurchaseColumn");

    /** 非0时登录页显示切换环境 */
    public static int VERSION_TYPE = 0;

    private static String authUrl;

    public String apiUrl;

    ApiUrls(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /** 认证中心地址：保存的，否则默认的 */
    public static void loadAuthUrl(Context context) {
        authUrl = SPStorage.getAuthUrl(context);
        // An empty or null saved value falls back to the bundled default address.
        if (TextUtils.isEmpty(authUrl)) {
            authUrl = context.getString(R.string.common_auth_url);
        }
    }

    public String getAuthorUrl() {
        return join(authUrl, apiUrl);
    }

    public String getPrivacyPolicyUrl() {
        return getAuthorUrl();
    }

    public String getUrl(Context context) {
        return join(SPStorage.getApiUrl(context), apiUrl);
    }

    private static String join(String base, String path) {
        // Adds "/" only when base lacks a trailing slash, so "h/a" and "h/a/" both give
        // "h/a/Authen/Login". A null base gives "null/Authen/Login".
        if (!TextUtils.isEmpty(base) && base.endsWith("/")) {
            return base + path;
        }
        return base + File.separator + path;
    }
}
