/*
 * Holds the controls of the password-reset screen and keeps their enabled states in step with what
 * the user types, while the activity handles the clicks. The constructor finds the views and
 * builds the two presenters. bindListeners must then be called to route clicks and key events to
 * the ResetPasswordActivity and to attach the watchers. A valid 11-digit number enables the code
 * button and starts an account check whose answer sets accountExists, which sendVerificationCode
 * requires. refreshResetButton recomputes the reset button from the fields: a valid number, both
 * passwords at least six characters long and a six-character code.
 */
package com.mirito.shopmall.user.login.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellalix.common.base.BaseActivity;
import com.vellalix.commonbusiness.tools.AccountExistPresenter;
import com.vellalix.commonbusiness.tools.SendCodePresenter;
import com.alvovo.tools.utils.ToastUtils;
import com.alvovo.tools.utils.ValidateUtils;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.ui.ResetPasswordActivity;
import com.mirito.shopmall.user.login.widget.VerificationCodeEditView;

/**
 * 重置密码界面视图
 */
public class ResetPasswordView {

    /**
     * Must also be a BaseActivity, because setLoading casts it.
     */
    private Activity activity;

    // 重置时所需控件
    EditText mobileEdit;
    /**
     * Enabled only while the mobile field holds 11 characters that pass ValidateUtils.isMobileNo.
     * It is also handed to SendCodePresenter.
     */
    TextView getCodeButton;
     /**
      * Its text changes reach codeWatcher through the externalWatcher field, not through an added
      * listener.
      */
     VerificationCodeEditView codeEdit;
     EditText passwordEdit;
    EditText confirmPasswordEdit;
    TextView resetButton;
     /**
      * Its tag holds the current visibility as a Boolean, and a missing tag counts as hidden.
      */
     ImageView passwordVisibleIcon;
     TextView voiceCodeButton;
     TextView callTelephoneView;


    private AccountExistPresenter accountExistPresenter;
    private SendCodePresenter sendCodePresenter;

    /**
     * Starts false and is cleared at the start of every account check. Codes are therefore refused
     * until a fresh answer says the number is registered.
     */
    private boolean accountExists;

    public ResetPasswordView(Activity activity) {
        this.activity = activity;
        //初始化找回密码界面
        mobileEdit = activity.findViewById(R.id.et_mobile_resetpwd);
        getCodeButton = activity.findViewById(R.id.tv_get_verification_code);
        codeEdit = activity.findViewById(R.id.et_dynamic_login_code);
        voiceCodeButton = activity.findViewById(R.id.tv_get_voice_code);
        passwordEdit = activity.findViewById(R.id.et_password_resetpwd);
        passwordVisibleIcon = activity.findViewById(R.id.iv_switch_pwd_visible);
        confirmPasswordEdit = activity.findViewById(R.id.et_again_register_pwd);
        resetButton = activity.findViewById(R.id.btn_resetpwd);
        callTelephoneView = activity.findViewById(R.id.tv_call_telephone);

        accountExistPresenter = new AccountExistPresenter(this.activity);
        // Both code buttons go to the presenter. Its success callback moves focus into the code
        // cells.
        sendCodePresenter = new SendCodePresenter(this.activity,getCodeButton,voiceCodeButton);
        sendCodePresenter.setOnSendCodeSuccessListener(sendCodeSuccessListener);

        // The reset button starts disabled, with faded text, until the watchers find every field
        // filled.
        setResetButtonEnabled(false);
    }

