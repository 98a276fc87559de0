/*
 * Drives a two-step registration screen on top of the views of a host Activity. The account step
 * collects a mobile number, an SMS or voice code, a password entered twice and agreement consent,
 * and the shop step collects a shop name, a contact, a region, street and address, and a user
 * class. Text watchers recompute whether the next and login buttons are enabled, and a per-number
 * cache filled by an asynchronous existence check decides whether a code may be sent.
 * submitRegister validates the code remotely before switching steps, and the location data kept in
 * the location field is filled from popup choices or an address result Intent and read by
 * buildRegister. The host must extend BaseActivity and implement View.OnClickListener, because
 * both casts happen at runtime.
 */
package com.mirito.shopmall.user.login.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.base.BaseWebViewActivity;
import com.vellalix.common.dialog.DefaultNoticeDialog;
import com.vellalix.common.interfaces.LengthFilterTextWatcher;
import com.vellalix.common.model.WebModel;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.common.widgets.NewSwitchAddressPopupWindow;
import com.vellalix.commonbusiness.businessmodel.Register;
import com.vellalix.commonbusiness.businessmodel.RegisterSetting;
import com.vellalix.commonbusiness.tools.AccountExistPresenter;
import com.vellalix.commonbusiness.tools.RegisterSettingPresenter;
import com.vellalix.commonbusiness.tools.SendCodePresenter;
import com.vellalix.commonbusiness.tools.ValidateCodePresenter;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.alvovo.tools.utils.ValidateUtils;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.adapter.UserDisplayClassAdapter;
import com.mirito.shopmall.user.login.presenter.UserClassPresenter;
import com.mirito.shopmall.user.login.ui.NewRegisterActivity;
import com.mirito.shopmall.user.login.widget.VerificationCodeEditView;
import com.lantarix.location.vo.LocationResultVo;

import java.util.HashMap;
import java.util.Map;

public class NewRegisterView {
    // 判断账号的已注册标识状态
    private static final Integer STATE_CHECKING = -1; // 验证中
    private static final Integer STATE_DEFAULT = 0;
    /**
     * The states are Integer objects compared with equals, so a number missing from accountStates
     * (null) never matches any of them. Only REGISTERED and UNREGISTERED count as a finished
     * check; CHECKING, CHECK_FAILED and a missing key all lead callers back to checkAccountExists.
     */
    private static final Integer STATE_REGISTERED = 1; // -- 已注册
    private static final Integer STATE_UNREGISTERED = 2; // -- 验证成功，未注册

    private static final Integer STATE_CHECK_FAILED = 3; // -- 验证失败

    /**
     * Shown both by submitRegister and by updateSendCodeState when the cache says the number
     * already exists.
     */
    private static final String ACCOUNT_REGISTERED_TIP = "该账号已经注册";

    /**
     * 是否拒绝了地址权限
     */
    private boolean locationPermissionDenied;
    /**
     * Cast to BaseActivity for the progress dialog and to View.OnClickListener for address clicks,
     * so the host type must satisfy both.
     */
    private Activity activity;
    /**
     * 图片
     */
    ImageView registerPictureImage;
    /**
     * 步骤浮层标题
     */
    TextView registerHeaderText;
    /**
     * 店铺性质提示
     */
    TextView shopPromptText;
    /**
     * 第一、二步水平线
     */
    View firstStepLine, secondStepLine;
    /**
     * 第一、二步布局
     */
    View firstStepLayout, secondStepLayout;
    /**
     * 手机号
     */
    EditText mobileEdit;
    /**
     * 获取验证码
     */
    TextView getCodeText;
    /**
     * 验证码
     */
    VerificationCodeEditView codeEdit;
    /**
     * 获取语音验证码
     */
    TextView voiceCodeText;

    /**
     * 密码
     */
    EditText passwordEdit;
    /**
     * 切换密码可见性
     */
    ImageView passwordVisibleImage;

    /**
     * 确认密码
     */
    EditText againPasswordEdit;
    /**
     * 操作协议
     */
    ImageView agreementCheckImage;
    /**
     * 我已阅读同意
     */
    TextView agreementText;
    /**
     * 注册协议
     */
    TextView agreementProtocolText;
    /**
     * 下一步按钮
     */
    TextView nextButton;

