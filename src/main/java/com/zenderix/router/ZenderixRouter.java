/*
 * Static registry that maps the simple names of service interfaces to their classes.
 * CmptRegisterBase fills it and RouterRequest reads it. getClient wraps either a Context or a
 * support Fragment so that routed activities start from the right host.
 */
package com.zenderix.router;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/** 组件路由：zenderix://<服务接口名>/<方法名>?<参数>=<值>&... */
public class ZenderixRouter {

    /**
     * A second registration under the same simple name replaces the first.
     */
    static final Map<String, Class> services = new HashMap<>();

    static void register(Class service) {
        services.put(service.getSimpleName(), service);
    }

    public static Client getClient(Context context) {
        return new Client(context);
    }

    public static Client getClient(Fragment fragment) {
        return new Client(fragment);
    }
}
