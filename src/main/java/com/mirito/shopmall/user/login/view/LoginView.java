/*
 * Drives the login screen of a BaseActivity, switching between password and code login. It keeps
 * the login button, the clear buttons and the hotline text in step with what is typed. The
 * constructor finds every view, creates the send-code and account-exist presenters, starts in
 * password mode, and fetches register settings to build the hotline text. bindListeners then
 * routes clicks and key events to LoginActivity and attaches the text watchers. The selected state
 * of the password tab is the mode flag that the login-button and clear-button checks read. In code
 * mode, every login-button check also looks up whether the typed mobile has an account, and caches
 * the answer for isAccountExist.
 */
package com.mirito.shopmall.user.login.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.base.BaseWebViewActivity;
import com.vellalix.common.model.WebModel;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.NavigationBarUtils;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.common.tools.Util_V2;
import com.vellalix.commonbusiness.businessmodel.RegisterSetting;
import com.vellalix.commonbusiness.tools.AccountExistPresenter;
import com.vellalix.commonbusiness.tools.BaseApiUrlPresenter;
import com.vellalix.commonbusiness.tools.RegisterSettingPresenter;
import com.vellalix.commonbusiness.tools.SendCodePresenter;
import com.vellalix.main.presenter.GetSettingValuePresenter;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ValidateUtils;
import com.mirito.component.developmodel.DevelopModel;
import com.mirito.component.developmodel.activity.SwitchAuthUrlActivity;
import com.mirito.component.developmodel.api.OnAuthUrlSwitchListener;
import com.mirito.component.developmodel.datavo.AuthUrlVo;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.ui.LoginActivity;
import com.mirito.shopmall.user.login.widget.VerificationCodeEditView;

public class LoginView {
    TextView passwordLoginTab;
    TextView codeLoginTab;
    EditText mobileEdit;
    ImageView clearMobileButton;
    TextView getCodeButton;
    FrameLayout passwordLayout;
    EditText passwordEdit;
    ImageView clearPasswordButton;
    ImageView togglePasswordButton;
    VerificationCodeEditView codeEdit;
    TextView voiceCodeButton;
    LinearLayout codeLayout;
    TextView loginButton;
    TextView resetPasswordButton;
    TextView registerButton;
    TextView serviceTelephoneText;
    TextView touristsButton;
    ImageView weixinButton;
    TextView privacyPolicyText;
    TextView devSwitchUrlButton;

    private BaseActivity activity;
    private boolean accountExists;
    private SendCodePresenter sendCodePresenter;
    private AccountExistPresenter accountExistPresenter;
    private SpannableString passwordErrorHint;

