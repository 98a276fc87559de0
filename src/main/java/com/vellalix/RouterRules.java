/*
 * Route URI strings for calls into MainService. The templated ones are filled with String.format.
 * For example, loginType 2 and isRegister true give loginType=2&isRegister=true&userDetail=
 * followed by the raw JSON.
 */
package com.vellalix;

/** 组件间的路由规则 */
public class RouterRules {

    public static final String CI_MAIN_START_MAIN_ACTIVITY = "zenderix://MainService/startMainActivity";

    public static final String CI_MAIN_START_MAIN_ACTIVITY_CLEAR_LIST = "zenderix://MainService/startMainActivityClearList";

    /** loginType, isRegister, userDetail（原样 JSON） */
    public static final String CI_GET_APP_SETTING = "zenderix://MainService/getAppSetting?loginType=%d&isRegister=%b&userDetail=%s";

    /** location（URL 编码的 JSON）, "requestCode", 请求码 */
    public static final String CI_START_YJP_MAP_ACTIVITY_FOR_RESULT = "zenderix://MainService/startMapActivityForResult?location=%s&%s=%d";
}
