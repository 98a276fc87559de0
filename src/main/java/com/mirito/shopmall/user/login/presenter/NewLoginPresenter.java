/*
 * Runs four login paths: stored refresh token, password, SMS code and WeChat OAuth. Each posts
 * without a token to an auth-center URL and handles the reply in a callback object. A successful
 * reply stores the login data or new token; onLoginSuccess then fetches the user details, saves
 * them and requests app settings through the router, after which the listener gets
 * onLoginResult(false, true). Failures end in onLoginResult with result false, most with a toast.
 * Entry points set endListener or authEndListener and the callbacks read them later, so one
 * instance should run one login at a time.
 */
package com.mirito.shopmall.user.login.presenter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenderix.router.ZenderixRouter;
import com.zenderix.router.RouterCallback;
import com.zenderix.router.uri.ZenderixUri;
import com.vellalix.RouterRules;
import com.vellalix.common.agentbean.YJPAgentManager;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.callback.ModelCallback;
import com.vellalix.common.callback.YJPModelCallback;
import com.vellalix.common.rsbean.UserDetailVO;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.ApiErrCode;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.businessmodel.OAuthLogin;
import com.vellalix.commonbusiness.businessmodel.RQCodeLogin;
import com.vellalix.commonbusiness.businessmodel.RQOAuthLogin;
import com.vellalix.commonbusiness.businessmodel.RQRefreshToken;
import com.vellalix.commonbusiness.businessmodel.RQUserLogin;
import com.vellalix.commonbusiness.businessmodel.RSRefreshToken;
import com.vellalix.commonbusiness.businessmodel.RSUserLogin;
import com.vellalix.commonbusiness.common.bean.resp.BatchSettingVO;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.vellalix.commonbusiness.tools.UserDetailPresenter;
import com.vellalix.coupons.CouponsLoadPresenter;
import com.google.gson.Gson;
import com.alvovo.tools.okhttp.utils.LogUtils;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.R;

public class NewLoginPresenter {

    private Activity activity;
    /**
     * Set by every entry point except loginWithOAuth; onLoginSuccess checks it before
     * authEndListener.
     */
    private OnEndListener endListener;
    private OnAuthEndListener authEndListener;
    /**
     * Starts as the stored login type. Each explicit login overwrites it before sending, and it is
     * then saved with the login data and put into the app-settings route.
     */
    private int loginType;

    public NewLoginPresenter(Activity activity) {
        this.activity = activity;
        this.loginType = SPStorage.getLoginType(activity);
    }

    public void login(@NonNull OnEndListener endListener) {
        this.endListener = endListener;
        String refreshToken = SPStorage.getRefreshToken(activity);
        // Only a session that is neither LoginType.未登录 nor LoginType.游客 and has a refresh token is
        // refreshed; otherwise the listener gets (false, false) at once, before any request.
        if (loginType != ApiConstants.LoginType.未登录.loginType && loginType != ApiConstants.LoginType.游客.loginType
                && !StringUtil.isEmpty(refreshToken)) {
            refreshToken(refreshToken);
        } else {
            endListener.onLoginResult(false, false);
        }
    }

    private void refreshToken(@NonNull String refreshToken) {
        RQRefreshToken param = new RQRefreshToken(activity, refreshToken);
        // The start time is logged under the endpoint URL; handleRefreshToken logs the matching
        // end time on success.
        LogUtils.d("api_time_start_" + ApiUrls.刷新Token.getAuthorUrl(), String.valueOf(System.currentTimeMillis()));
        ApiUtils.postNoToken(activity, ApiUrls.刷新Token.getAuthorUrl(), param, refreshTokenCallback);
    }

    public void loginWithPassword(@NonNull String mobileNo, @NonNull String password,
            @NonNull OnPasswordListener endListener) {
        this.loginType = ApiConstants.LoginType.密码.loginType;
        this.endListener = endListener;
        RQUserLogin param = new RQUserLogin(activity);
        param.mobileNo = mobileNo;
        param.password = password;
        // First attempt: failedCount is 0 and no toasts are shown, so a failure only reaches the
        // listener and is not counted.
        PasswordCallback callback = new PasswordCallback(ModelCallback.UrlType.认证中心url.type, mobileNo, password, 0,
                false);
        ApiUtils.postNoToken(activity, ApiUrls.会员登录.getAuthorUrl(), param, callback);
    }