    /**
     * The back layout is hidden only when the base view model has one. showPasswordLogin runs
     * here, before bindListeners, so the first layout is set up before any watcher is attached.
     */
    public LoginView(BaseActivity activity) {
        this.activity = activity;
        activity.init("登录");
        if (this.activity.baseViewModel.layout_back != null) {
            this.activity.baseViewModel.layout_back.setVisibility(View.GONE);
        }
        passwordLoginTab = this.activity.findViewById(R.id.tv_login_type_password);
        codeLoginTab = this.activity.findViewById(R.id.tv_login_type_code);
        mobileEdit = this.activity.findViewById(R.id.et_mobile_login);
        clearMobileButton = this.activity.findViewById(R.id.iv_clear_mobile);
        getCodeButton = this.activity.findViewById(R.id.tv_get_verification_code);
        passwordLayout = this.activity.findViewById(R.id.layout_password);
        passwordEdit = this.activity.findViewById(R.id.et_password_login);
        clearPasswordButton = this.activity.findViewById(R.id.pw_clear);
        togglePasswordButton = this.activity.findViewById(R.id.img_switch_login);
        codeEdit = this.activity.findViewById(R.id.et_dynamic_login_code);
        voiceCodeButton = this.activity.findViewById(R.id.tv_get_voice_code);
        codeLayout = this.activity.findViewById(R.id.layout_validate_code);
        loginButton = this.activity.findViewById(R.id.btn_login);
        resetPasswordButton = this.activity.findViewById(R.id.tv_resetpassword_login);
        registerButton = this.activity.findViewById(R.id.tv_toregister_login);
        serviceTelephoneText = this.activity.findViewById(R.id.tv_national_service_telephone);
        touristsButton = this.activity.findViewById(R.id.tv_tourists_login);
        weixinButton = this.activity.findViewById(R.id.iv_weixin_login);
        privacyPolicyText = this.activity.findViewById(R.id.tv_privacy_policy);
        devSwitchUrlButton = this.activity.findViewById(R.id.btn_dev_switch_url);
        sendCodePresenter = new SendCodePresenter(this.activity, getCodeButton, voiceCodeButton);
        sendCodePresenter.setOnSendCodeSuccessListener(sendCodeListener);
        accountExistPresenter = new AccountExistPresenter(this.activity);
        showPasswordLogin();
        highlightTouristsText();

        // The hotline text is built when the settings call ends. On failure or a null setting, the
        // setting saved in SPStorage is used instead. If that is also null, showServiceHint
        // formats an empty number.
        RegisterSettingPresenter presenter = new RegisterSettingPresenter(this.activity);
        presenter.getAppSetting(new RegisterSettingPresenter.OnRegisterSettingEndListener() {

            @Override
            public void onEnd(boolean isSuccess, RegisterSetting setting) {
                if (!isSuccess || setting == null) {
                    setting = SPStorage.getSetting(LoginView.this.activity);
                }
                showServiceHint(setting);
            }
        });
    }

    /**
     * After a code is sent, the code field takes focus for input.
     */
    private SendCodePresenter.OnSendCodeSuccessListener sendCodeListener = new SendCodePresenter.OnSendCodeSuccessListener() {
        @Override
        public void onSuccess() {
            codeEdit.focusInput();
        }
    };

    /**
     * Renders the privacy-policy string resource as HTML. A tap opens BaseWebViewActivity with a
     * WebModel passed under the web_data extra.
     */
    public void showPrivacyPolicy() {
        String content = activity.getResources().getString(R.string.login_privacy_policy);
        privacyPolicyText.setText(Html.fromHtml(content));
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BaseWebViewActivity.class);
                WebModel model = new WebModel();
                model.setTitle("示例商城隐私政策");

