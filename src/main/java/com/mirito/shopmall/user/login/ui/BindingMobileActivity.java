/*
 * Shows a screen that binds a mobile number after a WeChat login and then finishes logging in.
 * Typing a number that passes ValidateUtils.isMobileNo starts an account-existence check. Sending
 * a code and pressing bind both require accountExists, and without it they open a dialog that
 * leads to NewSetPasswordActivity. Pressing bind runs a fixed chain: validate the code, post the
 * WeChat bind, call validate-login, then load the user detail. A non-null detail is stored, the
 * main screen is opened, and this activity and LoginActivity are closed. Pressing back before
 * login completes clears the stored token.
 */
package com.mirito.shopmall.user.login.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenderix.router.ZenderixRouter;
import com.vellalix.RouterRules;
import com.vellalix.common.agentbean.Arg;
import com.vellalix.common.agentbean.BooleanResult;
import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.dialog.DefaultNoticeDialog;
import com.vellalix.common.rsbean.UserDetailVO;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.vellalix.commonbusiness.tools.AccountExistPresenter;
import com.vellalix.commonbusiness.tools.SendCodePresenter;
import com.vellalix.commonbusiness.tools.UserDetailPresenter;
import com.vellalix.commonbusiness.tools.ValidateCodePresenter;
import com.vellalix.person.activity.request.RQDataBase;
import com.alvovo.tools.utils.ExitApplication;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.alvovo.tools.utils.ValidateUtils;
import com.mirito.shopmall.user.login.ApiUrls;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.model.LoginMethod;
import com.mirito.shopmall.user.login.rqbean.WeChatBind;
import com.mirito.shopmall.user.login.widget.VerificationCodeEditView;
import com.teldalia.analytics.EvenBaseArg;
import com.teldalia.analytics.YJPAgent;

import java.util.HashMap;
import java.util.Map;

