/*
 * Drives the login screen: LoginView owns the widgets, and this activity routes its clicks and
 * keys to password login, SMS or voice code login, WeChat authorization, registration or tourist
 * entry. NewLoginPresenter and ValidateCodePresenter report back through the listener methods
 * implemented here. Password login first checks READ_PHONE_STATE and, if the permission has to be
 * requested, resumes in onRequestPermissionsResult while waitingPermission is set. A login that
 * needs an extra check goes to LoginVerifyActivity, and its result comes back through
 * onActivityResult, as do the results of the register and tourist info screens. Successful
 * password, code, register and stored-tourist logins track a result event and start the app
 * through AppStartUtil, the first three only after an update check.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;

import com.vellalix.common.activity.CheckPermissionBaseActivity;
import com.vellalix.common.agentbean.Arg;
import com.vellalix.common.agentbean.BooleanResult;
import com.vellalix.common.agentbean.YJPAgentManager;
import com.vellalix.common.dialog.DefaultNoticeDialog;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.common.bean.resp.BatchSettingVO;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.vellalix.commonbusiness.tools.UpdateAppPresenter;
import com.vellalix.commonbusiness.tools.ValidateCodePresenter;
import com.vellalix.main.presenter.GetAppSettingPresenter;
import com.vellalix.main.presenter.GetSettingValuePresenter;
import com.alvovo.tools.net.NetworkValidator;
import com.alvovo.tools.utils.AppConfig;
import com.alvovo.tools.utils.ExitApplication;
import com.alvovo.tools.utils.GsonTools;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.mirito.component.developmodel.DevelopModel;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.model.LoginMethod;
import com.mirito.shopmall.user.login.presenter.NewLoginPresenter;
import com.mirito.shopmall.user.login.utils.AppStartUtil;
import com.mirito.shopmall.user.login.view.LoginView;
import com.mirito.shopmall.user.login.view.PrivacyDialog;
import com.teldalia.analytics.EvenBaseArg;
import com.teldalia.analytics.YJPAgent;

/**
 * 登录：注册、登陆、游客
 */

public class LoginActivity extends CheckPermissionBaseActivity implements View.OnKeyListener, ValidateCodePresenter.OnValidateCodeEndListener, NewLoginPresenter.OnPasswordListener {
    /**
     * Broadcast action that wxLoginReceiver listens for; receiving it finishes this activity.
     */
    public static final String ACTION_WX_LOGIN_RECEIVER = "com.mirito.shopmall.user.login.wxloginreceiver";

    private LoginView loginView;
    /**
     * When true, the tourist button and the back key clear the tourist token and close this
     * screen, instead of entering tourist mode or exiting the app.
     */
    public static final String EXTRA_TOURISTS_BACK_LOGIN = "params_tourists_back_login";

    /**
     * Request codes for startActivityForResult; REQUEST_CODE_REGISTER is also passed as the
     * READ_PHONE_STATE permission request code, so both onRequestPermissionsResult and
     * onActivityResult check it.
     */
    private final static int REQUEST_CODE_TOURISTS_INFO = 2;
    private final static int REQUEST_CODE_REGISTER = 3;
    /**
     * Set by login() before the permission check so that onRequestPermissionsResult knows a login
     * is pending; the delayed handler message clears it.
     */
    private boolean waitingPermission = false;

    private boolean touristsBackLogin;

