/*
 * Each subclass instance registers the service interface returned by initService into
 * ZenderixRouter's registry.
 */
package com.zenderix.router;

/** 组件注册：把组件的服务接口登记到路由 */
public abstract class CmptRegisterBase {

    public CmptRegisterBase(String bundleName) {
        ZenderixRouter.register(initService());
    }

    /**
     * Called from the base constructor before the subclass's own fields are set, so it must not
     * depend on them.
     */
    public abstract Class initService();
}
