// Stand-in for the host app's main bundle (not part of the login bundle): registers MainService with the router.
package com.vellalix.main.bundle;

import com.vellalix.main.MainService;
import com.zenderix.router.CmptRegisterBase;

public class Register extends CmptRegisterBase {

    public Register(String bundleName) {
        super(bundleName);
    }

    @Override
    public Class initService() {
        return MainService.class;
    }
}
