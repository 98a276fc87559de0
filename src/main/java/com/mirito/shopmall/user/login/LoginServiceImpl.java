/*
 * Carries out the METHOD routes of LoginService by building the login Intent or driving
 * NewLoginPresenter, then turns its results into router callbacks or screen changes. The WeChat
 * path records an analytics event for each login result. On success it calls
 * AppStartUtil.startApp, broadcasts a login action and closes the calling activity.
 */
package com.mirito.shopmall.user.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zenderix.router.RouterCallback;
import com.vellalix.common.agentbean.Arg;
import com.vellalix.common.agentbean.BooleanResult;
import com.mirito.shopmall.user.login.model.LoginMethod;
import com.mirito.shopmall.user.login.presenter.NewLoginPresenter;
import com.mirito.shopmall.user.login.ui.BindingMobileActivity;
import com.mirito.shopmall.user.login.ui.LoginActivity;
import com.mirito.shopmall.user.login.utils.AppStartUtil;
import com.teldalia.analytics.EvenBaseArg;
import com.teldalia.analytics.YJPAgent;

import java.util.Map;

public class LoginServiceImpl {

    public void getLoginActivityIntent(RouterCallback<Intent> callback, Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (callback != null) {
            callback.callback(new RouterCallback.Result<>(intent));
        }
    }

    /**
     * Runs the stored refresh-token login. The callback is called without a null check, so it must
     * be supplied; it gets code 0, an empty message and the two flags as a boolean array.
     */
    public void doLogin(final RouterCallback<boolean[]> callback, final Activity activity) {
        new NewLoginPresenter(activity).login(new NewLoginPresenter.OnEndListener() {
            @Override
            public void onLoginResult(boolean needCheckCode, boolean success) {
                boolean[] loginResults = new boolean[2];
                loginResults[0] = needCheckCode;
                loginResults[1] = success;
                RouterCallback.Result result = new RouterCallback.Result<>(0, "", loginResults);
                callback.callback(result);
            }
        });

    }

    /**
     * Exchanges a WeChat authorization code; the outcome is acted on by starting or closing
     * screens rather than through the router callback.
     */
    public void newLoginPresenterLogin(RouterCallback callback, final Activity activity, String code) {
        new NewLoginPresenter(activity).loginWithOAuth(code, new NewLoginPresenter.OnAuthEndListener() {
            @Override
            public void onAuthResult(boolean alreadyBound) {
                if (alreadyBound) {
                    wxLogin(activity);
                } else {
                    // An account not yet bound to a phone number goes to BindingMobileActivity,
                    // and the current screen is closed.
                    Intent intent = new Intent(activity, BindingMobileActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }

            @Override
            public void onLoginResult(boolean needCheckCode, boolean success) {
                // The result is logged before branching, so failures are recorded too; a failed
                // login only closes the activity.
                authLoginAgent(success);

                if (success) {
                    wxLogin(activity);
                } else {
                    activity.finish();
                }
            }
        });
    }

    private void wxLogin(final Activity activity) {
        AppStartUtil.startApp(activity, false);
        activity.sendBroadcast(new Intent("com.mirito.shopmall.user.login.wxloginreceiver"));
        // new Handler() uses the calling thread's Looper; the activity closes 500 ms after the
        // broadcast instead of at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 500);
    }

    private void authLoginAgent(boolean isSuccess) {
        int result = isSuccess ? BooleanResult.SUCCESS.result : BooleanResult.FALSE.result;
        Map args = new Arg.Builder().put("LoginMethod", LoginMethod.WE_CHAT.method).put(
                "IsSuccess", result).build().getArgs();
        EvenBaseArg logArg = new EvenBaseArg("Login_LoginResult", "登录结果", args);
        logArg.setPageID("Login");
        YJPAgent.onEvent(logArg);
    }
}
