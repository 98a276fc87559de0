/*
 * Registers the login bundle under its given name, logs that name at error level and offers
 * LoginService as the bundle's router interface.
 */
package com.mirito.shopmall.user.login.bundle;

import android.util.Log;

import com.zenderix.router.CmptRegisterBase;
import com.mirito.shopmall.user.login.LoginService;

public class Register extends CmptRegisterBase {

    public Register(String bundleName) {
        super(bundleName);

        Log.e("atlas", "Register bundleName : " + bundleName);
    }

    @Override
    public Class initService() {
        return LoginService.class;
    }
}
