/*
 * Registration screen that creates an account and then signs in with the same credentials. onClick
 * hands most taps to NewRegisterView; the final register tap first obtains a device id, asking for
 * READ_PHONE_STATE when needed, and only then calls reload. reload builds a Register, sends
 * analytics events, posts it through RegisterPresenter and, on success, logs in through
 * NewLoginPresenter with this activity as the listener. onLoginResult either opens
 * LoginVerifyActivity for a security check, whose result comes back through onActivityResult to
 * fetch user info, or finishes with the login outcome. A one-shot AMap location request, gated by
 * location permission, switches the address form between map selection and manual entry.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.zenderix.router.ZenderixRouter;
import com.vellalix.RouterRules;
import com.vellalix.common.agentbean.Arg;
import com.vellalix.common.agentbean.BooleanResult;
import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.tools.MacUtils;
import com.vellalix.common.tools.ShopCartStringUtil;
import com.vellalix.commonbusiness.businessmodel.Register;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.presenter.NewLoginPresenter;
import com.mirito.shopmall.user.login.presenter.RegisterPresenter;
import com.mirito.shopmall.user.login.view.NewRegisterView;
import com.lantarix.location.vo.LocationResultVo;
import com.teldalia.analytics.EvenBaseArg;
import com.teldalia.analytics.YJPAgent;

/**
 * 新的注册页面
 */
public class NewRegisterActivity extends BaseActivity implements NewLoginPresenter.OnPasswordListener {

    /**
     * Intent extra key for the boolean login outcome that finishWithLoginResult returns to the
     * caller.
     */
    public static final String PARAM_LOGIN_SUCCESS = "params_login_success";
    /**
     * Request codes that onActivityResult uses to tell map results from region results; permission
     * requests use the literals 3 and 4 instead.
     */
    private static final int mapRequestCode = 0x1001;
    private static final int regionRequestCode = 0x1002;

