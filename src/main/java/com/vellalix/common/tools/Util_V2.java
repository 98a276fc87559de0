/*
 * Saves the new auth-center URL first and only then calls ApiUrls.loadAuthUrl.
 */
package com.vellalix.common.tools;

import android.content.Context;

import com.mirito.component.developmodel.datavo.AuthUrlVo;

public class Util_V2 {

    /** 切换认证中心地址并保存 */
    public static void switchAuthUrl(Context context, AuthUrlVo vo) {
        SPStorage.setAuthUrl(context, vo.url);
        ApiUrls.loadAuthUrl(context);
    }
}