                String privacyUrl = ApiUrls.隐私政策.getPrivacyPolicyUrl();
                model.setUrl(privacyUrl);
                // Inside the listener, this is the anonymous click listener, so the recorded
                // source is that listener's class name, not LoginView's.
                model.setSource(this.getClass().getName());
                intent.putExtra("web_data", model);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The environment switch button is shown only when ApiUrls.VERSION_TYPE is non-zero, and is
     * hidden otherwise. Tapping it opens SwitchAuthUrlActivity. The choice made there comes back
     * through the static DevelopModel.authUrlSwitchListener set here, which the next
     * setupDevSwitch call replaces.
     */
    public void setupDevSwitch() {
        if (ApiUrls.VERSION_TYPE != 0) {
            devSwitchUrlButton.setVisibility(View.VISIBLE);
            devSwitchUrlButton.setText("切换\n环境");
            DevelopModel.authUrlSwitchListener = new OnAuthUrlSwitchListener() {
                @Override
                public void onAuthUrlSwitched(AuthUrlVo authUrl) {
                    // A null choice is ignored. Otherwise the application context is used for
                    // three steps in order: apply the new auth URL, fetch the base API URL again,
                    // and reload the no-token settings once that fetch ends, whether or not it
                    // succeeded.
                    if (authUrl != null) {
                        String msg = "成功切换到" + authUrl.name + "环境";
                        final Context context = activity.getApplicationContext();
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        Util_V2.switchAuthUrl(context, authUrl);
                        BaseApiUrlPresenter baseApiUrlPresenter = new BaseApiUrlPresenter(context);
                        baseApiUrlPresenter.getApiUrl(new BaseApiUrlPresenter.OnBaseApiUrlListener() {
                            @Override
                            public void onEnd(boolean isSuccess) {
                                GetSettingValuePresenter getSettingValuePresenter = new GetSettingValuePresenter(context);
                                getSettingValuePresenter.getNoTokenSettingValue();
                            }
                        });
                    }
                }
            };
            devSwitchUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SwitchAuthUrlActivity.class);
                    activity.startActivity(intent);
                }
            });
        } else {
            devSwitchUrlButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every click listener, the password key listener and both focus listeners point at the given
     * LoginActivity or at this view. The focus listeners are needed because each clear button
     * shows only while its own field has focus. The code field takes its watcher through
     * externalWatcher rather than addTextChangedListener.
     */
    public void bindListeners(final LoginActivity activity) {
        passwordLoginTab.setOnClickListener(activity);
        codeLoginTab.setOnClickListener(activity);
        clearMobileButton.setOnClickListener(activity);
        clearPasswordButton.setOnClickListener(activity);
        togglePasswordButton.setOnClickListener(activity);
        passwordEdit.setOnKeyListener(activity);
        getCodeButton.setOnClickListener(activity);
        voiceCodeButton.setOnClickListener(activity);
        loginButton.setOnClickListener(activity);
        resetPasswordButton.setOnClickListener(activity);
        registerButton.setOnClickListener(activity);
        weixinButton.setOnClickListener(activity);
        touristsButton.setOnClickListener(activity);
        serviceTelephoneText.setOnClickListener(activity);
        mobileEdit.addTextChangedListener(mobileWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
        codeEdit.externalWatcher = codeWatcher;
        mobileEdit.setOnClickListener(activity);
        passwordEdit.setOnClickListener(activity);
        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearMobileVisibility();
            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearPasswordVisibility();
            }
        });
    }

    /**
     * Selecting the password tab sets the mode that isPasswordLogin, updateLoginButton and the
     * clear-button checks read. The login button's BELOW rule is pointed at the password layout
     * only when its params are RelativeLayout params; any other params leave it in place.
     */
    public void showPasswordLogin() {
        passwordLoginTab.setSelected(true);
        codeLoginTab.setSelected(false);
        getCodeButton.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.GONE);
        resetPasswordButton.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        if (loginButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_password);
        }
        updateClearMobileVisibility();
        updateLoginButton();
    }

    /**
     * The mirror of password mode: the login button is anchored below the code layout, and reset
     * and register are hidden. The clear-mobile button ends up hidden, because its check requires
     * the password tab. The closing updateLoginButton in this mode also starts an account lookup.
     */
    public void showCodeLogin() {
        passwordLoginTab.setSelected(false);
        codeLoginTab.setSelected(true);
        getCodeButton.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        if (loginButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_validate_code);
        }
        resetPasswordButton.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        updateClearMobileVisibility();
        updateLoginButton();
    }

    /**
     * The tag holds whether the password is currently shown, and a null tag counts as hidden. For
     * example, on the first tap the tag is null, so hide is false; the tag becomes true, the text
     * shows plainly and the visible icon is set. The next tap reverses all three. The cursor is
     * then placed after the last character.
     */
    public void togglePasswordVisibility() {
        boolean hide = false;
        Object value = passwordEdit.getTag();
        if (value != null && (boolean) value) {
            hide = true;
        }
        passwordEdit.setTag(!hide);
        TransformationMethod method = !hide ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
        passwordEdit.setTransformationMethod(method);
        int img = !hide ? R.drawable.login_ic_visible : R.drawable.login_ic_hidden;
        togglePasswordButton.setImageResource(img);
        int length = getPassword().length();
        passwordEdit.setSelection(length);
    }

    public void requestCode(boolean isVoiceCode) {
        sendCodePresenter.getCode(isVoiceCode, getMobile());
    }

    /**
     * The answer arrives by callback and counts only while the mobile asked about is still typed.
     * isAccountExist() returns the last answer that counted, which is false until one arrives.
     */
    private void checkAccountExist() {
        final String mobile = getMobile();
        accountExistPresenter.validate(mobile, new AccountExistPresenter.OnAccountExistListener() {

            @Override
            public void onAccountValidateEnd(int what, boolean isAccountExist) {
                if (mobile.equals(getMobile())) {
                    accountExists = isAccountExist;
                }
            }
        });
    }

    public String getMobile() {
        return mobileEdit.getText().toString().trim();
    }

    /**
     * A null or empty mobile puts the cursor at 0; otherwise the cursor goes after the last
     * character. Once listeners are bound, setting the text also runs mobileWatcher.
     */
    public void setMobile(String mobile) {
        mobileEdit.setText(mobile);
        int length = TextUtils.isEmpty(mobile) ? 0 : mobile.length();
        mobileEdit.setSelection(length);
    }

    /**
     * The password is not trimmed, unlike mobile and code, so surrounding spaces stay part of it.
     * updateLoginButton trims only for its blank check.
     */
    public String getPassword() {
        return passwordEdit.getText().toString();
    }

    public void setPassword(String password) {
        passwordEdit.setText(password);
        updateClearPasswordVisibility();
    }

    public String getCode() {
        return codeEdit.getText().toString().trim();
    }

    public String getCodeId() {
        return sendCodePresenter.getCodeId();
    }

    public boolean isAccountExist() {
        return accountExists;
    }

    /**
     * Keeps the text after the first full-width colon and removes dashes. With no colon, indexOf
     * gives -1 and the whole text is kept. For example, "label：123-4567-890" gives
     * "tel:1234567890".
     */
    public String getServiceTelephoneUri() {
        String phoneNumber = serviceTelephoneText.getText().toString().trim();
        int index = phoneNumber.indexOf("：");
        phoneNumber = phoneNumber.substring(index + 1, phoneNumber.length());
        phoneNumber = phoneNumber.replaceAll("-", "");
        return "tel:" + phoneNumber;
    }

    public boolean isPasswordLogin() {
        return passwordLoginTab.isSelected();
    }

    private TextWatcher mobileWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Login can be enabled only at exactly 11 characters, which runs the full check. Any
            // other length disables it at once without checking the rest.
            if (s.length() == 11) {
                updateLoginButton();
            } else {
                setLoginEnabled(false);
            }
            // The get-code text turns red at exactly 11 characters and grey at any other length.
            getCodeButton.setTextColor(s.length() == 11 ? 0xFFF53935 : 0xFF999999);
            updateClearMobileVisibility();
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty password disables login at once. Any text runs the full check, which also
            // validates the mobile.
            if (s.length() > 0) {
                updateLoginButton();
            } else {
                setLoginEnabled(false);
            }
            updateClearPasswordVisibility();
        }
    };

    private TextWatcher codeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Six characters is the only code length that runs the full check; every other length
            // disables login.
            if (s.length() == 6) {
                updateLoginButton();
            } else {
                setLoginEnabled(false);
            }
        }
    };

    private void updateClearMobileVisibility() {
        // The clear-mobile button shows only in password mode, while the field has focus and the
        // trimmed mobile is non-empty.
        boolean show = passwordLoginTab.isSelected() && mobileEdit.hasFocus() && !TextUtils.isEmpty(getMobile());
        clearMobileButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateClearPasswordVisibility() {
        boolean show = passwordLoginTab.isSelected() && passwordEdit.hasFocus() && !TextUtils.isEmpty(getPassword());
        clearPasswordButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Password mode needs a mobile accepted by ValidateUtils.isMobileNo and a password that is not
     * blank after trimming. Code mode needs an accepted mobile and exactly six code characters.
     */
    private void updateLoginButton() {
        boolean enabled = true;
        String mobile = getMobile().trim();
        if (passwordLoginTab.isSelected()) {
            String password = getPassword().trim();
            if (!ValidateUtils.isMobileNo(mobile) || password.equals("")) {
                enabled = false;
            }
        } else {
            // Each call in code mode sends an account lookup for the current mobile, even when the
            // button ends up disabled. Its answer feeds isAccountExist.
            checkAccountExist();
            String code = getCode();
            if (!ValidateUtils.isMobileNo(mobile) || code.length() != 6) {
                enabled = false;
            }
        }
        setLoginEnabled(enabled);
    }

    public void setLoginEnabled(boolean enable) {
        loginButton.setEnabled(enable);
    }

    /**
     * Colours the last four characters of the trimmed tourists label blue. The label needs at
     * least four characters, or setSpan receives a negative start.
     */
    private void highlightTouristsText() {
        String content = touristsButton.getText().toString().trim();
        int color = 0xFF0094FE;
        SpannableString spannableString = new SpannableString(content);
        int length = content.length();
        spannableString.setSpan(new ForegroundColorSpan(color), length - 4, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        touristsButton.setText(spannableString);
    }

    /**
     * Formats a number longer than seven characters as 3-4-rest and leaves shorter ones as they
     * are. For example, 4001234567 becomes 400-1234-567. With no setting or no number, the
     * formatted number is empty.
     */
    private void showServiceHint(RegisterSetting setting) {
        String content = activity.getResources().getString(R.string.login_server_phone);
        StringBuilder phoneStringBuilder = new StringBuilder();
        if (setting != null && !StringUtil.isEmpty(setting.customServiceMobileNo)) {
            String phone = setting.customServiceMobileNo;
            if (phone.length() > 7) {
                phoneStringBuilder.append(phone.substring(0, 3));
                phoneStringBuilder.append("-");
                phoneStringBuilder.append(phone.substring(3, 7));
                phoneStringBuilder.append("-");
                phoneStringBuilder.append(phone.substring(7));
            } else {
                phoneStringBuilder.append(phone);
            }
        }
        content = String.format(content, phoneStringBuilder.toString());

        String passwordHint = "您输入的密码不正确，是否立即找回密码？\n全国客服热线:" + phoneStringBuilder.toString();
        SpannableString spannableString = new SpannableString(content);
        passwordErrorHint = new SpannableString(passwordHint);
        // Both spans cover the last N characters, where N is the length of the formatted number,
        // so the number must end each text. For 400-1234-567, the final 12 characters are
        // coloured.
        int end = content.length();
        int start = end - phoneStringBuilder.toString().length();
        int hintEnd = passwordHint.length();
        int hintStart = hintEnd - phoneStringBuilder.toString().length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF0094FE);
        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordErrorHint.setSpan(colorSpan, hintStart, hintEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The clickable span goes only on the password-error hint, not on the visible hotline
        // text. Tapping it dials the number parsed back out of serviceTelephoneText.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFF0094FE);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getServiceTelephoneUri()));
                activity.startActivity(intent);
            }
        };
        passwordErrorHint.setSpan(clickableSpan, hintStart, hintEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        serviceTelephoneText.setText(spannableString);
    }

    /**
     * Returns null until the settings callback has run showServiceHint.
     */
    public SpannableString getPasswordErrorHint() {
        return passwordErrorHint;
    }

    /**
     * Decides from the decor height and the visible frame whether to request the soft keyboard. It
     * does so only when the visible frame's bottom reaches at least the decor height minus the
     * navigation bar height. For example, with a decor of 2000 px and a bar of 100 px, a bottom of
     * 1900 shows the keyboard and a bottom of 1200 does not. The request is posted to the view 100
     * ms later.
     */
    public void showKeyboard(final View view) {
        if (activity != null) {
            int visibleDecorViewHeight = this.activity.getWindow().getDecorView().getHeight();
            Rect r = new Rect();
            this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            if (!(visibleDecorViewHeight - NavigationBarUtils.getNavigationBarHeightIfRoom(this.activity) > r.bottom)) {
                final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    view.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            inputMethodManager.showSoftInput(view, 0);
                        }
                    }, 100);
                }
            }
        }

    }
}