    private NewRegisterView registerView;
    private RegisterPresenter registerPresenter;
    private AMapLocationClient locationClient;//地理位置获取
    private TelephonyManager telephonyManager;
    /**
     * Filled in just before reload runs, either directly or from the permission callback, and left
     * null when the permission is refused or reading it throws.
     */
    private String deviceId;

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        setContentView(R.layout.login_new_activity_register);
        // Fetched before any getDeviceId call, which happens only after a register tap.
        telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);//获取系统服务
        super.init("注册");
        registerView = new NewRegisterView(mContext);
        // Routing the wrapper's views to this activity makes every id below arrive in onClick.
        registerView.setOnClickListener(this);
        registerPresenter = new RegisterPresenter(mContext);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        //获取验证码
        if (v.getId() == R.id.tv_get_verification_code) {
            registerView.requestSendCode(true);
        }
        //获取语音验证码
        else if (v.getId() == R.id.tv_get_voice_code) {
            registerView.requestSendCode(false);
        }
        //密码可见/不可见切换
        else if (v.getId() == R.id.iv_switch_pwd_visible) {
            registerView.togglePasswordVisible();
        }
        //同意用户注册协议 点击
        else if (v.getId() == R.id.img_selected || v.getId() == R.id.tv_agreement) {
            registerView.toggleAgreement();
        }
        //用户注册协议 查看
        else if (v.getId() == R.id.agreement_protocol) {
            registerView.showRegisterAgreement();
        }
        //注册
        else if (v.getId() == R.id.tv_next) {
            registerView.submitRegister();
        }
        //地址详情 点击
        else if (v.getId() == R.id.tv_address_region || v.getId() == R.id.et_address_detail) {
            //已选地址 再次点击会跳转到地图
            if (registerView.isAddressLocked()) {
                openMap();
            }
            //未选地址 首先选择地址
            else {
                registerView.showAddressPopup(false);
            }
        }
        //街道乡镇 选择
        else if (v.getId() == R.id.tv_address_street) {
            registerView.showAddressPopup(true);
        }
        //注册登录
        else if (v.getId() == R.id.tv_register_login) {
            // Goes through the permission check rather than calling reload directly, so that
            // deviceId is set first.
            this.checkPhonePermission();

        }
    }

    /**
     * 校验手机权限
     */
    private void checkPhonePermission() {
        // From API 23, READ_PHONE_STATE is a runtime permission; on older versions it is granted
        // at install, so the id is read straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            //判断获取设备唯一识别码-权限
            int phoneStatePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
            //没有权限,请求权限
            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 3 is answered in onRequestPermissionsResult, which calls reload
                // whether or not the permission was granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 3);
            }
            //有权限时获取设备唯一识别码
            else {
                deviceId = telephonyManager.getDeviceId();
                this.reload();
            }
        } else {
            deviceId = telephonyManager.getDeviceId();
            this.reload();
        }
    }

    /**
     * 注册账号
     */
    public void reload() {
        // Does nothing while the view reports the button as disabled, and returns with no message
        // when buildRegister gives null.
        if (registerView.isLoginButtonEnabled()) {
            Register register = registerView.buildRegister();
            if (register != null) {
                register.setRegisterSourceId(deviceId);
                register.setClientMac(MacUtils.getMac(mContext));
                // Loading starts before the mobile-number check, which is why the empty-number
                // branch has to turn it off again.
                registerView.setLoginButtonLoading(true);
                //注册手机号, 用作后续登录
                final String mobileNo = register.getMobileNo();
                final String password = register.getPassword();
                if (StringUtil.isEmpty(mobileNo)) {
                    ToastUtils.show(mContext, "手机号码不能为空");
                    registerView.setLoginButtonLoading(false);
                    return;
                }
                //上报注册事件
                reportRegisterStart(mobileNo);
                // On failure the button leaves its loading state; on success it stays loading
                // while the automatic login runs and is reset in onLoginResult.
                registerPresenter.postRegister(register, new RegisterPresenter.OnRegisterEndListener() {
                    @Override
                    public void onRegisterEnd(boolean success) {
                        //上报注册结果事件
                        reportRegisterResult(mobileNo, success);
                        if (!success) {
                            registerView.setLoginButtonLoading(false);
                        } else {
                            loginAfterRegister(mobileNo, password);
                        }
                    }
                });
            }
        }
    }

    /**
     * 上报注册事件
     *
     * @param mobileNo 手机号
     */
    private void reportRegisterStart(String mobileNo) {
        final Arg eventArg = new Arg.Builder().put("MobileNo", mobileNo).build();
        EvenBaseArg even = new EvenBaseArg("Register_Register", "注册", eventArg.getArgs());
        even.setPageID(getPageId());
        YJPAgent.onEvent(even);
    }

    /**
     * 上报注册结果事件
     *
     * @param mobileNo 手机号
     * @param success 是否注册成功
     */
    private void reportRegisterResult(String mobileNo, boolean success) {
        // The success flag is sent as a BooleanResult code, not as a Java boolean.
        final int result = success ? BooleanResult.SUCCESS.result : BooleanResult.FALSE.result;
        final Arg eventArg = new Arg.Builder().put("MobileNo", mobileNo).put("IsSuccess", result).build();
        EvenBaseArg even = new EvenBaseArg("Register_RegisterResult", "注册结果", eventArg.getArgs());
        even.setPageID(getPageId());
        YJPAgent.onEvent(even);
    }

    /**
     * 注册后自动登录
     *
     * @param mobileNo 手机号
     * @param password 密码
     */
    private void loginAfterRegister(String mobileNo, String password) {
        //进行登录
        final NewLoginPresenter loginPresenter = new NewLoginPresenter(mContext);
        // Passing this activity as OnPasswordListener sends the outcome to onLoginResult.
        loginPresenter.loginWithPassword(mobileNo, password, this);
    }

    /**
     * 带登录结果 结束当前页面
     *
     * @param loginSuccess 是否登录成功
     */
    private void finishWithLoginResult(boolean loginSuccess) {
        final Intent intent = new Intent();
        intent.putExtra(PARAM_LOGIN_SUCCESS, loginSuccess);
        // RESULT_OK is always returned; the caller must read PARAM_LOGIN_SUCCESS to learn whether
        // login worked.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 请求地址权限
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            //判断获取位置-权限
            int fineLocation = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocation = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
            //没有权限,请求权限
            if (fineLocation != PackageManager.PERMISSION_GRANTED || coarseLocation != PackageManager.PERMISSION_GRANTED) {
                //判断是否需要解释
                boolean showFineRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                boolean showCoarseRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                //不需要解释,第一次请求 直接请求权限
                if (!(showFineRationale || showCoarseRationale)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
                }
                //之前已经请求过权限了  需要解释  忽略权限请求 弹窗询问去设置中开启
                else {
                    registerView.requestLocationPermission();
                }
            }
            //有权限
            else {
                //开始定位
                startLocation();
            }
        }
        //23以下就请求定位功能
        else {
            //开始定位
            startLocation();
        }
    }

    /**
     * 地图选址
     */
    private void openMap() {
        final LocationResultVo address = registerView.getLocation();
        // The current location is serialized to UTF-8 JSON and formatted into the router URL
        // together with mapRequestCode, so the picked address returns through onActivityResult.
        String url = String.format(RouterRules.CI_START_YJP_MAP_ACTIVITY_FOR_RESULT,
                ShopCartStringUtil.getUTF8Json(address),
                "requestCode",
                mapRequestCode);
        ZenderixRouter.getClient(mContext).build(url).navigate();
    }

    @Override
    public void onBackPressed() {
        //账号设置 步骤
        if (registerView.isAccountStepSelected()) {
            // Back leaves the screen only from the account step; from any later step it returns to
            // the account step.
            super.onBackPressed();
        } else {
            registerView.showAccountStep();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored completely, including the super call.
        if (resultCode == RESULT_OK) {
            //地图
            if (requestCode == mapRequestCode) {
                registerView.onAddressResult(data);
            }
            //地区流程
            else if (requestCode == regionRequestCode && data != null) {
                registerView.onAddressResult(data);
            }
            //注册登录验证码成功
            else if (requestCode == LoginVerifyActivity.REQUEST_CODE_LOGIN_VERIFY) {
                //返回验证码是否成功
                boolean resultSuccess = data != null ? data.getBooleanExtra(LoginVerifyActivity.EXTRA_VALIDATE_RESULT, false) : false;
                if (resultSuccess) {
                    final Register register = registerView.buildRegister();
                    // A null Register stops the flow with an address prompt, and the user-info
                    // request is not sent.
                    if (register == null) {
                        ToastUtils.show(mContext, "请选择地址");
                        return;
                    }
                    final String userName = register.getMobileNo();
                    final String userPwd = register.getPassword();
                    //设置登录名 密码
                    Util_V1_V2.setUserName(mContext, userName);
                    Util_V1_V2.setPwd(mContext, userPwd);
                    //更新按钮
                    registerView.setLoginButtonLoading(true);
                    //获取用户信息
                    final NewLoginPresenter loginPresenter = new NewLoginPresenter(mContext);
                    loginPresenter.getUserInfo(this);
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //请求地址权限
        if (requestCode == 4) {
            // 请求被取消时grantResults为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //开始定位
                startLocation();
            } else {
                //弹框提示用户开启定位权限
                registerView.requestLocationPermission();
            }
        }
        //手机权限
        else if (requestCode == 3) {
            // Whatever the result, reload runs afterwards, with deviceId null when the permission
            // was refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    //有权限时 获取设备唯一识别码
                    deviceId = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    deviceId = null;
                    e.printStackTrace();
                }
            } else {
                deviceId = null;
            }
            //注册
            this.reload();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //用户之前拒绝过获取设备位置权限  从设置中打开权限后返回注册页面时 执行定位获取
        if (!registerView.isAccountStepSelected() && registerView.isLocationPermissionDenied()) {
            registerView.setLocationPermissionDenied(false);
            requestLocationPermission();
        }
    }

    @Override
    protected void onDestroy() {
        if (registerView != null) {
            // Stops the send-code countdown so it does not keep running after the screen is
            // destroyed.
            registerView.stopSendCodeTimer();
        }
        stopLocation();
        super.onDestroy();
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        //初始化，先停掉上一次的定位
        stopLocation();
        locationClient = new AMapLocationClient(mContext);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Only error codes 12 and 0 change the form; any other code leaves it as it is,
                // and the client is stopped after the first callback in every case, so each start
                // gives a single fix.
                if (aMapLocation.getErrorCode() == 12) {
                    //不具有权限 -> 转到用户手动输入地址
                    registerView.setAddressMode(false);
                    registerView.setDetailAddressEditable(true);
                    registerView.setHouseNumberVisible(false);
                } else if (aMapLocation.getErrorCode() == 0) {
                    //用户点击详细地址 选址后不能点击再选地址
                    registerView.setAddressLocked(true);
                    //获取定位成功 -> 转到地图选址
                    registerView.setAddressMode(true);
                    registerView.setDetailAddressEditable(false);//初始详细地址可编辑,定位成功后不可编辑
                    registerView.setHouseNumberVisible(true);
                }
                //关闭定位
                stopLocation();
            }
        });
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // Does nothing when no client has been created yet.
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    @Override
    protected String getPageId() {
        // Page id attached to both registration analytics events.
        return "Register";
    }

    @Override
    protected String setPageName() {
        return "注册";
    }

    @Override
    public void onLoginResult(boolean isSecurityRisk, boolean isLoginSuccess) {
        // Loading ends on every outcome, including the security-check redirect.
        registerView.setLoginButtonLoading(false);
        if (isSecurityRisk) {
            Intent intent = new Intent(mContext, LoginVerifyActivity.class);
            //手机号
            intent.putExtra(LoginVerifyActivity.EXTRA_MOBILE, registerView.buildRegister() != null ? registerView.buildRegister().getMobileNo() : "");
            startActivityForResult(intent, LoginVerifyActivity.REQUEST_CODE_LOGIN_VERIFY);
        } else {
            if (!isLoginSuccess) {
                // Registration succeeded but login did not, so the register-success string is
                // shown before returning false to the caller.
                ToastUtils.show(mContext, R.string.login_register_success);
                //登录失败
                finishWithLoginResult(false);
            } else {
                finishWithLoginResult(true);
            }
        }
    }

    @Override
    public void onPasswordResult(boolean isLoginSuccess, int failedCount) {
        //此页面不处理
    }
}