    public void loginWithPasswordRetry(@NonNull String mobileNo, @NonNull String password,
            @NonNull OnPasswordListener endListener, int failedCount) {
        this.loginType = ApiConstants.LoginType.密码.loginType;
        this.endListener = endListener;
        RQUserLogin param = new RQUserLogin(activity);
        param.mobileNo = mobileNo;
        param.password = password;
        // Retry: keeps the caller's failedCount and shows error toasts; only toast-enabled
        // attempts raise the count on a wrong-credential reply.
        PasswordCallback callback = new PasswordCallback(ModelCallback.UrlType.认证中心url.type, mobileNo, password,
                failedCount, true);
        ApiUtils.postNoToken(activity, ApiUrls.会员登录.getAuthorUrl(), param, callback);
    }

    public void loginWithCode(@NonNull String mobileNo, @NonNull String smsCode, @NonNull String ticket,
            @NonNull OnEndListener endListener) {
        this.loginType = ApiConstants.LoginType.验证码.loginType;
        this.endListener = endListener;
        RQCodeLogin param = new RQCodeLogin(activity, mobileNo, smsCode, ticket);
        CodeCallback callback = new CodeCallback(ModelCallback.UrlType.认证中心url.type, mobileNo);
        ApiUtils.postNoToken(activity, ApiUrls.验证码登录.getAuthorUrl(), param, callback);
    }

    /**
     * Only authEndListener is set, so on a fresh presenter onLoginSuccess routes to it. If
     * endListener is left from an earlier call on the same instance, that listener gets the
     * user-info result instead.
     */
    public void loginWithOAuth(@NonNull String code, @NonNull OnAuthEndListener endListener) {
        this.loginType = ApiConstants.LoginType.微信.loginType;
        this.authEndListener = endListener;
        RQOAuthLogin param = new RQOAuthLogin(activity, code, "MOBILE_SHOPMALL");
        ApiUtils.postNoToken(activity, ApiUrls.OAuth登陆.getAuthorUrl(), param, oauthCallback);
    }

    private void onLoginSuccess() {
        if (endListener != null) {
            userInfo(endListener);
        } else if (authEndListener != null) {
            userInfo(authEndListener);
        }
    }

    /**
     * Fetches details for an already logged-in user; a null listener clears endListener and sends
     * no request.
     */
    public void getUserInfo(OnEndListener endListener) {
        this.endListener = endListener;
        if (endListener != null) {
            userInfo(endListener);
        }
    }

    private void userInfo(@NonNull OnEndListener endListener) {
        // Stored so that the detail callback and requestAppSettings, which read the field, report
        // to this listener; for OAuth it is the auth listener.
        this.endListener = endListener;
        new UserDetailPresenter(activity).userDetail(new UserDetailPresenter.OnUserDetailEndListener() {

            @Override
            public void onEnd(UserDetailVO userDetailVO) {
                // With details, the flow continues to app settings, which reports success; only a
                // null result reports failure here.
                if (userDetailVO != null) {
                    SPStorage.setUserDetail(activity, userDetailVO);
                    Util_V1_V2.setChangeCity(activity, false);
                    requestAppSettings(userDetailVO, false);
                    YJPAgentManager.setYJPAgentUserIdAndCityId(activity, userDetailVO);
                } else {
                    NewLoginPresenter.this.endListener.onLoginResult(false, false);
                }
            }
        });
    }

    private void requestAppSettings(UserDetailVO userDetail, boolean isRegister) {
        // The route rule is filled with loginType, isRegister and the user details as JSON, in
        // that order.
        ZenderixUri uri = new ZenderixUri(String.format(RouterRules.CI_GET_APP_SETTING, loginType, isRegister,
                new Gson().toJson(userDetail)));
        ZenderixRouter.getClient(activity).build(uri).navigate(new RouterCallback<BatchSettingVO>() {
            @Override
            public void callback(Result<BatchSettingVO> result) {
                // Success is reported whatever the settings result holds.
                endListener.onLoginResult(false, true);
            }
        });
    }

