/*
 * Binds a verification-code screen to an activity's views. It shows the mobile number, hands
 * sending of text or voice codes to SendCodePresenter, and enables the confirm button only when
 * the code is exactly six characters. The host supplies one click listener for all buttons through
 * setListener. It reads mobile, code and code id back from here, and stopTimer is passed through
 * to the presenter.
 */
package com.mirito.shopmall.user.login.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.vellalix.common.base.BaseActivity;
import com.vellalix.commonbusiness.tools.SendCodePresenter;
import com.alvovo.tools.utils.StringUtil;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.widget.VerificationCodeEditView;

public class LoginVerifyView {
    private Activity activity;
    private SendCodePresenter sendCodePresenter;

    TextView mobileText;
    TextView getCodeButton;
    VerificationCodeEditView codeEditView;
    TextView voiceCodeButton;
    TextView confirmButton;

    /**
     * The activity's layout must already contain these view ids, because they are looked up here.
     * An empty mobile leaves the text view as laid out, and getMobile later returns whatever that
     * view shows.
     */
    public LoginVerifyView(Activity activity, String mobile) {
        this.activity = activity;
        mobileText = this.activity.findViewById(R.id.tv_validate_mobile);
        getCodeButton = this.activity.findViewById(R.id.tv_get_verification_code);
        codeEditView = this.activity.findViewById(R.id.et_dynamic_login_code);
        voiceCodeButton = this.activity.findViewById(R.id.tv_get_voice_code);
        confirmButton = this.activity.findViewById(R.id.btn_confirm);

        sendCodePresenter = new SendCodePresenter(this.activity, getCodeButton, voiceCodeButton);
        sendCodePresenter.setOnSendCodeSuccessListener(sendCodeListener);
        if (!StringUtil.isEmpty(mobile)) {
            mobileText.setText(mobile);
        }
    }

    /**
     * Once a code has been sent, focus moves into the code field so it can be typed straight away.
     */
    private SendCodePresenter.OnSendCodeSuccessListener sendCodeListener = new SendCodePresenter.OnSendCodeSuccessListener() {
        @Override
        public void onSuccess() {
            codeEditView.focusInput();
        }
    };

    private TextWatcher codeTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only exactly six trimmed characters enable confirm. For example, five gives a
            // disabled button with half-transparent white text (alpha 0x80), and six gives a solid
            // white one.
            boolean enabled = getCode().length() == 6;
            confirmButton.setEnabled(enabled);
            confirmButton.setTextColor(enabled ? Color.WHITE : 0x80FFFFFF);
        }
    };

    public void setListener(View.OnClickListener onClickListener) {
        getCodeButton.setOnClickListener(onClickListener);
        voiceCodeButton.setOnClickListener(onClickListener);
        confirmButton.setOnClickListener(onClickListener);
        // The watcher goes into the code view's own externalWatcher field rather than
        // addTextChangedListener. Until setListener runs, code edits do not touch the confirm
        // button.
        codeEditView.externalWatcher = codeTextWatcher;
    }

    public void setLoading(boolean isLoading) {
        // Confirm is disabled while loading. The activity must be a BaseActivity here, because it
        // is cast to one to show or hide the progress dialog.
        confirmButton.setEnabled(!isLoading);
        ((BaseActivity) this.activity).setProgersssDialogVisible(isLoading);
    }

    public void requestCode(boolean isVoiceCode) {
        sendCodePresenter.getCode(isVoiceCode, getMobile());
    }

    public String getMobile() {
        return mobileText.getText().toString().trim();
    }

    public String getCode() {
        return codeEditView.getText().toString().trim();
    }

    public String getCodeId() {
        return sendCodePresenter.getCodeId();
    }

    public void stopTimer() {
        sendCodePresenter.stopTimer();
    }
}