    private IWXAPI wxApi;
    /**
     * Main-thread handler: message 1, posted one second after creation, clears waitingPermission
     * and then runs the storage permission check.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                waitingPermission = false;
                checkStoragePermission();
            }
        }
    };

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_login);
        Intent intent = getIntent();
        if (intent != null) {
            touristsBackLogin = intent.getBooleanExtra(EXTRA_TOURISTS_BACK_LOGIN, false);
        }

        // The view is built before the presenter, and bindListeners(this) routes widget clicks and
        // keys to onClick and onKey here.
        loginView = new LoginView(mContext);
        loginView.showPrivacyPolicy();
        loginView.setupDevSwitch();
        loginView.bindListeners(this);

        loginPresenter = new NewLoginPresenter(mContext);

        // Shows any notice carried by the launch intent as soon as the screen opens.
        showRsNotice();

        handler.sendEmptyMessageDelayed(1, 1000);
        // Registered here and unregistered in onDestroy.
        registerWxReceiver();
        new GetSettingValuePresenter(this).getNoTokenSettingValue();

        // The privacy dialog is shown while the stored flag is true; it defaults to true when no
        // value has been saved.
        if (AppConfig.getInstance().getBoolean(PrivacyDialog.KEY_LOGIN_PRIVACY_DIALOG, true)) {
            new PrivacyDialog(mContext).show();
        }
    }

    /**
     * Creates and registers the WeChat API client; it is called on each WeChat button click, so
     * wxApi stays null until the first click.
     */
    private void initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because showRsNotice reads getIntent; without it, the notice
        // from the original launch intent would be shown again.
        setIntent(intent);
        showRsNotice();
    }

    /**
     * A single notice dialog is reused, so a new notice replaces the text of one already showing
     * instead of opening a second dialog.
     */
    private DefaultNoticeDialog noticeDialog;

    // 如果启动Intent带有RSBase信息，弹窗提示其中的描述
    private void showRsNotice() {
        // Exceptions from parsing or showing the dialog are printed and swallowed, so a malformed
        // RSBASE extra leaves the screen without a notice.
        try {
            String rsbase = getIntent().getStringExtra("RSBASE");
            RSBase base = GsonTools.fromJson(rsbase, RSBase.class);
            if (base != null && !StringUtil.isEmpty(base.desc)) {
                if (noticeDialog == null) {
                    noticeDialog = new DefaultNoticeDialog(mContext);
                    noticeDialog.hideCancelBtn();
                }
                noticeDialog.setContent(base.desc);
                if (!noticeDialog.isShowing()) {
                    noticeDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reload() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_login_type_password) {//密码登陆、手机验证码登陆 两种登录方式之间的切换
            loginView.showPasswordLogin();
        } else if (v.getId() == R.id.tv_login_type_code) {
            loginView.showCodeLogin();
        } else if (v.getId() == R.id.et_mobile_login || v.getId() == R.id.et_password_login) {//点击手机号、密码输入框
            loginView.showKeyboard(v);
        } else if (v.getId() == R.id.iv_clear_mobile) {
            loginView.setMobile(null);
        } else if (v.getId() == R.id.pw_clear) {
            loginView.setPassword(null);
        } else if (v.getId() == R.id.img_switch_login) {//切换密码可见不可见
            loginView.togglePasswordVisibility();
        } else if (v.getId() == R.id.tv_get_verification_code) {//获取短信验证码
            if (loginView.isAccountExist()) {//帐号存在，发送验证码
                loginView.requestCode(true);
            } else {//帐号不存在 显示注册提示对话框
                showRegisterDialog();
            }
        } else if (v.getId() == R.id.tv_get_voice_code) {//获取语音验证码
            if (loginView.isAccountExist()) {//帐号存在，发送验证码
                loginView.requestCode(false);
            } else {//帐号不存在，显示注册提示对话框
                showRegisterDialog();
            }
        } else if (v.getId() == R.id.btn_login) {//登陆按钮
            login();
        } else if (v.getId() == R.id.tv_resetpassword_login) {//找回密码
            Intent intent = new Intent(mContext, ResetPasswordActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_toregister_login) {//注册
            Intent intent = new Intent(mContext, NewRegisterActivity.class);
            startActivityForResult(intent, REQUEST_CODE_REGISTER);
        } else if (v.getId() == R.id.iv_weixin_login) {//微信登陆
            initWxApi();
            if (!wxApi.isWXAppInstalled()) {
                ToastUtils.show(mContext, "您还没有安装微信");
                return;
            }

            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = Util_V1_V2.getDeviceId(mContext);
            wxApi.sendReq(req);
        } else if (v.getId() == R.id.tv_tourists_login) {//游客模式
            // Only drops the tourist token and finishes, without starting a new tourist session.
            if (touristsBackLogin) {
                SPStorage.clearToken(mContext, ApiConstants.LoginType.游客.loginType);
                finish();
                return;
            }

            // Stored tourist info lets tourist mode start at once; without it the user fills in
            // shop info first, and onActivityResult starts the app on RESULT_OK.
            if (SPStorage.getTouristsInfo(mContext) != null) {
                touristsLogin();
            } else {
                Intent intent = new Intent(mContext, TouristsPerfectShopInfoActivity.class);
                startActivityForResult(intent, REQUEST_CODE_TOURISTS_INFO);
            }
        } else if (v.getId() == R.id.tv_national_service_telephone) {//拨打服务热线
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(loginView.getServiceTelephoneUri())));
        }
    }

    /**
     * Loads app settings behind a progress dialog. A non-null result tracks a successful tourist
     * login with no mobile, clears the tourist token and starts the app; a null result leaves the
     * user on this screen with a toast.
     */
    private void touristsLogin() {
        setProgersssDialogVisible(true);
        new GetAppSettingPresenter(mContext, new GetAppSettingPresenter.AppSettingLoadFinishListener() {
            @Override

            public void onAppSettingLoadFinish(BatchSettingVO batchSettingVO) {//应用设置加载完成
                setProgersssDialogVisible(false);
                if (batchSettingVO != null) {
                    trackLoginResult(null, LoginMethod.TOURISTS.method, true);
                    SPStorage.clearToken(mContext, ApiConstants.LoginType.游客.loginType);
                    AppStartUtil.startApp(mContext, true);
                } else {
                    ToastUtils.show(mContext, "进入APP失败");
                }
            }
        }).startGetAppSetting();
    }

    /**
     * Acts only while waitingPermission is set and the code matches. It repeats the password or
     * code branch of login() with the current inputs, using the retry count from the last
     * onPasswordResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (waitingPermission) {
            if (requestCode == REQUEST_CODE_REGISTER) {
                String mobile = loginView.getMobile();
                if (loginView.isPasswordLogin()) {
                    String password = loginView.getPassword();
                    loginPresenter.loginWithPasswordRetry(mobile, password, this, retryCount);
                    loginView.setLoginEnabled(false);
                } else {
                    if (!loginView.isAccountExist()) {
                        showRegisterDialog();
                    } else {
                        new ValidateCodePresenter(mContext).validate(loginView.getCode(), loginView.getCodeId(), mobile, this);
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Refills the saved mobile and its saved password each time the screen resumes, which
     * overwrites any edits made before leaving; nothing changes when no user name is saved.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String mobile = Util_V1_V2.getUserName(mContext);
        if (!StringUtil.isEmpty(mobile)) {
            loginView.setMobile(mobile);
            String pwd = Util_V1_V2.getPwd(mContext, mobile);
            loginView.setPassword(pwd);
        }
    }

    /**
     * Back key: with touristsBackLogin set, the tourist token is cleared and the default handling
     * closes the screen; otherwise the result of ExitApplication.pressAgainToExit replaces the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (touristsBackLogin) {
                SPStorage.clearToken(mContext, ApiConstants.LoginType.游客.loginType);
                return super.onKeyDown(keyCode, event);
            }

            return ExitApplication.getInstance().pressAgainToExit(keyCode, mContext);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An Enter key-down on a bound field hides the keyboard and submits, consuming the event; the
     * key-up and all other keys pass through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            hideInputWindow();
            login();
            return true;
        }
        return false;
    }

    /**
     * Without network only a toast is shown. Password mode needs READ_PHONE_STATE: if it is
     * missing, the permission is requested and the attempt resumes in onRequestPermissionsResult.
     * Code mode offers registration for an unknown account, or validates the code and continues in
     * onValidateCodeEnd.
     */
    private void login() {
        if (!NetworkValidator.isNetworkAvailable(mContext)) {
            ToastUtils.show(mContext, R.string.login_network_is_not_available);
        } else {
            waitingPermission = true;
            final String mobile = loginView.getMobile();
            if (loginView.isPasswordLogin()) {
                trackLoginEvent(mobile, LoginMethod.PWD.method);

                String password = loginView.getPassword();
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_REGISTER);
                } else {
                    // Clears the stored login before the new attempt, then passes the retry count
                    // from the last onPasswordResult, which is 0 until the first report.
                    SPStorage.loginOff(mContext);
                    loginView.setLoginEnabled(false);
                    setProgersssDialogVisible(true);
                    loginPresenter.loginWithPasswordRetry(mobile, password, this, retryCount);
                }
            } else {
                if (!loginView.isAccountExist()) {
                    showRegisterDialog();
                } else {
                    trackLoginEvent(mobile, LoginMethod.CODE.method);

                    // The button stays disabled and the progress dialog stays up until
                    // onValidateCodeEnd or the login callback restores them.
                    loginView.setLoginEnabled(false);
                    setProgersssDialogVisible(true);
                    new ValidateCodePresenter(mContext).validate(loginView.getCode(), loginView.getCodeId(), mobile, this);
                }
            }
        }
    }

    @Override
    public void enterApp() {
    }

    /**
     * Created in onSubCreate; each call passes this activity as listener, so results arrive in
     * onLoginResult and onPasswordResult.
     */
    private NewLoginPresenter loginPresenter;

    /**
     * Always hides progress and re-enables the button first. needVerify passes the mobile to
     * LoginVerifyActivity. Otherwise the login method is read from the current view mode: a
     * failure is only tracked, and a success runs the update check before starting the app.
     * Example: code mode with loginSuccess true leads to updateAppThenLogin(CODE).
     */
    @Override
    public void onLoginResult(boolean needVerify, boolean loginSuccess) {
        setProgersssDialogVisible(false);
        loginView.setLoginEnabled(true);
        if (needVerify) {//需要登录验证
            Intent intent = new Intent(mContext, LoginVerifyActivity.class);
            intent.putExtra(LoginVerifyActivity.EXTRA_MOBILE, loginView.getMobile());
            startActivityForResult(intent, LoginVerifyActivity.REQUEST_CODE_LOGIN_VERIFY);
        } else {//登陆
            int loginMethod;
            if (loginView.isPasswordLogin()) {
                loginMethod = LoginMethod.PWD.method;
            } else {
                loginMethod = LoginMethod.CODE.method;
            }
            if (!loginSuccess) {//记录登录失败
                trackLoginResult(loginView.getMobile(), loginMethod, false);
            } else {//检查更新后进入APP
                updateAppThenLogin(loginMethod);
            }
        }
    }

    /**
     * Last retry count reported by onPasswordResult, passed back into loginWithPasswordRetry on
     * the next attempt.
     */
    private int retryCount;

    /**
     * Stores the count first, even on success. A failure shows the reset-password dialog only in
     * password mode with a count above 1: a count of 1 returns silently, a count of 2 shows the
     * dialog.
     */
    @Override
    public void onPasswordResult(boolean pwdSuccess, int retryCount) {
        this.retryCount = retryCount;
        if (!pwdSuccess) {
            if (!loginView.isPasswordLogin() || this.retryCount <= 1) {
                return;
            }
            showResetPasswordDialog();
        }
    }

    /**
     * Second step of code login. A rejected code restores the button. An accepted code rechecks
     * that the account exists before calling loginWithCode, and it leaves the progress dialog and
     * the disabled button for the login callback to reset.
     */
    public void onValidateCodeEnd(boolean validate) {
        if (!validate) {
            setProgersssDialogVisible(false);
            loginView.setLoginEnabled(true);
            ToastUtils.show(mContext, "验证码不正确或已失效");
        } else {//验证码验证成功
            if (!loginView.isAccountExist()) {
                setProgersssDialogVisible(false);
                loginView.setLoginEnabled(true);
                showRegisterDialog();
            } else {
                String phoneNum = loginView.getMobile();
                String code = loginView.getCode();
                String codeId = loginView.getCodeId();
                loginPresenter.loginWithCode(phoneNum, code, codeId, this);
            }
        }
    }

    private void showResetPasswordDialog() {
        DefaultNoticeDialog dialog = new DefaultNoticeDialog(mContext);
        dialog.setTitle("温馨提示");
        dialog.setContent(loginView.getPasswordErrorHint());
        // The link movement method lets links inside the password error hint be tapped.
        dialog.contentTV.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setCancelClick("取消", null);
        dialog.setSureClick("找回密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Unlike the register button, this starts NewRegisterActivity without a request code, so a
     * registration made from here does not reach onActivityResult.
     */
    private void showRegisterDialog() {
        DefaultNoticeDialog dialog = new DefaultNoticeDialog(mContext);
        dialog.setTitle("温馨提示");
        dialog.setContent("您还不是久批会员，是否立即注册");
        dialog.setCancelClick("取消", null);
        dialog.setSureClick("立即注册", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NewRegisterActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Kept in a field so that onDestroy can dismiss its dialog.
     */
    private UpdateAppPresenter updatePresenter;

    /**
     * Runs the login-type update check. When it ends, a successful login is tracked and the app
     * starts, whatever the updated flag says.
     */
    private void updateAppThenLogin(final int loginMethod) {
        updatePresenter = new UpdateAppPresenter(mContext);
        updatePresenter.update(UpdateAppPresenter.UpdateType.登录.type, new UpdateAppPresenter.OnUpdateEndListener() {
            public void onUpdateEnd(boolean updated) {
                trackLoginResult(loginView.getMobile(), loginMethod, true);
                AppStartUtil.startApp(mContext, true);
            }
        });
    }

    /**
     * Reports a login attempt before it is sent, tagged with this page's id.
     */
    private void trackLoginEvent(String mobile, int loginMethod) {
        Arg arg = new Arg.Builder()
                .put("LoginMobileNo", mobile)// 用户手机号
                .put("LoginMethod", loginMethod)
                .build();
        EvenBaseArg eventArg = new EvenBaseArg("Login_Login", "登录", arg.getArgs());
        eventArg.setPageID(getPageId());
        YJPAgent.onEvent(eventArg);
    }

    /**
     * Reports the outcome of a login. mobile is null for a tourist login, and result maps to the
     * SUCCESS or FALSE value of BooleanResult.
     */
    private void trackLoginResult(String mobile, int loginMethod, boolean result) {
        int resultValue = result ? BooleanResult.SUCCESS.result : BooleanResult.FALSE.result;
        Arg arg = new Arg.Builder()
                .put("LoginMobileNo", mobile)// 用户手机号
                .put("LoginMethod", loginMethod)
                .put("IsSuccess", resultValue)
                .build();
        EvenBaseArg eventArg = new EvenBaseArg("Login_LoginResult", "登录结果", arg.getArgs());
        eventArg.setPageID(getPageId());
        YJPAgent.onEvent(eventArg);
    }

    private void registerWxReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_WX_LOGIN_RECEIVER);
        // The priority only matters for ordered broadcasts, where it puts this receiver ahead of
        // lower-priority ones.
        filter.setPriority(Integer.MAX_VALUE - 1);
        registerReceiver(wxLoginReceiver, filter);
    }

    private BroadcastReceiver wxLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_WX_LOGIN_RECEIVER.equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected String getPageId() {
        return "Login";
    }

    @Override
    protected String setPageName() {
        return "登录";
    }

    /**
     * Results for request code 404 go to DevelopModel whatever their result code. Below that, only
     * RESULT_OK results are handled, and super is called only in that case. A verify success saves
     * the mobile and password and fetches user info, while a false flag is tracked as a failed
     * password login. A tourist info result clears the agent user id and starts the app, and a
     * register result with PARAM_LOGIN_SUCCESS runs the update check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 404) {
            DevelopModel.onActivityResult(requestCode, resultCode, data, mContext);
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == LoginVerifyActivity.REQUEST_CODE_LOGIN_VERIFY) {
                // Missing data counts as a failed verification.
                boolean verifySuccess = data != null ? data.getBooleanExtra(LoginVerifyActivity.EXTRA_VALIDATE_RESULT, false) : false;

                if (verifySuccess) {
                    Util_V1_V2.setUserName(mContext, loginView.getMobile());
                    Util_V1_V2.setPwd(mContext, loginView.getPassword());
                    setProgersssDialogVisible(true);
                    loginView.setLoginEnabled(false);
                    loginPresenter.getUserInfo(this);
                } else {
                    trackLoginResult(loginView.getMobile(), LoginMethod.PWD.method, false);
                }
            } else if (requestCode == REQUEST_CODE_TOURISTS_INFO) {
                YJPAgentManager.setYJPAgentUserIdAndCityId(mContext, null);
                AppStartUtil.startApp(mContext, true);
            } else if (requestCode == REQUEST_CODE_REGISTER) {
                boolean loginSuccess = data != null ? data.getBooleanExtra(NewRegisterActivity.PARAM_LOGIN_SUCCESS, false) : false;
                if (loginSuccess) {
                    int loginMethod = LoginMethod.PWD.method;
                    updateAppThenLogin(loginMethod);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, and
     * catching it lets destruction continue. The update dialog is dismissed so that it does not
     * outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (wxLoginReceiver != null) {
            try {
                unregisterReceiver(wxLoginReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (updatePresenter != null) {
            updatePresenter.dismissUpdateDialog();
        }
        super.onDestroy();
    }
}