    /**
     * 店铺名称
     */
    EditText shopNameEdit;
    /**
     * 联系人名称
     */
    EditText contactNameEdit;
    /**
     * 所在区域
     */
    TextView regionText;
    /**
     * 街道
     */
    private TextView streetText;
    /**
     * 详细地址标题
     */
    TextView detailAddressHeadText;
    /**
     * 详细地址
     */
    EditText detailAddressEdit;
    /**
     * 门牌号布局
     */
    RelativeLayout houseNumberLayout;
    /**
     * 门牌号
     */
    EditText houseNumberEdit;
    /**
     * 用户类型
     */
    RecyclerView userClassList;
    /**
     * 登录按钮
     */
    TextView loginButton;
    /**
     * 发送验证码
     */
    private SendCodePresenter sendCodePresenter;
    /**
     * 用户类型
     */
    private UserClassPresenter userClassPresenter;
    // 账号列表缓存(已注册\未注册)
    private Map<String, Integer> accountStates = new HashMap<>();
    /**
     * 切换用户类型
     */
    private UserDisplayClassAdapter.OnSwitchUserClassClickListener switchUserClassListener = new UserDisplayClassAdapter.OnSwitchUserClassClickListener() {
        @Override
        public void onSwitchUserClassClick(View view) {
            // The selected user class is one of the five conditions in updateLoginButtonState, so
            // a change of selection must re-run it.
            updateLoginButtonState();
        }
    };
    /**
     * 获取验证码监听
     */
    private SendCodePresenter.OnSendCodeSuccessListener sendCodeSuccessListener = new SendCodePresenter.OnSendCodeSuccessListener() {
        @Override
        public void onSuccess() {
            // Once the presenter reports the code was sent, focus moves straight to the code
            // input.
            codeEdit.focusInput();
        }
    };

    /**
     * Every view lookup must finish before showAccountStep and updateNextButtonState run, because
     * both read these fields. Input listeners are not attached here; setOnClickListener must be
     * called afterwards to wire them.
     */
    public NewRegisterView(Activity activity) {
        this.activity = activity;
        registerPictureImage = activity.findViewById(R.id.iv_register_picture);
        registerHeaderText = activity.findViewById(R.id.tv_register_header);

        shopPromptText = activity.findViewById(R.id.tv_register_shop_prompt);
        firstStepLine = activity.findViewById(R.id.view_line_type_1);
        secondStepLine = activity.findViewById(R.id.view_line_type_2);

        firstStepLayout = activity.findViewById(R.id.layout_setup_first);
        secondStepLayout = activity.findViewById(R.id.layout_setup_second);

        mobileEdit = activity.findViewById(R.id.et_register_mobile);
        getCodeText = activity.findViewById(R.id.tv_get_verification_code);
        codeEdit = activity.findViewById(R.id.et_register_cuthcode);
        voiceCodeText = activity.findViewById(R.id.tv_get_voice_code);

        passwordEdit = activity.findViewById(R.id.et_register_pwd);
        passwordVisibleImage = activity.findViewById(R.id.iv_switch_pwd_visible);

        againPasswordEdit = activity.findViewById(R.id.et_again_register_pwd);

        agreementCheckImage = activity.findViewById(R.id.img_selected);
        agreementText = activity.findViewById(R.id.tv_agreement);
        agreementProtocolText = activity.findViewById(R.id.agreement_protocol);
        nextButton = activity.findViewById(R.id.tv_next);

        shopNameEdit = activity.findViewById(R.id.et_register_shopname);
        contactNameEdit = activity.findViewById(R.id.et_register_name);
        regionText = activity.findViewById(R.id.tv_address_region);
        streetText = activity.findViewById(R.id.tv_address_street);
        detailAddressHeadText = activity.findViewById(R.id.tv_address_detail_head);
        detailAddressEdit = activity.findViewById(R.id.et_address_detail);
        houseNumberLayout = activity.findViewById(R.id.layout_house_number);
        houseNumberEdit = activity.findViewById(R.id.et_house_number);

        userClassList = activity.findViewById(R.id.rv_user_display_class);
        loginButton = activity.findViewById(R.id.tv_register_login);

        // Selecting firstStepLine is what isAccountStepSelected later reads, so the screen starts
        // in the account step.
        showAccountStep();
        // All fields are empty here, so the code length of 0 fails the length-6 test and the next
        // button starts disabled.
        updateNextButtonState();

        sendCodePresenter = new SendCodePresenter(activity, getCodeText, voiceCodeText);
        sendCodePresenter.setOnSendCodeSuccessListener(sendCodeSuccessListener);
        userClassPresenter = new UserClassPresenter(activity, userClassList);
        userClassPresenter.setOnSwitchUserClassClickListener(switchUserClassListener);
        userClassPresenter.requestUserClasses();
        // The detail address starts read-only, which routes its clicks to the host activity and
        // leaves shopInputWatcher detached. This line runs in the constructor, so the
        // OnClickListener cast is checked as soon as the view is built.
        setDetailAddressEditable(false);
        // location is still null at this point, so the popup is built with empty province, city,
        // county and street.
        initAddressPopup();
    }

