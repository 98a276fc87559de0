/*
 * Declares the login bundle's router entry points. The annotations bind each call to an
 * implementation class: ACTIVITY entries open LoginActivity or ModifyPasswordActivity, and METHOD
 * entries point at LoginServiceImpl, whose methods have the same names and parameter order.
 * Register returns this interface from initService, and every value travels under the key named in
 * its RouterParam.
 */
package com.mirito.shopmall.user.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenderix.router.RouterCallback;
import com.zenderix.router.RouterService;
import com.zenderix.router.annotations.RouterImp;
import com.zenderix.router.annotations.RouterParam;
import com.zenderix.router.annotations.RouterType;
import com.zenderix.router.rule.RuleType;
import com.mirito.shopmall.user.login.ui.LoginActivity;
import com.mirito.shopmall.user.login.ui.ModifyPasswordActivity;

public interface LoginService extends RouterService {

    /**
     * The boolean goes under params_tourists_back_login; the four login entries differ only in
     * starting from a Context or a Fragment and in the ForResult naming.
     */
    @RouterImp(impClass = LoginActivity.class)
    @RouterType(RuleType.ACTIVITY)
    void startLoginActivity(RouterCallback callback, @RouterParam("context") Context context, @RouterParam(
            "params_tourists_back_login") boolean isTouristsBackLogin);

    @RouterImp(impClass = LoginActivity.class)
    @RouterType(RuleType.ACTIVITY)
    void startLoginActivityForResult(RouterCallback callback, @RouterParam("context") Context context, @RouterParam(
            "params_tourists_back_login") boolean isTouristsBackLogin);

    /**
     * Fragment variants still pass the fragment under the key "context".
     */
    @RouterImp(impClass = LoginActivity.class)
    @RouterType(RuleType.ACTIVITY)
    void fragmentStartLoginActivity(RouterCallback callback, @RouterParam("context") Fragment fragment, @RouterParam(
            "params_tourists_back_login") boolean isTouristsBackLogin);

    @RouterImp(impClass = LoginActivity.class)
    @RouterType(RuleType.ACTIVITY)
    void fragmentStartLoginActivityForResult(RouterCallback callback, @RouterParam("context") Fragment fragment, @RouterParam(
            "params_tourists_back_login") boolean isTouristsBackLogin);

    @RouterImp(impClass = ModifyPasswordActivity.class)
    @RouterType(RuleType.ACTIVITY)
    void fragmentStartModifyPasswordActivity(RouterCallback callback, @RouterParam("context") Fragment fragment);

    @RouterImp(impClass = LoginServiceImpl.class)
    @RouterType(RuleType.METHOD)
    void getLoginActivityIntent(RouterCallback<Intent> callback, @RouterParam("context") Context context);

    /**
     * The callback receives a two-element array from LoginServiceImpl: index 0 is the
     * security-check flag and index 1 is whether the refresh-token login succeeded.
     */
    @RouterImp(impClass = LoginServiceImpl.class)
    @RouterType(RuleType.METHOD)
    void doLogin(RouterCallback<boolean[]> callback, @RouterParam("context") Activity context);

    @RouterImp(impClass = LoginServiceImpl.class)
    @RouterType(RuleType.METHOD)
    void newLoginPresenterLogin(RouterCallback callback, @RouterParam("context") Activity activity, @RouterParam(
            "code") String code);

}