    public interface OnEndListener {

        /**
         * 登录结果
         * 
         * @param isSecurityRisk 是否需要安全风险验证
         * @param result 是否登录成功
         */
        void onLoginResult(boolean isSecurityRisk, boolean result);
    }

    /**
     * The password listener also gets onPasswordResult with the new failure count after a
     * wrong-credential reply on a retry.
     */
    public interface OnPasswordListener extends OnEndListener {

        void onPasswordResult(boolean result, int failedCount);
    }

    /**
     * onAuthResult(false) tells the caller the WeChat account is not bound yet; the login data is
     * already stored by then.
     */
    public interface OnAuthEndListener extends OnEndListener {

        void onAuthResult(boolean result);
    }

    /**
     * Shared by every refresh call on this instance; it reads endListener at reply time.
     */
    private YJPModelCallback<RSRefreshToken> refreshTokenCallback = new YJPModelCallback<RSRefreshToken>(
            ModelCallback.UrlType.认证中心url.type) {

        @Override
        public void success(RSBase rsBase) {
            handleRefreshToken((RSRefreshToken) rsBase);
        }

        // A reply without data counts as failure. With data, the new token is saved and analytics
        // reporting is set up before the user details are fetched.
        protected void handleRefreshToken(RSRefreshToken rsBase) {
            // 刷新Token成功
            if (rsBase.data != null) {
                LogUtils.d("api_time_end_" + ApiUrls.刷新Token.getAuthorUrl(), String.valueOf(System.currentTimeMillis()));
                Util_V1_V2.setToken(activity, rsBase.data.token);
                YJPAgentManager.setYJPAgentReport(activity);
                onLoginSuccess();
            } else {
                endListener.onLoginResult(false, false);
            }
        }

        // The listener is told first, then one toast is shown: errType 1 means no network;
        // otherwise the server desc if present, else a generic error.
        @Override
        public void failed(int errType, Exception e, RSBase rsBase) {
            endListener.onLoginResult(false, false);
            if (errType == 1) {
                ToastUtils.show(activity, R.string.nonetwork_v2);
            } else if (rsBase != null && !StringUtil.isEmpty(rsBase.desc)) {
                ToastUtils.show(activity, rsBase.desc);
            } else {
                ToastUtils.show(activity, R.string.serviceexp_v2);
            }
        }
    };

    /**
     * Keeps the number used for the SMS login so it can be compared with the stored user name.
     */
    class CodeCallback extends YJPModelCallback<RSUserLogin> {

        private String mobileNo;

        public CodeCallback(int urlType, String mobileNo) {
            super(urlType);
            this.mobileNo = mobileNo;
        }

        @Override
        public void success(RSBase rsBase) {
            handleCodeLogin((RSUserLogin) rsBase);
        }

        protected void handleCodeLogin(RSUserLogin rsBase) {
            // 登录成功
            if (rsBase.data != null) {
                SPStorage.setLoginData(activity, loginType, rsBase.data);
                String username = Util_V1_V2.getUserName(activity);
                // No stored name: save the number. Different number: save it and clear the saved
                // password, so the previous account's password is not kept for this one. Same
                // number: both stay.
                if (StringUtil.isEmpty(username)) {
                    Util_V1_V2.setUserName(activity, mobileNo);
                }
                // 账号变化(手机号不相等)
                else if (!mobileNo.equals(username)) {
                    Util_V1_V2.setUserName(activity, mobileNo);
                    Util_V1_V2.setPwd(activity, "");
                }
                onLoginSuccess();
            }
            // 登录失败
            else {
                endListener.onLoginResult(false, false);
            }
        }

        /**
         * Same toast order as the refresh failure, but showing rsBase.message instead of desc.
         */
        @Override
        public void failed(int errType, Exception e, RSBase rsBase) {
            endListener.onLoginResult(false, false);
            if (errType == 1) {
                ToastUtils.show(activity, R.string.nonetwork_v2);
            } else if (rsBase != null && !StringUtil.isEmpty(rsBase.message)) {
                ToastUtils.show(activity, rsBase.message);
            } else {
                ToastUtils.show(activity, R.string.serviceexp_v2);
            }
        }
    }

