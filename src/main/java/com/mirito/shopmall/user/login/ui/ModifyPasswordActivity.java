/*
 * Lets a signed-in user change the account password. onSubCreate builds a ModifyPasswordView
 * wrapper, hands this activity to its bindListeners, fills in the stored user name and disables
 * the submit button. Clicks either switch one of the three password fields between masked and
 * plain text, each tracked by its own 0/1 flag, or submit through reload. reload checks the inputs
 * locally, then posts the old and new passwords; ChangePwdCallback stores the new password and
 * closes the screen only after the server accepts it. afterTextChanged enables the submit button
 * while the edited text is 6 to 18 characters long.
 */
package com.mirito.shopmall.user.login.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.vellalix.common.base.BaseSwipBackCustomActivity;
import com.vellalix.common.base.draglistener.OnDragFinishListener;
import com.vellalix.common.callback.YJPModelCallback;
import com.vellalix.common.rqbean.ChangePassword;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.businessmodel.base.RQData;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.view.ModifyPasswordView;

public class ModifyPasswordActivity extends
        BaseSwipBackCustomActivity implements TextWatcher, OnDragFinishListener {
    /**
     * Created once in onSubCreate and dereferenced by every handler, so no handler may run before
     * onSubCreate.
     */
    private ModifyPasswordView passwordView;
    private int oldPwdVisible = 0;//0:密码不可见，1:密码可见
    private int newPwdVisible = 0;//0:密码不可见，1:密码可见
    private int newPwdConfirmVisible = 0;//0:密码不可见，1:密码可见

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        super.onSubCreate(savedInstanceState);
        setContentView(R.layout.login_activity_modify_password, this);

        // The wrapper is built only when absent, so a repeated onSubCreate keeps the same wrapper
        // and its views.
        if (passwordView == null) {
            passwordView = new ModifyPasswordView(this);
        }

        passwordView.bindListeners(this);
        init("修改密码");

        //设置默认手机号码
        String phone = Util_V1_V2.getUserName(mContext);
        passwordView.accountText.setText(phone);
        // Stays disabled until afterTextChanged sees text of 6 to 18 characters.
        passwordView.exitButton.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int etId = view.getId();
        //旧密码可见按钮事件
        if (etId == R.id.img_old_password) {
            // Each toggle flips its flag, swaps the switch image and changes the transformation
            // method together, so the flag, the icon and the masking stay in step;
            // HideReturnsTransformationMethod shows plain text and PasswordTransformationMethod
            // masks it.
            if (oldPwdVisible == 0) {
                //密码可见
                oldPwdVisible = 1;
                passwordView.oldPasswordToggle
                        .setImageResource(R.drawable.ic2_switch_on);
                passwordView.oldPasswordEdit
                        .setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
            } else {
                //密码不可见
                oldPwdVisible = 0;
                passwordView.oldPasswordToggle
                        .setImageResource(R.drawable.ic2_switch_off);
                passwordView.oldPasswordEdit
                        .setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
            }
        }
        //新密码可见按钮事件
        else if (etId == R.id.img_new_password) {
            if (newPwdVisible == 0) {
                //密码可见
                newPwdVisible = 1;
                passwordView.newPasswordToggle
                        .setImageResource(R.drawable.ic2_switch_on);
                passwordView.newPasswordEdit
                        .setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
            } else {
                //密码不可见
                newPwdVisible = 0;
                passwordView.newPasswordToggle
                        .setImageResource(R.drawable.ic2_switch_off);
                passwordView.newPasswordEdit
                        .setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
            }
        }
        //确认新密码可见按钮事件
        else if (etId == R.id.img_new_password2) {
            if (newPwdConfirmVisible == 0) {
                //密码可见状态
                newPwdConfirmVisible = 1;
                passwordView.confirmPasswordToggle
                        .setImageResource(R.drawable.ic2_switch_on);
                passwordView.confirmPasswordEdit
                        .setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
            } else {
                //密码不可见状态
                newPwdConfirmVisible = 0;
                passwordView.confirmPasswordToggle
                        .setImageResource(R.drawable.ic2_switch_off);
                passwordView.confirmPasswordEdit
                        .setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
            }
        }
        //保存修改事件
        else if (etId == R.id.btn_exit_login) {
            // The button with id btn_exit_login is the save action here and runs the full
            // validate-and-post flow.
            reload();
        }
    }

    /**
     * 修改密码
     */
    public void reload() {
        //旧密码
        final String oldpwd = passwordView.oldPasswordEdit.getText().toString();
        //新密码
        final String pwd = passwordView.newPasswordEdit.getText().toString();
        //确认新密码
        String pwd2 = passwordView.confirmPasswordEdit.getText().toString();

        // The checks run in order and only the first failure shows a toast; for example old
        // "abc123" with new "abc12" passes the first two checks and stops at the length check
        // because 5 < 6. An empty new password is caught by the length check.
        if (StringUtil.isEmpty(oldpwd)) {
            ToastUtils.show(mContext, "请输入旧密码！");
        } else if (oldpwd.equals(pwd)) {
            ToastUtils.show(mContext, "新旧密码不能相同！");
        } else if (pwd.length() < 6 || pwd.length() > 18) {
            ToastUtils.show(mContext, "新密码长度限6-18位");
        } else {
            // The request is sent only when every earlier check passed and both new-password
            // fields match exactly.
            if (pwd.equals(pwd2)) {
                // The progress dialog opens before the post, and both callback paths close it
                // again.
                setProgersssDialogVisible(true);
                ChangePassword changePassword = new ChangePassword(oldpwd, pwd);
                RQData rqData = new RQData(mContext, changePassword);
                // The callback keeps the new password so the success path can store it locally.
                ChangePwdCallback callback = new ChangePwdCallback(pwd);
                ApiUtils.post(mContext, ApiUrls.修改密码.getUrl(mContext),
                        rqData, callback);
            } else {
                ToastUtils.show(mContext, "两次输入密码不一致");
            }
        }
    }


    /**
     * 修改密码回调
     */
    class ChangePwdCallback extends YJPModelCallback<RSBase> {

        private String newPassword;

        public ChangePwdCallback(String newPassword) {
            this.newPassword = newPassword;
        }

        @Override
        public void success(RSBase response) {
            setProgersssDialogVisible(false);
            ToastUtils.show(mContext, "修改密码成功！");
            // The locally stored password is replaced only after the server confirms the change,
            // then the screen closes.
            Util_V1_V2.setPwd(mContext, newPassword);
            finish();
        }

        @Override
        public void failed(int errorStatusCode, Exception e, RSBase rsBase) {
            setProgersssDialogVisible(false);
            //1:无网络
            if (errorStatusCode == 1) {
                ToastUtils.show(mContext, R.string.nonetwork_v2);
            } else {
                // For any other error code, the server's desc text is shown when present;
                // otherwise a generic service-error string is shown.
                if (rsBase != null && !StringUtil.isEmpty(rsBase.desc)) {
                    ToastUtils.show(mContext, rsBase.desc);
                } else {
                    ToastUtils.show(mContext, R.string.serviceexp_v2);
                }
            }
        }
    }

    @Override
    public void onPageFinish() {
        // Closes the screen when the swipe-back drag completes.
        this.finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The bounds are inclusive: 5 characters disables the button, 6 and 18 enable it, and 19
        // disables it again.
        if (s.length() >= 6 && s.length() <= 18) {
            passwordView.exitButton.setEnabled(true);
        } else {
            passwordView.exitButton.setEnabled(false);
        }
    }

}