    /**
     * Must run after the constructor; until it runs no watcher is attached, so the reset button
     * stays disabled.
     */
    public void bindListeners(ResetPasswordActivity activity) {

        // 重置密码界面
        getCodeButton.setOnClickListener(activity);
        voiceCodeButton.setOnClickListener(activity);

        passwordVisibleIcon.setOnClickListener(activity);
        resetButton.setOnClickListener(activity);
        callTelephoneView.setOnClickListener(activity);

        mobileEdit.addTextChangedListener(mobileWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
        // Both password fields share one watcher and one focus listener, and the focus listener
        // tells them apart by view id.
        confirmPasswordEdit.addTextChangedListener(passwordWatcher);
        // Assigned as a field; VerificationCodeEditView calls only its afterTextChanged.
        codeEdit.externalWatcher = codeWatcher;

        mobileEdit.setOnFocusChangeListener(focusChangeListener);
        passwordEdit.setOnFocusChangeListener(focusChangeListener);
        confirmPasswordEdit.setOnFocusChangeListener(focusChangeListener);

        // Only the confirmation field forwards key events to the activity.
        confirmPasswordEdit.setOnKeyListener(activity);
    }

    /**
     * 显示或隐藏密码
     */
    public void togglePasswordVisible() {
        Object tag = passwordVisibleIcon.getTag();
        // A null tag is read as hidden. For example, the first call reads false, stores true,
        // shows the visible icon and switches both fields to plain text; the next call reverses
        // all three.
        boolean oldState = tag != null && (boolean) tag;
        passwordVisibleIcon.setTag(!oldState);
        int imageResId = oldState ? R.drawable.login_ic_hidden : R.drawable.login_ic_visible;
        passwordVisibleIcon.setImageResource(imageResId);

        TransformationMethod method = oldState ?
                PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance();
        passwordEdit.setTransformationMethod(method);
        confirmPasswordEdit.setTransformationMethod(method);

        // Swapping the transformation method can move the cursor, so both cursors are put back at
        // the length of the trimmed text.
        passwordEdit.setSelection(getPassword().length());
        confirmPasswordEdit.setSelection(getConfirmPassword().length());
    }

    /**
     * 发送验证码
     */
    public void sendVerificationCode(boolean isSendVoiceCode) {
        // 账号未注册时不发送
        if (!accountExists) {
            ToastUtils.show(activity, "该号码未被注册，暂不能发送验证码");
            return;
        }
        sendCodePresenter.getCode(isSendVoiceCode,getMobile());
    }


    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only loss of focus is checked; gaining focus does nothing in any branch.
            if (v.getId() == R.id.et_mobile_resetpwd) {
                if (!hasFocus) {
                    String mobile = getMobile();
                    // An empty number gets no warning.
                    if (mobile.equals(""))
                        return;
                    // 输入框失去焦点时对格式进行验证
                    if (!ValidateUtils.isMobileNo(mobile)) {
                        ToastUtils.show(activity, R.string.login_mobile_is_error);
                        return;
                    }
                }
            } else if (v.getId() == R.id.et_password_resetpwd || v.getId() == R.id.et_again_register_pwd) {
                if (!hasFocus) {
                    //失去焦点时 验证密码长度
                    String password = v.getId() == R.id.et_password_resetpwd ? getPassword() : getConfirmPassword();
                    // This only warns and does not block. An empty value passes silently, and the
                    // 6–18 range is enforced again when the reset is submitted.
                    if (password.length() > 0 && (password.length() < 6 || password.length() > 18)) {
                        ToastUtils.show(activity, "密码长度请控制在6-18位！");
                        return;
                    }
                }
            }
        }
    };
    private SendCodePresenter.OnSendCodeSuccessListener sendCodeSuccessListener = new SendCodePresenter.OnSendCodeSuccessListener() {
        @Override
        public void onSuccess() {
            // After a code is sent, focus moves to the code cells, and focusInput raises the
            // keyboard shortly afterwards.
            codeEdit.focusInput();
        }
    };


    private TextWatcher mobileWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 此处是onChange事件，监听输入的手机号码
            if (s.length() == 11) {
                // 输入量为11时，则进行有效性验证
                boolean isMobileRight = ValidateUtils.isMobileNo(s.toString());
                // Example: typing the eleventh digit of a number that passes isMobileNo gives the
                // button its opaque color, enables it and starts validateAccount. A number that
                // fails the check is shown grey and disabled, and the reset button is left as it
                // was.
                getCodeButton.setTextColor(isMobileRight ? 0xfff53935 : 0xff999999);
                getCodeButton.setEnabled(isMobileRight);
                // 验证账号是否存在
                if (isMobileRight) {
                    validateAccount();
                }
            } else {
                // Any other length, such as after deleting one digit, disables both buttons;
                // accountExists keeps its last value.
                getCodeButton.setTextColor(0xff999999);
                getCodeButton.setEnabled(false);
                setResetButtonEnabled(false);
            }
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // s is whichever password field changed, and refreshResetButton then checks both. For
            // example, a 6-character password with a 3-character confirmation still leaves the
            // button disabled.
            if (s.length() >= 6) {
                refreshResetButton();
            } else {
                setResetButtonEnabled(false);
            }
        }
    };

    private TextWatcher codeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The raw code must have exactly 6 characters here, and refreshResetButton checks the
            // trimmed length again.
            if (s.length() == 6) {
                refreshResetButton();
            } else {
                setResetButtonEnabled(false);
            }
        }
    };

    private void validateAccount() {
        // Captured so that the callback can tell whether another number has been typed since the
        // check began.
        final String mobile = getMobile();
        // Until this number's answer arrives, no code is sent.
        accountExists = false;
        accountExistPresenter.validate(mobile, new AccountExistPresenter.OnAccountExistListener() {
            @Override
            public void onAccountValidateEnd(int state, boolean exist) {
                // For this state, or an answer about a number no longer typed, accountExists stays
                // as it is and the button keeps its state.
                if (state == AccountExistPresenter.AccountExistState.不正确.state || !mobile.equals(getMobile())) {
                    return;
                }
                accountExists = exist;
                if (!accountExists) {
                    ToastUtils.show(activity, "该手机号尚未注册");
                }
                // The button is recomputed from the fields alone; accountExists is read by
                // sendVerificationCode and isAccountExist, not here.
                refreshResetButton();
            }

        });
    }

    private void refreshResetButton() {
        String mobile = getMobile();
        String password = getPassword();
        String confirmPassword = getConfirmPassword();
        String verificationCode = getVerificationCode();
        // The passwords are checked here only for a minimum of 6 characters; the 18-character
        // limit is only warned about when a field loses focus.
        boolean enabled = ValidateUtils.isMobileNo(mobile) &&
                password.length() >= 6 &&
                confirmPassword.length() >= 6 &&
                verificationCode.length() == 6;

        setResetButtonEnabled(enabled);
    }

    public String getMobile() {
        // Every getter trims, so leading or trailing spaces never count toward the length checks.
        return mobileEdit.getText().toString().trim();
    }

    public String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    public String getConfirmPassword() {
        return confirmPasswordEdit.getText().toString().trim();
    }

    public String getVerificationCode() {
        return codeEdit.getText().toString().trim();
    }

    public String getCodeId() {
        return sendCodePresenter.getCodeId();
    }

    /**
     * 设置界面加载等待
     *
     * @param visible true 正在加载时，不可再次点击
     */
    public void setLoading(boolean visible) {
        // When loading ends, the button is re-enabled directly rather than through
        // refreshResetButton.
        resetButton.setEnabled(!visible);
        ((BaseActivity)activity).setProgersssDialogVisible(visible);
    }

    public boolean isAccountExist() {
        return accountExists;
    }

    public void setResetButtonEnabled(boolean enabled) {
        resetButton.setEnabled(enabled);
        // Enabled shows opaque white text, and disabled uses alpha 0x80, about half-transparent
        // white.
        resetButton.setTextColor(enabled ? 0xffffffff : 0x80ffffff);
    }


    /**
     * 停止倒计时
     */
    public void stopTimer() {
        sendCodePresenter.stopTimer();
    }
}
