/*
 * Lists login-related endpoints as relative paths and builds each full request URL by joining the
 * path to the base address read from SPStorage.
 */
package com.mirito.shopmall.user.login;

import android.content.Context;
import android.text.TextUtils;

import com.vellalix.common.tools.SPStorage;

import java.io.File;

public enum ApiUrls {

    USER_REGISTER("User/Register"), USER_REGISTER_DISPLAY("UserInfo/ListUserPriceClass"), USER_WE_CHAT_BIND(
            "User/WeChatBind"), VALIDATE_LOGIN("UserAuthen/ValidateLogin"), USER_RESET_PASSWORD("User/ForgetPassword");

    public String apiUrl;

    private boolean testHKY = false;

    ApiUrls(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getTempUrl() {
        return "http://203.0.113.10:5600" + File.separator + apiUrl;
    }

    public String getUrl(Context context) {
        if (testHKY) {
            return getTempUrl();
        }
        String apiUrl = SPStorage.getApiUrl(context);
        // A base already ending in '/' is joined directly; otherwise File.separator, which is '/'
        // on Android, is inserted, so a base of 'api' or 'api/' both give 'api/User/Register'.
        if (!TextUtils.isEmpty(apiUrl) && apiUrl.endsWith("/")) {
            return apiUrl + this.apiUrl;
        }
        return apiUrl + File.separator + this.apiUrl;
    }
}
