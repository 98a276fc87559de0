/*
 * Carries the picked environment back to the app. A caller sets the static listener, starts
 * SwitchAuthUrlActivity for a result with code 404, and forwards its own onActivityResult here.
 * This class then reads the AuthUrlVo from the auth_url_vo extra.
 */
package com.mirito.component.developmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mirito.component.developmodel.api.OnAuthUrlSwitchListener;
import com.mirito.component.developmodel.datavo.AuthUrlVo;

/**
 * 开发用：切换认证中心环境
 */
public class DevelopModel {
    /**
     * 选中环境后的回调，后设置的覆盖先设置的
     */
    public static OnAuthUrlSwitchListener authUrlSwitchListener;

    /**
     * 以 404 启动 SwitchAuthUrlActivity 时，在 onActivityResult 里把选中的环境交给回调
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
        // Cancelled results, other request codes, missing data and a missing listener are all
        // ignored silently.
        if (requestCode == 404 && resultCode == Activity.RESULT_OK && data != null && authUrlSwitchListener != null) {
            AuthUrlVo vo = (AuthUrlVo) data.getSerializableExtra("auth_url_vo");
            if (vo != null) {
                authUrlSwitchListener.onAuthUrlSwitched(vo);
            }
        }
    }
}