public class BindingMobileActivity extends BaseActivity {
    /**
     * Matches the NewSetPasswordActivity result in onActivityResult. No other request code is
     * handled there.
     */
    private static final int REQUEST_CODE_SET_PASSWORD = 4097;
    private EditText mobileEdit;
    private TextView getCodeView;
    private TextView voiceCodeView;
    private VerificationCodeEditView codeEdit;
    private TextView bindButton;
    /**
     * accountExists holds the existence reply for lastCheckedMobile. loggedIn and returnedFromSetPassword
     * only steer the back-press cleanup and toast.
     */
    private boolean accountExists, returnedFromSetPassword, loggedIn;
    /**
     * The trimmed mobile number sent in the most recent existence check. updateButtonState
     * compares against it so that the same number is not checked again.
     */
    private String lastCheckedMobile;
    private SendCodePresenter sendCodePresenter;
    private SendCodePresenter.OnSendCodeSuccessListener sendCodeSuccessListener = new SendCodePresenter.OnSendCodeSuccessListener() {
        @Override
        public void onSuccess() {
            // Once a code has been sent, focus moves to the code input so the user can type it
            // right away.
            codeEdit.focusInput();
        }
    };
    /**
     * bindListeners attaches this one watcher to both the mobile field and the code field, so any
     * edit to either field re-runs updateButtonState.
     */
    private TextWatcher mobileTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateButtonState();
        }
    };

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_binding_mobile);
        // The views must be found before listeners are bound and before SendCodePresenter is given
        // getCodeView and voiceCodeView.
        initViews();
        bindListeners();
        sendCodePresenter = new SendCodePresenter(mContext, getCodeView, voiceCodeView);
        sendCodePresenter.setOnSendCodeSuccessListener(sendCodeSuccessListener);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_get_verification_code) {
            sendVerificationCode(true);
        } else if (id == R.id.tv_get_voice_code) {
            sendVerificationCode(false);
        } else if (id == R.id.btn_binding) {
            reload();
        }
    }

    /**
     * messageCode is true for the SMS code view and false for the voice code view. Either way no
     * code is sent until the account check has reported that the number exists.
     */
    private void sendVerificationCode(boolean messageCode) {
        if (!accountExists) {
            showRegisterDialog();
            return;
        }
        sendCodePresenter.getCode(messageCode, getMobile());
    }

    /**
     * The bind button ends up here. This starts a chain in which each step starts the next from
     * its success callback: code validation, bindWeChat, validateLogin and loadUserDetail.
     */
    public void reload() {
        if (!accountExists) {
            showRegisterDialog();
            return;
        }
        // Loading disables the bind button and shows the progress dialog. A failure at any step in
        // the chain, or the end of loadUserDetail, turns it off again.
        setLoading(true);
        final String dynamic_code = getVerifyCode();
        // The code ID comes from the latest send by sendCodePresenter, so the code checked must be
        // the one sent most recently.
        String identifyingCodeId = sendCodePresenter.getCodeId();
        ValidateCodePresenter presenter = new ValidateCodePresenter(mContext);
        presenter.validate(dynamic_code, identifyingCodeId, getMobile(), new ValidateCodePresenter.OnValidateCodeEndListener() {
            @Override
            public void onValidateCodeEnd(boolean success) {
                if (!success) {
                    setProgersssDialogVisible(false);
                    setLoading(false);
                    ToastUtils.show(mContext, "验证码不正确或已失效");
                    return;
                }
                bindWeChat();
            }
        });
    }

    /**
     * Reads the token, mobile number, code and code ID again at call time and places the
     * WeChatBind in RQDataBase.data. Success moves on to validateLogin, and failure records a
     * failed login event and shows a toast.
     */
    private void bindWeChat() {
        final String openId = Util_V1_V2.getToken(mContext);
        String codeId = sendCodePresenter.getCodeId();
        final WeChatBind bind = new WeChatBind(openId, getMobile(), getVerifyCode(), codeId);
        RQDataBase data = new RQDataBase(mContext);
        data.data = bind;
        String url = ApiUrls.USER_WE_CHAT_BIND.getUrl(mContext);
        ApiUtils.postNoToken(mContext, url, data, new BaseModelCallback<RSBase>() {
            @Override
            public void success(RSBase response) {
                validateLogin(bind.mobileNo);
            }

            @Override
            public void failed(int errorKind, Exception e, RSBase errorModel) {
                recordLoginResult(bind.mobileNo, false);
                setLoading(false);
                // The toast follows the same order used elsewhere: errorKind 1 gives the network
                // string, then the server's desc, then the generic service string.
                if (errorKind == 1) {
                    ToastUtils.show(mContext, R.string.nonetwork_v2);
                } else if (errorModel != null && !StringUtil.isEmpty(errorModel.desc)) {
                    ToastUtils.show(mContext, errorModel.desc);
                } else {
                    ToastUtils.show(mContext, R.string.serviceexp_v2);
                }
            }
        });
    }

    /**
     * Sends a Login_LoginResult analytics event for the Login page with the WE_CHAT method, the
     * mobile number, and the BooleanResult value matching success.
     */
    private void recordLoginResult(String mobileNo, boolean success) {
        int isSuccess = success ? BooleanResult.SUCCESS.result : BooleanResult.FALSE.result;
        Arg arg = new Arg.Builder().put("LoginMethod", LoginMethod.WE_CHAT.method).put("LoginMobileNo", mobileNo).put("IsSuccess", isSuccess).build();
        Map<String, Object> map = arg.getArgs();
        EvenBaseArg evenBaseArg = new EvenBaseArg("Login_LoginResult", "登录结果", map);
        evenBaseArg.setPageID("Login");
        YJPAgent.onEvent(evenBaseArg);
    }

    /**
     * Posts to VALIDATE_LOGIN with a null body through ApiUtils.post rather than postNoToken. The
     * login result is recorded only after this call replies, so a bind that succeeds but fails
     * here still counts as a failed login.
     */
    private void validateLogin(final String mobileNo) {
        String url = ApiUrls.VALIDATE_LOGIN.getUrl(mContext);
        ApiUtils.post(mContext, url, null, new BaseModelCallback<RSBase>() {
            @Override
            public void success(RSBase response) {
                recordLoginResult(mobileNo, true);
                // Loading stays on through this step, and loadUserDetail turns it off.
                loadUserDetail();
            }

            @Override
            public void failed(int errorKind, Exception e, RSBase errorModel) {
                recordLoginResult(mobileNo, false);
                setLoading(false);
                if (errorKind == 1) {
                    ToastUtils.show(mContext, R.string.nonetwork_v2);
                } else if (errorModel != null && !StringUtil.isEmpty(errorModel.desc)) {
                    ToastUtils.show(mContext, errorModel.desc);
                } else {
                    ToastUtils.show(mContext, R.string.serviceexp_v2);
                }
            }
        });
    }

    private void loadUserDetail() {
        UserDetailPresenter presenter = new UserDetailPresenter(mContext);
        presenter.userDetail(new UserDetailPresenter.OnUserDetailEndListener() {
            @Override
            public void onEnd(UserDetailVO userDetailVO) {
                // Loading is turned off for every outcome, but a null detail leaves the user on
                // this screen with no message and loggedIn still false.
                setLoading(false);
                if (userDetailVO != null) {
                    SPStorage.setUserDetail(mContext, userDetailVO);
                    trackUserProfile(userDetailVO);
                    // loggedIn must be true from here on so that a later back press does not clear
                    // the token.
                    loggedIn = true;
                    ZenderixRouter.getClient(mContext).build(RouterRules.CI_MAIN_START_MAIN_ACTIVITY).navigate();
                    finish();
                    // LoginActivity instances are closed as well, so going back from the main
                    // screen does not return to the login flow.
                    ExitApplication.getInstance().finishActivities(LoginActivity.class);
                }
            }
        });
    }

    /**
     * Offers registration. Confirming opens NewSetPasswordActivity with the current trimmed number
     * and waits for its result under REQUEST_CODE_SET_PASSWORD, and cancelling only closes the
     * dialog.
     */
    private void showRegisterDialog() {
        DefaultNoticeDialog noticeDialog = new DefaultNoticeDialog(mContext);
        noticeDialog.setTitle("温馨提示");
        noticeDialog.setContent("您还不是优品会员，是否立即注册");
        noticeDialog.setCancelClick("取消", null);
        noticeDialog.setSureClick("立即注册", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NewSetPasswordActivity.class);
                intent.putExtra(NewSetPasswordActivity.EXTRA_MOBILE, getMobile());
                startActivityForResult(intent, REQUEST_CODE_SET_PASSWORD);
            }
        });
        noticeDialog.show();
    }

    private void initViews() {
        super.init("绑定手机号");
        mobileEdit = findViewById(R.id.et_mobile_bind);
        getCodeView = findViewById(R.id.tv_get_verification_code);
        codeEdit = findViewById(R.id.et_dynamic_login_code);
        voiceCodeView = findViewById(R.id.tv_get_voice_code);
        bindButton = findViewById(R.id.btn_binding);
    }

    private void bindListeners() {
        mobileEdit.addTextChangedListener(mobileTextWatcher);
        // The code field gets the same watcher through its externalWatcher field, so typing the
        // code also updates the button state.
        codeEdit.externalWatcher = mobileTextWatcher;
        getCodeView.setOnClickListener(this);
        voiceCodeView.setOnClickListener(this);
        bindButton.setOnClickListener(this);
    }

    private void setLoading(boolean loading) {
        bindButton.setEnabled(!loading);
        setProgersssDialogVisible(loading);
    }

    /**
     * Runs on every edit. For example, typing a new valid number starts one existence check. Later
     * edits to the code with that number unchanged only recolor the get-code view, using
     * 0xFFF53935 when the account exists and 0xFF999999 otherwise, and only while
     * sendCodePresenter.canSend() is true. An invalid number always gets 0xFF999999.
     */
    private void updateButtonState() {
        String mobile = getMobile();
        if (ValidateUtils.isMobileNo(mobile)) {
            if (!mobile.equals(lastCheckedMobile)) {
                checkAccountExists();
            } else {
                if (sendCodePresenter.canSend()) {
                    getCodeView.setTextColor(accountExists ? 0xFFF53935 : 0xFF999999);
                }
            }
        } else {
            getCodeView.setTextColor(0xFF999999);
        }
        int codeNum = getVerifyCode().length();
        // Enabling needs a mobile that passes ValidateUtils.isMobileNo and exactly 6 trimmed code
        // characters. It does not wait for the account check.
        boolean enable = ValidateUtils.isMobileNo(mobile) && (codeNum == 6);
        bindButton.setEnabled(enable);
    }

    private void checkAccountExists() {
        // Only the reply about the number last asked about sets accountExists, which is false
        // until it arrives.
        final String mobile = lastCheckedMobile = mobileEdit.getText().toString().trim();
        // Resetting to false before the request keeps codes from being sent and binding from
        // starting while the reply is pending.
        accountExists = false;
        AccountExistPresenter presenter = new AccountExistPresenter(mContext);
        presenter.validate(lastCheckedMobile, new AccountExistPresenter.OnAccountExistListener() {
            @Override
            public void onAccountValidateEnd(int errorCode, boolean exists) {
                // A stale reply is dropped. For example, the user checks number A and then types
                // B, and A's reply comes after B was asked about. Then mobile is A and
                // lastCheckedMobile is B, so A's reply is ignored.
                if (!mobile.equals(lastCheckedMobile)) {
                    return;
                }
                accountExists = exists;
                getCodeView.setTextColor(accountExists ? 0xFFF53935 : 0xFF999999);
            }
        });
    }

    /**
     * Trimmed so that leading or trailing spaces do not affect validation or the comparison with
     * lastCheckedMobile.
     */
    private String getMobile() {
        return mobileEdit.getText().toString().trim();
    }

    private String getVerifyCode() {
        // Trimmed text, so the six-character test in updateButtonState counts only the code
        // itself.
        return codeEdit.getText().toString().trim();
    }

    private void trackUserProfile(UserDetailVO userDetailVO) {
        if (userDetailVO != null) {
            Map<String, Object> profiles = new HashMap<>();
            profiles.put("mobileno", userDetailVO.getMobileNo());
            profiles.put("cityname", userDetailVO.getJiupiCity());
            profiles.put("appversion", Util_V1_V2.getApkVersion(mContext));
            profiles.put("systemversion", Build.VERSION.RELEASE);
            profiles.put("cityID", userDetailVO.getCityId());
            profiles.put("deviceinfo", Build.BRAND);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and super.onActivityResult is called only in that case. A
        // null intent or a missing EXTRA_LOGIN_SUCCESS counts as not logged in, and then this
        // screen just finishes. A successful login instead opens the main screen and closes
        // LoginActivity too.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SET_PASSWORD) {
                // Set so that a later back press does not show the cancel-binding toast.
                returnedFromSetPassword = true;
                boolean isLoginSuccess = data != null ? data.getBooleanExtra(NewSetPasswordActivity.EXTRA_LOGIN_SUCCESS, false) : false;
                if (!isLoginSuccess) {
                    finish();
                } else {
                    ZenderixRouter.getClient(mContext).build(RouterRules.CI_MAIN_START_MAIN_ACTIVITY).navigate();
                    finish();
                    ExitApplication.getInstance().finishActivities(LoginActivity.class);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Unless login completed here, the stored token is cleared with the
        // ApiConstants.LoginType.未登录 type. The cancel toast is skipped after a return from
        // NewSetPasswordActivity.
        if (!loggedIn) {
            SPStorage.clearToken(mContext, ApiConstants.LoginType.未登录.loginType);
            if (!returnedFromSetPassword)
                ToastUtils.show(mContext, "取消绑定");
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy before onSubCreate created the presenter. Stopping the
        // timer ends its countdown before the views are torn down.
        if (sendCodePresenter != null) {
            sendCodePresenter.stopTimer();
        }
        super.onDestroy();
    }
}
