/*
 * Starts the app in a fixed order. AppConfig is initialised first so later code can use
 * getInstance. Then the auth-center URL is loaded, then every component named in
 * login_bundle_names is registered by reflection. Last, the business API URL is requested.
 */
package com.mirito.shopmall.user.login;

import android.app.Application;

import com.alvovo.tools.utils.AppConfig;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.commonbusiness.tools.BaseApiUrlPresenter;

/**
 * 应用启动：配置、认证中心地址、各组件注册到路由、取业务接口地址
 */
public class LoginApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(this);
        ApiUrls.loadAuthUrl(this);
        // 组件框架按名字创建每个组件的 <组件>.bundle.Register
        for (String name : getResources().getStringArray(R.array.login_bundle_names)) {
            try {
                Class.forName(name + ".bundle.Register").getConstructor(String.class).newInstance(name);
            } catch (Exception e) {
                // A missing or failing Register class stops startup rather than letting the app
                // run with a component unregistered.
                throw new RuntimeException(e);
            }
        }
        new BaseApiUrlPresenter(this).getApiUrl(null);
    }
}