    /**
     * Carries one attempt's credentials, its running failure count and whether errors are shown as
     * toasts.
     */
    class PasswordCallback extends YJPModelCallback<RSUserLogin> {

        private String mobileNo;
        private String password;
        private int failedCount;
        private boolean showErrorToast;

        public PasswordCallback(int urlType, String mobileNo, String password, int failedCount, boolean showErrorToast) {
            super(urlType);
            this.mobileNo = mobileNo;
            this.password = password;
            this.failedCount = failedCount;
            this.showErrorToast = showErrorToast;
        }

        @Override
        public void success(RSBase rsBase) {
            handlePasswordLogin((RSUserLogin) rsBase);
        }

        protected void handlePasswordLogin(RSUserLogin rsBase) {
            // 登录成功
            if (rsBase.data != null) {
                // The credentials are saved only after the server accepts them; onLoginSuccess
                // starts the detail request, and then the coupon cache is cleared.
                SPStorage.setLoginData(activity, loginType, rsBase.data);
                Util_V1_V2.setUserName(activity, mobileNo);
                Util_V1_V2.setPwd(activity, password);
                onLoginSuccess();

                // 清除优惠券缓存
                CouponsLoadPresenter.getInstance().clearCache(activity);
            }
            // 登录失败
            else {
                endListener.onLoginResult(false, false);
            }
        }

        @Override
        public void failed(int errType, Exception e, RSBase rsBase) {
            boolean isSecurityRisk = false;
            // A message equal to ApiErrCode.安全风险验证码验证.errCode marks a security check. The listener
            // gets that flag as its first argument, and no toast is shown.
            if (rsBase != null && TextUtils.equals(ApiErrCode.安全风险验证码验证.errCode, rsBase.getMessage())) {
                isSecurityRisk = true;
            }
            endListener.onLoginResult(isSecurityRisk, false);
            if (showErrorToast && !isSecurityRisk) {
                if (errType == 1) {
                    ToastUtils.show(activity, R.string.nonetwork_v2);
                } else if (rsBase == null || StringUtil.isEmpty(rsBase.message)) {
                    ToastUtils.show(activity, R.string.serviceexp_v2);
                } else if ("登录失败，账号或密码错误".equals(rsBase.message)) {
                    failedCount++;
                    if (endListener instanceof OnPasswordListener) {
                        ((OnPasswordListener) endListener).onPasswordResult(false, failedCount);
                    }
                    if (failedCount < 2) {
                        ToastUtils.show(activity, rsBase.message);
                    }
                } else {
                    ToastUtils.show(activity, rsBase.message);
                }
            }
        }
    }

    /**
     * Field callback for loginWithOAuth; it uses authEndListener directly, so that listener must
     * be set.
     */
    private BaseModelCallback<RSBaseData<OAuthLogin>> oauthCallback = new BaseModelCallback<RSBaseData<OAuthLogin>>(
            ModelCallback.UrlType.认证中心url.type) {

        @Override
        public void success(RSBase rsBase) {
            handleOAuthLogin((RSBaseData<OAuthLogin>) rsBase);
        }

        protected void handleOAuthLogin(RSBaseData<OAuthLogin> rsBase) {
            // 微信登录成功
            if (rsBase.data != null) {
                SPStorage.setLoginData(activity, loginType, rsBase.data);
                // Bound accounts continue to user details; unbound ones stop at
                // onAuthResult(false) with the login data already saved.
                if (rsBase.data.alreadyBound) {
                    onLoginSuccess();
                } else {
                    authEndListener.onAuthResult(false);
                }
            }
            // 微信登录失败
            else {
                authEndListener.onLoginResult(false, false);
            }
        }

        @Override
        public void failed(int errType, Exception e, RSBase rsBase) {
            // authEndListener gets the failure first, then the same toast order as CodeCallback is
            // used.
            authEndListener.onLoginResult(false, false);
            if (errType == 1) {
                ToastUtils.show(activity, R.string.nonetwork_v2);
            } else if (rsBase != null && !StringUtil.isEmpty(rsBase.message)) {
                ToastUtils.show(activity, rsBase.message);
            } else {
                ToastUtils.show(activity, R.string.serviceexp_v2);
            }
        }
    };
}
