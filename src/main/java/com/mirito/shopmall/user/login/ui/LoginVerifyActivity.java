/*
 * Second-step login check: it shows code entry for the mobile passed in EXTRA_MOBILE, requests an
 * SMS code on open, and posts the entered code to the login verify API. A response with data is
 * stored as password-type login data and the screen closes. Closing through onBackPressed, which
 * both the back key and a success use, returns RESULT_OK with EXTRA_VALIDATE_RESULT carrying
 * validateSuccess, so callers must read that flag rather than the result code.
 */
package com.mirito.shopmall.user.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.businessmodel.Login;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.rqbean.RQLoginVerify;
import com.mirito.shopmall.user.login.view.LoginVerifyView;

/**
 * 登录验证
 */
public class LoginVerifyActivity extends BaseActivity
{
    /**
     * Request code callers pass to startActivityForResult; LoginActivity matches it in
     * onActivityResult.
     */
    public final static int REQUEST_CODE_LOGIN_VERIFY = 8193;

    public final static String EXTRA_VALIDATE_RESULT = "request_validate_result";// 验证结果
    public final static String EXTRA_MOBILE = "mobile";// 手机号

    private LoginVerifyView verifyView;
    /**
     * Stays false until a verify response carries data, and any later failure resets it, so the
     * returned flag reflects only the last attempt.
     */
    private boolean validateSuccess;

    @Override
    protected void onSubCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.login_activity_login_verify);
        super.init("登录验证");

        String mobile = getIntent().getStringExtra(EXTRA_MOBILE);

        verifyView = new LoginVerifyView(mContext, mobile);
        verifyView.setListener(this);
        // An SMS code is requested as soon as the screen opens.
        verifyView.requestCode(true);
    }

    @Override public void onClick(View v)
    {
        super.onClick(v);
        if (v.getId() == R.id.tv_get_verification_code) {//获取短信验证码
            verifyView.requestCode(true);
        } else if (v.getId() == R.id.tv_get_voice_code) {//获取语音验证码
            verifyView.requestCode(false);
        } else if (v.getId() == R.id.btn_confirm) {//确定按钮 对登陆验证码进行校验
            reload();
        }
    }

    /**
     * Loading is switched on before the input check and switched off on every exit path: invalid
     * input, success and failure.
     */
    @Override public void reload()
    {
        verifyView.setLoading(true);

        String code = verifyView.getCode();
        String codeId = verifyView.getCodeId();
        String mobile = verifyView.getMobile();
        // Any empty field stops here, before a request is sent, with the same toast as a rejected
        // code.
        if (!isInputValid(code, codeId, mobile)) {
            verifyView.setLoading(false);
            ToastUtils.show(mContext, "验证码不正确或已失效");
            return;
        }

        RQLoginVerify rq = new RQLoginVerify(mContext, code, codeId, mobile);
        String url = ApiUrls.LOGIN_VERIFY.getAuthorUrl();
        ApiUtils.post(mContext, url, rq, new BaseModelCallback<RSBaseData<Login>>()
        {
            @Override public void success(RSBase rsBase)
            {
                // The cast is needed because the callback receives the base RSBase type.
                this.handleVerifyData((RSBaseData<Login>) rsBase);
            }

            public void handleVerifyData(RSBaseData<Login> rs)
            {
                verifyView.setLoading(false);
                // Null data counts as a wrong or expired code even though the request succeeded.
                if (rs.data == null) {
                    validateSuccess = false;
                    ToastUtils.show(mContext, "验证码不正确或已失效");
                } else {
                    validateSuccess = true;
                    // Saves the returned login data under the password login type, then closes
                    // through onBackPressed so the result is delivered.
                    SPStorage.setLoginData(mContext, ApiConstants.LoginType.密码.loginType, rs.data);
                    onBackPressed();
                }
            }

            @Override public void failed(int code, Exception e, RSBase rsBase)
            {
                verifyView.setLoading(false);
                validateSuccess = false;

                // Code 1 is shown as the no-network message; any other code shows the server
                // message when there is one, or a generic failure text.
                if (code == 1) {
                    ToastUtils.show(mContext, R.string.nonetwork_v2);
                } else {
                    if (rsBase == null || StringUtil.isEmpty(rsBase.message)) {
                        ToastUtils.show(mContext, "登录验证失败");
                    } else {
                        ToastUtils.show(mContext, rsBase.message);
                    }
                }
            }
        });
    }

    public boolean isInputValid(String code, String codeId, String mobile)
    {
        if (StringUtil.isEmpty(code) || StringUtil.isEmpty(codeId) || StringUtil.isEmpty(mobile)) {
            return false;
        }
        return true;
    }

    /**
     * The result is set before super so that it is delivered when the activity finishes.
     */
    @Override public void onBackPressed()
    {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_VALIDATE_RESULT, validateSuccess);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Routes the back key through onBackPressed and consumes it, so the result extra is always
     * set.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override protected void onDestroy()
    {
        // Stops the view's timer so it does not keep running after the activity is destroyed.
        if (verifyView != null) {
            verifyView.stopTimer();
        }
        super.onDestroy();
    }
}
