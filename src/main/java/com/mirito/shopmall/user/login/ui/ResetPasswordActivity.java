/*
 * Drives the forgot-password screen: a ResetPasswordView holds the input fields and UI state,
 * while this activity sends clicks and the Enter key into one reset flow. A reset first runs local
 * checks in validateInput and records an analytics event. It then asks ValidateCodePresenter to
 * check the entered code, and only after that succeeds does it post the new password without a
 * token. resetCallback handles the server reply and reports the result. On success, the stored
 * login password is replaced when the reset mobile matches the saved user name, and the screen
 * closes.
 */
package com.mirito.shopmall.user.login.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vellalix.common.agentbean.Arg;
import com.vellalix.common.agentbean.BooleanResult;
import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.businessmodel.RegisterSetting;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.vellalix.commonbusiness.tools.RegisterSettingPresenter;
import com.vellalix.commonbusiness.tools.ValidateCodePresenter;
import com.vellalix.person.activity.request.RQDataBase;
import com.alvovo.tools.net.NetworkValidator;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.ApiUrls;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.rqbean.ForgetPassword;
import com.mirito.shopmall.user.login.view.ResetPasswordView;
import com.teldalia.analytics.EvenBaseArg;
import com.teldalia.analytics.YJPAgent;

/**
 * 重置密码界面
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnKeyListener {

    /**
     * Created in onSubCreate; every click, key and callback handler dereferences it, so it must
     * exist before any user input arrives.
     */
    private ResetPasswordView resetPasswordView;

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_reset_password);
        super.init("找回密码");
        resetPasswordView = new ResetPasswordView(this.mContext);
        // Hands this activity to the view so the activity's onClick and onKey receive the view's
        // events.
        resetPasswordView.bindListeners(this);

    }

    @Override
    public void reload() {

    }

    @Override
    public void onClick(View v) {
        // Base-class click handling runs first, before the id dispatch below.
        super.onClick(v);
        // The voice-code button passes false and the text-code button passes true to the same
        // sender.
        if (v.getId() == R.id.tv_get_voice_code) {
            this.resetPasswordView.sendVerificationCode(false);
        } else if (v.getId() == R.id.tv_get_verification_code) {
            this.resetPasswordView.sendVerificationCode(true);

        } else if (v.getId() == R.id.iv_switch_pwd_visible) {
            this.resetPasswordView.togglePasswordVisible();

        } else if (v.getId() == R.id.btn_resetpwd) {
            this.resetPassword();

        } else if (v.getId() == R.id.tv_call_telephone) {
            this.dialCustomerService();
        }
    }

    /**
     * 拨打客服电话
     */
    private void dialCustomerService() {
        // The cached setting is used when present; only a null cache triggers a server fetch, and
        // on success the dial uses the fetched setting.
        RegisterSetting setting = SPStorage.getSetting(mContext);
        if (setting == null) {
            RegisterSettingPresenter settingPresenter = new RegisterSettingPresenter(mContext);
            settingPresenter.getAppSetting(new RegisterSettingPresenter.OnRegisterSettingEndListener() {

                @Override
                public void onEnd(boolean success, RegisterSetting setting) {
                    if (success) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + setting.customServiceMobileNo));
                        startActivity(intent);

                    } else {
                        ToastUtils.show(mContext, R.string.serviceexp_v2);
                    }
                }
            });
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + setting.customServiceMobileNo));
            startActivity(intent);
        }
    }

    /**
     * 重置密码-数据验证
     *
     * @return 回参0=false，验证失败；回参0=true，验证成功,同时返回回参1=电话号码，回参2=密码, 回参3=密码确认
     */
    private Object[] validateInput() {

        // Slot 0 always holds the Boolean verdict; slots 1 to 3 stay null on every failure path,
        // so callers must test slot 0 first.
        Object[] result = new Object[4];
        if (!NetworkValidator.isNetworkAvailable(mContext)) {
            ToastUtils.show(mContext, R.string.login_network_is_not_available);
            result[0] = false;
            return result;
        }

        // 判断当前手机号是否存在
        if (!resetPasswordView.isAccountExist()) {
            ToastUtils.show(mContext, "该号码未被注册，暂不能发送验证码");
            result[0] = false;
            return result;
        }

        String mobile = resetPasswordView.getMobile();

        String password = resetPasswordView.getPassword();
        String confirmPassword = resetPasswordView.getConfirmPassword();

        if (StringUtil.isEmpty(password) || StringUtil.isEmpty(confirmPassword)) {
            ToastUtils.show(mContext, "密码不能为空");
            result[0] = false;
            return result;
        }

        // The new password must have 6-18 characters; the confirmation must match it below.
        if (password.length() < 6 || password.length() > 18 || confirmPassword.length() > 18) {
            ToastUtils.show(mContext, "密码长度请控制在6-18位！");
            result[0] = false;
            return result;
        }
        // For example, "abc123" with confirmation "abc1234" passes the length check but fails
        // here. A confirmation shorter than 6 also ends here, because the password itself is at
        // least 6.
        if (!password.equals(confirmPassword)) {
            ToastUtils.show(mContext, "两次输入的密码不相同");
            result[0] = false;
            return result;
        }
        // Only this path fills the mobile, password and confirmation slots.
        result[0] = true;
        result[1] = mobile;
        result[2] = password;
        result[3] = confirmPassword;
        return result;

    }

    /**
     * 忘记密码事件数据统计
     *
     * @param mobile 手机号
     */
    private void reportForgetPasswordEvent(String mobile) {
        // The event carries the mobile and is attributed to this screen's page id.
        Arg arg = new Arg.Builder().put("MobileNo", mobile).build();
        EvenBaseArg mEvenBaseArg = new EvenBaseArg("Login_ForgetPwd",
                "忘记密码", arg.getArgs());
        mEvenBaseArg.setPageID(getPageId());
        YJPAgent.onEvent(mEvenBaseArg);
    }

    /**
     * 重置密码
     */
    private void resetPassword() {

        // 数据输入校验
        final Object[] validateResult = this.validateInput();
        // Every return path in validateInput sets slot 0 to a Boolean, so this unboxing never
        // meets null.
        if (!(Boolean) validateResult[0]) {
            return;
        }

        // Reported before code validation, so this counts attempts even when the code later proves
        // wrong.
        this.reportForgetPasswordEvent((String) validateResult[1]);
        // Loading is switched off again in the invalid-code branch and in both resetCallback
        // methods.
        resetPasswordView.setLoading(true);

        ValidateCodePresenter validateCodePresenter = new ValidateCodePresenter(this.mContext);

        // Captured once so the request body sends the same code and id that the presenter
        // validated.
        final String verificationCode = this.resetPasswordView.getVerificationCode();
        final String codeId = this.resetPasswordView.getCodeId();
        validateCodePresenter.validate(verificationCode, codeId, this.resetPasswordView.getMobile(),
                new ValidateCodePresenter.OnValidateCodeEndListener() {
                    @Override
                    public void onValidateCodeEnd(boolean validateSuccess) {
                        // No request will follow, so the dialog, button and loading state are
                        // restored here.
                        if (!validateSuccess) {
                            ResetPasswordActivity.this.setProgersssDialogVisible(false);
                            ResetPasswordActivity.this.resetPasswordView.setResetButtonEnabled(true);
                            ToastUtils.show(ResetPasswordActivity.this.mContext, "验证码不正确或已失效");
                            resetPasswordView.setLoading(false);
                            return;
                        }

                        // Uses the mobile and password captured at validation time, not values
                        // re-read after the asynchronous check.
                        ForgetPassword forgetPassword = new ForgetPassword((String) validateResult[1],
                                (String) validateResult[2], verificationCode, codeId);
                        RQDataBase requestObj = new RQDataBase(ResetPasswordActivity.this.mContext);
                        requestObj.data = forgetPassword;
                        String url = ApiUrls.USER_RESET_PASSWORD.getUrl(ResetPasswordActivity.this.mContext);

                        // The user is not logged in at this point, so the post carries no token
                        // and resetCallback handles the reply.
                        ApiUtils.postNoToken(ResetPasswordActivity.this.mContext, url, requestObj, resetCallback);
                    }
                });
    }

    /**
     * 忘记密码数据统计
     *
     * @param mobile  手机号
     * @param success 是否成功
     */
    private void reportForgetPasswordResult(String mobile, boolean success) {
        // Maps the boolean to BooleanResult's integer codes for the IsSuccess argument.
        int result = success ? BooleanResult.SUCCESS.result : BooleanResult.FALSE.result;

        Arg arg = new Arg.Builder().put("MobileNo", mobile)
                .put("IsSuccess", result).build();
        EvenBaseArg mEvenBaseArg = new EvenBaseArg("Login_ForgetPwdResult",
                "忘记密码结果", arg.getArgs());
        mEvenBaseArg.setPageID(this.getPageId());
        YJPAgent.onEvent(mEvenBaseArg);
    }

    /**
     * Initialised with the activity instance, so it already exists when resetPassword first posts.
     */
    private BaseModelCallback<RSBase> resetCallback = new BaseModelCallback<RSBase>() {

        @Override
        public void success(RSBase response) {

            // Re-read from the view when the reply arrives, so edits made during the request
            // change what is reported and compared.
            String mobile = ResetPasswordActivity.this.resetPasswordView.getMobile();

            // 忘记密码结果统计
            ResetPasswordActivity.this.reportForgetPasswordResult(mobile, true);

            ResetPasswordActivity.this.resetPasswordView.setLoading(false);
            ToastUtils.show(ResetPasswordActivity.this.mContext, "重置密码成功");
            String userName = Util_V1_V2.getUserName(ResetPasswordActivity.this.mContext);
            // Overwrites the stored password only when the reset account is the one saved locally;
            // resetting another number leaves it alone.
            if (mobile.equals(userName)) {
                // 更新登录密码
                Util_V1_V2.setPwd(ResetPasswordActivity.this.mContext, ResetPasswordActivity.this.resetPasswordView.getPassword());
            }
            // Closing returns the user to the previous screen after a successful reset.
            ResetPasswordActivity.this.finish();
        }

        @Override
        public void failed(int failedType, Exception e, RSBase response) {

            String mobile = ResetPasswordActivity.this.resetPasswordView.getMobile();

            // 忘记密码结果统计
            ResetPasswordActivity.this.reportForgetPasswordResult(mobile, false);

            // Loading ends before any message, whatever the failure type.
            ResetPasswordActivity.this.resetPasswordView.setLoading(false);
            // 网络错误
            if (failedType == 1) {
                ToastUtils.show(ResetPasswordActivity.this.mContext, R.string.nonetwork_v2);
            } else { // 服务器内部错误
                // A non-empty server description is preferred; otherwise the generic service-error
                // text is shown.
                if (response != null && !TextUtils.isEmpty(response.desc)) {
                    ToastUtils.show(ResetPasswordActivity.this.mContext, response.desc);
                } else {
                    ToastUtils.show(ResetPasswordActivity.this.mContext, R.string.serviceexp_v2);
                }
            }
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        // Only ACTION_DOWN is handled, so one Enter press, which also yields an ACTION_UP, starts
        // one reset.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the reset starts, and only when a view supplies a
            // window token.
            if (keyboard != null && keyboard.isActive()) {
                if (v != null)
                    keyboard.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }

            resetPassword();
            // Returning true consumes the Enter key so it is not handled again.
            result = true;
        }
        return result;

    }

    @Override
    protected void onDestroy() {
        // Guarded in case the view was never created; this stops the view's timer when the
        // activity is destroyed.
        if (resetPasswordView != null)
            resetPasswordView.stopTimer();
        super.onDestroy();

    }

    @Override
    protected String getPageId() {
        // The same page id tags both analytics events sent from this screen.
        return "Login_forgetPwd";
    }

    @Override
    protected String setPageName() {
        return "忘记密码";
    }

}