    /**
     * 设置详细地址编辑状态
     */
    public void setAddressMode(boolean isFromAddress) {
        // With isFromAddress true the label and hint change and the 100-character limit watcher is
        // removed; with false the watcher is added back.
        if (detailAddressHeadText != null) {
            detailAddressHeadText.setText(isFromAddress ? "地址" : "详细地址");
        }
        if (detailAddressEdit != null) {
            detailAddressEdit.setHint(isFromAddress ? "小区、楼栋、店铺等" : "街道、楼牌号等，限100字");
            if (isFromAddress) {
                detailAddressEdit.removeTextChangedListener(detailAddressLengthWatcher);
            } else {
                detailAddressEdit.addTextChangedListener(detailAddressLengthWatcher);
            }
        }
    }

    /**
     * 设置门牌号是否可见
     */
    public void setHouseNumberVisible(boolean visible) {
        // Null-checked, so layouts without the house number row are tolerated.
        if (houseNumberLayout != null) {
            houseNumberLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A single listener receives every clickable control, so the host has to dispatch by view id.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        getCodeText.setOnClickListener(onClickListener);
        voiceCodeText.setOnClickListener(onClickListener);
        passwordVisibleImage.setOnClickListener(onClickListener);
        agreementCheckImage.setOnClickListener(onClickListener);
        agreementText.setOnClickListener(onClickListener);
        agreementProtocolText.setOnClickListener(onClickListener);
        nextButton.setOnClickListener(onClickListener);
        regionText.setOnClickListener(onClickListener);
        streetText.setOnClickListener(onClickListener);
        // This replaces the click listener set by setDetailAddressEditable(false) in the
        // constructor; a later setDetailAddressEditable call replaces it again.
        detailAddressEdit.setOnClickListener(onClickListener);
        loginButton.setOnClickListener(onClickListener);

        mobileEdit.addTextChangedListener(accountInputWatcher);
        // The custom code view takes its watcher through the externalWatcher field rather than
        // addTextChangedListener, so code edits also reach updateSendCodeState.
        codeEdit.externalWatcher = accountInputWatcher;
        passwordEdit.addTextChangedListener(accountInputWatcher);
        againPasswordEdit.addTextChangedListener(accountInputWatcher);
        shopNameEdit.addTextChangedListener(shopInputWatcher);
        contactNameEdit.addTextChangedListener(shopInputWatcher);
        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the field. It only shows a toast and
                // never blocks input or clears the text.
                if (hasFocus == false) {
                    String phone = getMobile();
                    if ("".equals(phone)) {
                        ToastUtils.show(activity, "请输入手机号");
                    } else if (!ValidateUtils.isMobileNo(phone)) {
                        ToastUtils.show(activity, "您的手机号不正确");
                    }
                }
            }
        });

        // The length limiters are separate watchers, so shop name and contact name each carry both
        // an input watcher and a limiter.
        shopNameEdit.addTextChangedListener(shopNameLengthWatcher);
        contactNameEdit.addTextChangedListener(contactNameLengthWatcher);
        detailAddressEdit.addTextChangedListener(detailAddressLengthWatcher);
        houseNumberEdit.addTextChangedListener(houseNumberLengthWatcher);
    }

    /**
     * 显示账号信息
     */
    public void showAccountStep() {
        // The two step lines swap selection and background color. The selection is real state, not
        // just looks, because isAccountStepSelected reads it.
        registerPictureImage.setImageResource(R.drawable.login_ic_register_mobile);
        registerHeaderText.setText("账号信息");

        shopPromptText.setVisibility(View.GONE);
        firstStepLine.setSelected(true);

        firstStepLine.setBackgroundColor(0xffe53935);
        secondStepLine.setSelected(false);
        secondStepLine.setBackgroundColor(0xffbdbdbd);
        firstStepLayout.setVisibility(View.VISIBLE);
        secondStepLayout.setVisibility(View.GONE);
    }

    /**
     * 活得手机号
     */
    private String getMobile() {
        // The number is trimmed, so the same digits typed with stray spaces map to one
        // accountStates key.
        return mobileEdit.getText().toString().trim();
    }

    /**
     * 获取验证码
     */
    private String getCode() {
        return codeEdit.getText().toString().trim();
    }

    /**
     * 活得密码
     */
    private String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    private String getAgainPassword() {
        return againPasswordEdit.getText().toString().trim();
    }

    /**
     * 显示店铺信息
     */
    public void showShopStep() {
        // Mirrors showAccountStep: the second line becomes selected, so isAccountStepSelected
        // returns false from now on.
        registerPictureImage.setImageResource(R.drawable.login_ic_register_shop);
        registerHeaderText.setText("店铺信息");

        shopPromptText.setVisibility(View.VISIBLE);
        firstStepLine.setSelected(false);
        firstStepLine.setBackgroundColor(0xffbdbdbd);
        secondStepLine.setSelected(true);
        secondStepLine.setBackgroundColor(0xffe53935);
        firstStepLayout.setVisibility(View.GONE);
        secondStepLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Created once by initAddressPopup and reused by showAddressPopup, onAddressResult and
     * buildRegister.
     */
    private NewSwitchAddressPopupWindow addressPopupWindow;
    /**
     * Stays null until a popup selection (through updateAddress) or onAddressResult assigns it;
     * getLocation can therefore return null.
     */
    private LocationResultVo location;
    /**
     * 为true时，选择地址不更新省市区
     */
    private boolean addressLocked;

    /**
     * 初始化地址popup
     */
    private void initAddressPopup() {
        // The null check keeps repeated calls from building a second popup, while the touch
        // settings below are reapplied on each call.
        if (addressPopupWindow == null) {
            addressPopupWindow = new NewSwitchAddressPopupWindow.Builder(activity)
                    .mProvince(location == null ? "" : location.getProvince())
                    .mCity(location == null ? "" : location.getCity())
                    .mCounty(location == null ? "" : location.getDistrict())
                    .mStreet(location == null ? "" : location.getStreet())
                    .onSwitchAddressClickListener(new NewSwitchAddressPopupWindow.OnSwitchAddressClickListener() {

                        @Override
                        public void onSwitchAddressClick(String[] address, String street) {
                            // updateAddress runs before setRegionText so that
                            // resetStreetIfRegionChanged compares the new choice with the old
                            // location values before they are overwritten.
                            updateAddress(address, street, true);
                            if (!addressLocked) {
                                setRegionText(address);
                            }
                            // The street is updated even while addressLocked is true; only the
                            // region text is held back.
                            setStreetText(street);
                        }

                        @Override
                        public boolean isEnableBtn() {
                            // The popup's confirm button is always enabled.
                            return true;
                        }
                    })
                    .build();
        }

        addressPopupWindow.setTouchable(true);
        addressPopupWindow.setOutsideTouchable(true);
        // Pairs outside-touchable with a non-null background drawable built from a null bitmap, so
        // the popup has a background without drawing an image.
        addressPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
    }

    /**
     * 更新地址实体类
     */
    private void updateAddress(String[] address, String street, boolean updateProvinceAndCity) {
        // Lazily creates location on the first popup choice. A later onAddressResult replaces the
        // whole object.
        if (location == null) {
            location = new LocationResultVo();
        }
        // Province, city and district change only when the caller asks for it and the address is
        // not locked, while the street is always written. Example: onAddressResult passes false,
        // so only the street from the popup callback is applied to the result it just stored.
        if (updateProvinceAndCity && !addressLocked) {
            resetStreetIfRegionChanged(address);
            location.setProvince(address[0]);
            location.setCity(address[1]);
            location.setDistrict(address[2]);
        }
        location.setStreet(street);

    }

    /**
     * 所选区域与当前区域不同时，清空街道和详细地址
     */
    private void resetStreetIfRegionChanged(String[] address) {
        // Expects at least three entries in the order province, city, district, and a non-null
        // location (updateAddress creates it first). Empty parts are skipped. Example: stored
        // province P and city C, new choice [P, D, X] → the city differs → street and detail
        // address are cleared.
        String province = address[0];
        String city = address[1];
        String district = address[2];
        if (!TextUtils.isEmpty(province)) {
            if (!province.equals(location.getProvince())) {
                clearAddressDetails();
                // A province change returns at once, but a city or district change does not, so a
                // changed city and district both run the clear.
                return;
            }
        }
        if (!TextUtils.isEmpty(city)) {
            if (!city.equals(location.getCity())) {
                clearAddressDetails();
            }
        }
        if (!TextUtils.isEmpty(district)) {
            if (!district.equals(location.getDistrict())) {
                clearAddressDetails();
            }
        }
    }

    /**
     * 清空地址详情
     */
    private void clearAddressDetails() {
        // Clearing the coordinates to 0.0 and fromLocation to false means buildRegister then sends
        // a null locationAddress and only the typed detail address.
        streetText.setText("");
        detailAddressEdit.setText("");
        location.setStreet(null);
        location.setDetailAddress(null);
        location.setLatitude(0.0);
        location.setLongitude(0.0);
        location.setFromLocation(false);
    }

    /**
     * 显示地址选择框
     */
    public void showAddressPopup(boolean isShow) {
        if (addressPopupWindow != null) {
            // The popup is anchored to the region text view; isShow is passed through to the popup
            // as it stands.
            addressPopupWindow.show(isShow, regionText);
        }
    }

    /**
     * 详细地址编辑设置
     */
    public void setDetailAddressEditable(boolean editable) {
        // Editable makes the field focusable with no click handler. Read-only sends clicks to the
        // host, which must implement View.OnClickListener.
        detailAddressEdit.setCursorVisible(editable);
        detailAddressEdit.setFocusable(editable);
        detailAddressEdit.setFocusableInTouchMode(editable);
        // 如有可编辑，则取消地址点击
        View.OnClickListener addressClickListener = null;
        if (!editable) {
            addressClickListener = (View.OnClickListener) activity;
        }
        detailAddressEdit.setOnClickListener(addressClickListener);
        if (editable) {
            // Only an editable detail address feeds updateLoginButtonState through typing; a
            // read-only field is filled by applyLocation, which calls updateLoginButtonState
            // itself.
            detailAddressEdit.addTextChangedListener(shopInputWatcher);
        } else {
            detailAddressEdit.removeTextChangedListener(shopInputWatcher);
        }
        if (editable) {
            // Focus is requested only when switching to editable, so switching back to read-only
            // leaves focus where it is.
            detailAddressEdit.requestFocus();
        }
    }

    /**
     * 拒绝了地址权限，展示提示框，让用户设置地址权限
     */
    public void requestLocationPermission() {
        // The denial flag is set before the dialog opens, whichever button the user then chooses.
        setLocationPermissionDenied(true);
        DefaultNoticeDialog dialog = new DefaultNoticeDialog(activity);
        dialog.setTitle("开启定位");
        dialog.setContent("允许“示例商城”APP访问我的位置？");
        dialog.setCancelClick("不允许", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining falls back to manual entry: the address becomes editable and the house
                // number row is hidden.
                setDetailAddressEditable(true);
                setHouseNumberVisible(false);
            }
        });
        dialog.setSureClick("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system application details page for this package so the user can grant
                // the location permission there.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * 是否拒绝了地址权限
     */
    public boolean isLocationPermissionDenied() {
        // Reports only what setLocationPermissionDenied last stored; nothing here queries the
        // system permission.
        return locationPermissionDenied;
    }

    /**
     * 设置是否拒绝了地址权限
     */
    public void setLocationPermissionDenied(boolean denied) {
        this.locationPermissionDenied = denied;
    }

    /**
     * 设置行政区文本
     */
    private void setRegionText(String[] regions) {
        // Joins the non-empty parts with a trailing space. Example: ["P", "C", ""] gives "P C ",
        // and getRegion trims it to "P C".
        StringBuilder buffer = new StringBuilder();
        for (String region : regions) {
            if (!TextUtils.isEmpty(region)) {
                buffer.append(region).append(' ');
            }
        }
        regionText.setText(buffer.toString());
    }

    /**
     * 设置街道文本
     */
    private void setStreetText(String street) {
        // Shows the street text as given.
        streetText.setText(street);
    }

    /**
     * 发送验证码
     */
    public void requestSendCode(boolean isVoiceCode) {
        String phone = getMobile();
        // A number that fails ValidateUtils.isMobileNo stops here with a toast, before the cache
        // is consulted.
        if (!ValidateUtils.isMobileNo(phone)) {
            ToastUtils.show(activity, "请输入正确的手机号");
            return;
        } else {
            Integer state = accountStates.get(phone);
            // A number whose check is missing, pending or failed starts a check instead, and no
            // code is sent in this call, so the user has to tap again after the check finishes.
            if (!STATE_REGISTERED.equals(state) && !STATE_UNREGISTERED.equals(state)) {
                checkAccountExists(phone);
            } else if (STATE_REGISTERED.equals(state)) {
                ToastUtils.show(activity, "该号码已经注册，暂不能发送验证码");
            } else {
                // A code is sent only for a number confirmed unregistered, as a voice or text code
                // depending on isVoiceCode.
                sendCodePresenter.getCode(isVoiceCode, getMobile());
            }
        }
    }

    /**
     * 切换密码可见性
     */
    public void togglePasswordVisible() {
        boolean visible = false;
        // The Boolean tag holds the current visibility; a null tag means hidden. Example: tag null
        // → visible false → tag becomes true, the visible icon is shown and
        // HideReturnsTransformationMethod reveals both fields.
        Object tag = passwordVisibleImage.getTag();
        if (tag != null && (boolean) tag) {
            visible = true;
        }
        passwordVisibleImage.setTag(!visible);
        passwordVisibleImage.setImageResource(visible ? R.drawable.login_ic_hidden : R.drawable.login_ic_visible);
        TransformationMethod method = visible ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance();
        // Both password fields share one transformation, so they are always shown or masked
        // together.
        passwordEdit.setTransformationMethod(method);
        againPasswordEdit.setTransformationMethod(method);
        // After the transformation changes, the cursor is placed at the end of the trimmed text.
        passwordEdit.setSelection(getPassword().length());
        againPasswordEdit.setSelection(getAgainPassword().length());
    }

    /**
     * 切换协议同意状态
     */
    public void toggleAgreement() {
        // The selected state of the checkbox image is the consent flag that updateNextButtonState
        // reads.
        boolean agree = !agreementCheckImage.isSelected();
        agreementCheckImage.setSelected(agree);
        agreementCheckImage.setImageResource(agree ? R.drawable.login_ic_square_active : R.drawable.login_ic_square_normal);
        // Goes through updateSendCodeState rather than straight to updateNextButtonState, so a
        // valid number that has not been checked yet also starts its existence check.
        updateSendCodeState();
    }

    /**
     * 展示注册协议
     */
    public void showRegisterAgreement() {
        // Uses the cached setting if one exists, otherwise fetches it and opens the page only on
        // success.
        RegisterSetting setting = SPStorage.getSetting(activity);
        if (setting == null) {
            new RegisterSettingPresenter(activity).getAppSetting(new RegisterSettingPresenter.OnRegisterSettingEndListener() {
                @Override
                public void onEnd(boolean success, RegisterSetting registerSetting) {
                    if (success) {
                        openAgreementPage(registerSetting.registerAgreement);
                    } else {
                        ToastUtils.show(activity, R.string.serviceexp_v2);
                    }
                }
            });
        } else {
            openAgreementPage(setting.registerAgreement);
        }
    }

    /**
     * 打开注册协议
     */
    private void openAgreementPage(String url) {
        // The page gets a WebModel under the "web_data" extra, with this class's name as its
        // source.
        Intent intent = new Intent(activity, BaseWebViewActivity.class);
        WebModel model = new WebModel();
        model.setTitle("示例商城注册协议");
        model.setUrl(url);
        model.setSource(getClass().getName());
        intent.putExtra("web_data", model);
        activity.startActivity(intent);
    }

    /**
     * 提交验证码
     */
    public void submitRegister() {
        // Ignored outside the account step. The checks run in order: a cached registered state, a
        // password over 18 characters, a mismatch, then a missing code id. A minimum of 6 is
        // enforced only by the next button being disabled.
        if (!isAccountStepSelected()) {
            return;
        }
        // Only a cached REGISTERED result blocks here; a number never checked passes on to code
        // validation.
        if (STATE_REGISTERED.equals(accountStates.get(getMobile()))) {
            ToastUtils.show(activity, ACCOUNT_REGISTERED_TIP);
            return;
        }
        String pwd = getPassword();
        String confirmPwd = getAgainPassword();
        if (pwd.length() > 18 || confirmPwd.length() > 18) {
            ToastUtils.show(activity, "密码长度请控制在6-18位");
        } else if (!pwd.equals(confirmPwd)) {
            ToastUtils.show(activity, "两次输入的密码不相同");
        } else {
            final String validateCodeUuid = sendCodePresenter.getCodeId();
            // An empty code id from the presenter means no code was requested yet in this session.
            if (StringUtil.isEmpty(validateCodeUuid)) {
                ToastUtils.show(activity, "请获取验证码");
            } else {
                // The button is disabled and the progress dialog shown until the callback, which
                // resets both whether validation succeeds or fails.
                setNextButtonLoading(true);
                new ValidateCodePresenter(activity).validate(getCode(), validateCodeUuid, getMobile(), new ValidateCodePresenter.OnValidateCodeEndListener() {
                    @Override
                    public void onValidateCodeEnd(boolean success) {
                        setNextButtonLoading(false);
                        if (!success) {
                            ToastUtils.show(activity, "验证码不正确或已失效");
                        } else {
                            // A valid code moves to the shop step, and the location permission is
                            // requested only when the host is a NewRegisterActivity.
                            showShopStep();
                            if (activity instanceof NewRegisterActivity) {
                                ((NewRegisterActivity) activity).requestLocationPermission();
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * 设置下一步按钮加载状态
     */
    private void setNextButtonLoading(boolean isLoading) {
        // Disables the button while loading to block repeat taps; the host must extend
        // BaseActivity or the cast throws.
        nextButton.setEnabled(!isLoading);
        ((BaseActivity) activity).setProgersssDialogVisible(isLoading);
    }

    /**
     * 账号设置是否是选中状态
     */
    public boolean isAccountStepSelected() {
        // The step is decided from the line's selected state, which showAccountStep and
        // showShopStep keep in sync.
        return firstStepLine.isSelected();
    }

    /**
     * 验证码状态更新
     */
    private void updateSendCodeState() {
        // Runs on every account-field edit and on agreement toggles.
        String phone = getMobile();

        // An invalid number greys out the get-code text and disables next; a valid but unchecked
        // number starts a check, and the next button is then updated from its callback.
        if (ValidateUtils.isMobileNo(phone)) {
            Integer state = accountStates.get(phone);
            boolean checked = STATE_UNREGISTERED.equals(state) || STATE_REGISTERED.equals(state);
            if (!checked) {
                checkAccountExists(phone);
            } else {
                if (STATE_REGISTERED.equals(state)) {
                    // The registered toast repeats on every later edit of any account field while
                    // the number stays unchanged.
                    ToastUtils.show(activity, ACCOUNT_REGISTERED_TIP);
                }
                // The get-code color is changed only when the presenter reports it can send.
                if (sendCodePresenter.canSend()) {
                    getCodeText.setTextColor(STATE_REGISTERED.equals(state) ? 0xff999999 : 0xfff53935);
                }
                updateNextButtonState();
            }
        } else {
            updateNextButtonState();
            getCodeText.setTextColor(0xff999999);
        }
    }

    /**
     * 设置下一步按钮状态
     */
    private void updateNextButtonState() {
        // The registered state of the number is not part of this test; submitRegister checks it
        // separately. Example: a valid number, code "12345", passwords of 6 and 8 characters and
        // consent → code length 5 ≠ 6 → disabled.
        String phone = getMobile();
        String code = getCode();
        String pwd = getPassword();
        String againPwd = getAgainPassword();
        // 是否可以提交
        boolean canSubmit = ValidateUtils.isMobileNo(phone)
                && code.length() == 6
                && pwd.length() >= 6
                && againPwd.length() >= 6
                && agreementCheckImage.isSelected();
        nextButton.setEnabled(canSubmit);
    }

    /**
     * 更新登录按钮状态
     */
    private void updateLoginButtonState() {
        // All five values must be non-empty. The region comes from the display text, not from
        // location.
        String shopName = getShopName();
        String name = getContactName();
        String region = getRegion();
        String detailAddress = getDetailAddress();
        boolean canSubmit = !TextUtils.isEmpty(shopName)
                && !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(region)
                && !TextUtils.isEmpty(detailAddress)
                && !TextUtils.isEmpty(userClassPresenter.getSelectedUserClass());
        loginButton.setEnabled(canSubmit);
    }

    public boolean isLoginButtonEnabled() {
        // Lets the host ask for the button state without reading the view directly.
        return loginButton.isEnabled();
    }

    /**
     * 构建注册信息
     */
    public Register buildRegister() {
        // Returns null when no region is chosen or when the popup reports isEditRegion(location),
        // so callers must handle a null result.
        Register register = null;
        if (StringUtil.isEmpty(getRegion())) {
            ToastUtils.show(activity, "请选择所在区域");
        } else if (!(addressPopupWindow != null && addressPopupWindow.isEditRegion(location))) {
            String detailAddress = null;
            // locationAddress is filled only for addresses that came from location, while
            // detailAddress always carries the typed text.
            if (location.isFromLocation()) {
                detailAddress = location.getDetailAddress();
            }
            register = new Register.Builder()
                    .city(location.getCity())
                    .companyName(getShopName())
                    .county(location.getDistrict())
                    .detailAddress(getDetailAddress())
                    .fromLocation(location.isFromLocation())
                    .houseNumber(getHouseNumber())
                    .latitude(location.getLatitude())
                    .locationAddress(detailAddress)
                    .longitude(location.getLongitude())
                    .mobileNo(getMobile())
                    .password(getPassword())
                    .province(location.getProvince())
                    .street(location.getStreet())
                    .userDisplayClass(userClassPresenter.getSelectedUserClass())
                    .userName(getContactName())
                    .build();
        }
        return register;
    }

    /**
     * 设置登录按钮加载状态
     */
    public void setLoginButtonLoading(boolean isLoading) {
        // Same loading pattern as the next button, also needing a BaseActivity host.
        loginButton.setEnabled(!isLoading);
        ((BaseActivity) activity).setProgersssDialogVisible(isLoading);
    }

    /**
     * 活得店铺名称
     */
    private String getShopName() {
        return shopNameEdit.getText().toString().trim();
    }

    /**
     * 获取联系人名称
     */
    private String getContactName() {
        return contactNameEdit.getText().toString().trim();
    }

    /**
     * 获取所在区域
     */
    private String getRegion() {
        return regionText.getText().toString().trim();
    }

    /**
     * 获取详细地址
     */
    private String getDetailAddress() {
        return detailAddressEdit.getText().toString().trim();
    }

    /**
     * 获取门牌号
     */
    private String getHouseNumber() {
        return houseNumberEdit.getText().toString().trim();
    }

    /**
     * 地址值改变处理
     */
    public void onAddressResult(Intent intent) {
        // Replaces location wholesale with the Serializable "select_address_result" extra, then
        // lets the popup reconcile its selection, with a delay of 0L.
        if (intent != null) {
            this.location = (LocationResultVo) intent.getSerializableExtra("select_address_result");
            if (addressPopupWindow != null) {
                addressPopupWindow.refresh(this.location.getProvince(), this.location.getCity(), this.location.getDistrict(), this.location.getStreet(), new NewSwitchAddressPopupWindow.CheckCallback() {
                    @Override
                    public void callback(boolean showRegion, String[] address, String street) {
                        // Passing false keeps the province, city and district from the result and
                        // takes only the street from the popup callback.
                        updateAddress(address, street, false);
                        // The UI is refreshed from location after the popup's street has been
                        // written into it.
                        applyLocation(location);
                    }
                }, 0L);
            }

        }
    }

    /**
     * 应用地址数据
     */
    private void applyLocation(LocationResultVo locationResultVo) {
        // Fills region, street and detail text straight from the result and re-evaluates the login
        // button, since typing watchers may not be attached.
        setRegionText(new String[]{
                locationResultVo.getProvince(),
                locationResultVo.getCity(),
                locationResultVo.getDistrict()
        });
        setStreetText(locationResultVo.getStreet());
        detailAddressEdit.setText(locationResultVo.getDetailAddress());
        updateLoginButtonState();
    }

    /**
     * 判断账号是否已注册
     */
    private void checkAccountExists(final String account) {
        // Marks the number as pending before the request. The callback writes to the captured
        // account, so a late result for an earlier number updates that number's entry even if the
        // field has changed since.
        accountStates.put(account, STATE_CHECKING);
        new AccountExistPresenter(activity).validate(account, new AccountExistPresenter.OnAccountExistListener() {
            @Override
            public void onAccountValidateEnd(int state, boolean exists) {
                // The get-code text takes the send-ready color only on a successful check of an
                // unregistered number.
                boolean needCheckGetCode = state == AccountExistPresenter.AccountExistState.成功.state && !exists;
                getCodeText.setTextColor(needCheckGetCode ? 0xfff53935 : 0xff999999);
                // Any non-success state is stored as CHECK_FAILED, which the next attempt treats
                // as unchecked and checks again.
                if (state != AccountExistPresenter.AccountExistState.成功.state) {
                    ToastUtils.show(activity, "手机号验证失败");
                    accountStates.put(account, STATE_CHECK_FAILED);
                } else {
                    if (exists) {
                        accountStates.put(account, STATE_REGISTERED);
                        ToastUtils.show(activity, "手机号已注册");
                    } else {
                        accountStates.put(account, STATE_UNREGISTERED);
                    }
                }
                // Re-runs the next-button test once the result is known, so its state follows the
                // finished check.
                updateNextButtonState();
            }
        });
    }

    public LocationResultVo getLocation() {
        // Null until an address is chosen or received.
        return location;
    }

    public void stopSendCodeTimer() {
        // Stops the presenter's send-code timer.
        sendCodePresenter.stopTimer();
    }
    /**
     * 账号信息输入监听
     */
    private TextWatcher accountInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit of the mobile, code or password fields ends in updateSendCodeState.
            updateSendCodeState();
        }
    };
    /**
     * 店铺信息输入监听
     */
    private TextWatcher shopInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shop name, contact and an editable detail address re-run the login button test after
            // each edit.
            updateLoginButtonState();
        }
    };
    /**
     * 店铺名称限制20个字符
     */
    private TextWatcher shopNameLengthWatcher = new LengthFilterTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the first 20 chars; setText re-enters this method with length 20, which does
            // nothing more, and the cursor goes to the end. Example: pasting 25 chars keeps chars
            // 0–19.
            if (s.length() > 20) {
                s = s.subSequence(0, 20);
                shopNameEdit.setText(s);
                shopNameEdit.setSelection(20);
                ToastUtils.show(activity, "店铺名称限20个字");
            }
        }
    };
    /**
     * 联系人限制10个字符
     */
    private TextWatcher contactNameLengthWatcher = new LengthFilterTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same truncation as the shop name, with a limit of 10 chars.
            if (s.length() > 10) {
                s = s.subSequence(0, 10);
                contactNameEdit.setText(s);
                contactNameEdit.setSelection(10);
                ToastUtils.show(activity, "联系人限10个字");
            }
        }
    };
    /**
     * 详细地址限制100个字符
     */
    private TextWatcher detailAddressLengthWatcher = new LengthFilterTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same truncation with a limit of 100; setAddressMode(true) removes this watcher,
            // which lifts the limit.
            if (s.length() > 100) {
                s = s.subSequence(0, 100);
                detailAddressEdit.setText(s);
                detailAddressEdit.setSelection(100);
                ToastUtils.show(activity, "详细地址限100个字");
            }

        }
    };
    /**
     * 住址门牌号限制50个字符
     */
    private TextWatcher houseNumberLengthWatcher = new LengthFilterTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same truncation with a limit of 50 for the house number.
            if (s.length() > 50) {
                s = s.subSequence(0, 50);
                houseNumberEdit.setText(s);
                houseNumberEdit.setSelection(50);
                ToastUtils.show(activity, "门牌号限50个字");
            }
        }
    };

    public boolean isAddressLocked() {
        // While true, popup choices update only the street and leave the stored region untouched.
        return addressLocked;
    }

    public void setAddressLocked(boolean addressLocked) {
        // Set by the host; the change takes effect on the next popup choice.
        this.addressLocked = addressLocked;
    }

}
