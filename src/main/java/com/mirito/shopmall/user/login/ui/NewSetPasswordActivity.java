/*
 * Runs a two-step registration screen: the user first sets and confirms a password for the mobile
 * number passed in the launching intent, then enters shop, contact, address and display class
 * details. Confirming the passwords switches to the shop step and starts a one-shot location
 * lookup. A successful fix sets located, which sends address taps to a map picker instead of the
 * region popup and shows the house number field. Submitting reads the device id (asking for
 * phone-state permission on API 23+), posts a Register built from the fields and selectedLocation,
 * then logs in with the same mobile and password and finishes with a result flag. Back from the
 * shop step returns to the password step instead of leaving.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.zenderix.router.ZenderixRouter;
import com.vellalix.RouterRules;
import com.vellalix.common.base.BaseActivity;
import com.vellalix.common.dialog.DefaultNoticeDialog;
import com.vellalix.common.interfaces.LengthFilterTextWatcher;
import com.vellalix.common.tools.MacUtils;
import com.vellalix.common.tools.ShopCartStringUtil;
import com.vellalix.common.widgets.NewSwitchAddressPopupWindow;
import com.vellalix.commonbusiness.businessmodel.Register;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.adapter.UserDisplayClassAdapter;
import com.mirito.shopmall.user.login.presenter.NewLoginPresenter;
import com.mirito.shopmall.user.login.presenter.RegisterPresenter;
import com.mirito.shopmall.user.login.presenter.UserClassPresenter;
import com.lantarix.location.vo.LocationResultVo;

/**
 * 注册页面
 */
public class NewSetPasswordActivity extends BaseActivity implements NewLoginPresenter.OnPasswordListener {

    /**
     * Intent key read in onSubCreate; its value is shown in mobileText, and getMobile reads it
     * back for registration and login.
     */
    public static final String EXTRA_MOBILE = "params_mobile";

    /**
     * Result extra written by finishWithResult: true only when the login after registration
     * reported user info as available.
     */
    public static final String EXTRA_LOGIN_SUCCESS = "params_login_success";

    /**
     * Passed into the map picker route by openMapPicker; onActivityResult hands matching OK
     * results to handleAddressResult.
     */
    private static final int REQUEST_SELECT_ADDRESS = 0x1001;
    /**
     * Also routed to handleAddressResult, but onActivityResult checks first that data is non-null.
     */
    private static final int REQUEST_EDIT_ADDRESS = 0x1003;

    /**
     * Sent as the register source id; it is null when phone-state permission is refused or reading
     * the id throws SecurityException.
     */
    private String deviceId;
    private TelephonyManager telephonyManager;
    /**
     * Replaced on every startLocating call and torn down by stopLocating, which onDestroy also
     * calls.
     */
    private AMapLocationClient locationClient;

    /**
     * Address state that reload reads for province, city, district, street, coordinates and
     * fromLocation; updateAddress creates it lazily, and a map picker result replaces it.
     */
    private LocationResultVo selectedLocation;
    private NewSwitchAddressPopupWindow addressPopup;

    /**
     * Selecting a display class re-checks the submit button, because the selected class is one of
     * its required inputs.
     */
    private UserDisplayClassAdapter.OnSwitchUserClassClickListener switchUserClassListener = new UserDisplayClassAdapter.OnSwitchUserClassClickListener() {
        @Override
        public void onSwitchUserClassClick(View view) {
            updateRegisterEnabled();
        }
    };

    private UserClassPresenter userClassPresenter;
    private RegisterPresenter registerPresenter;

    /**
     * Shared by both password fields, so editing either one re-evaluates the confirm button.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateConfirmEnabled();
        }
    };

    /**
     * Shared by shop name and contact name, and by detail address only while
     * setAddressInputEnabled(true) has it attached.
     */
    private TextWatcher registerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRegisterEnabled();
        }
    };

    // 输入字数监听器
    private TextWatcher shopNameLengthWatcher = new LengthFilterTextWatcher() {
        // Caps the shop name at 20 characters: pasting 25 cuts it to the first 20, moves the
        // cursor to the end and shows a toast. The setText call fires this watcher again, but the
        // new length of 20 fails the check, so it does not loop.
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (text.length() > 20) {
                shopNameEdit.setText(text.subSequence(0, 20));
                shopNameEdit.setSelection(20);
                ToastUtils.show(mContext, "店铺名称限20个字");
            }
        }
    };
    /**
     * Same cut-and-toast cap as the shop name, at 10 characters for the contact name.
     */
    private TextWatcher contactNameLengthWatcher = new LengthFilterTextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (text.length() > 10) {
                contactNameEdit.setText(text.subSequence(0, 10));
                contactNameEdit.setSelection(10);
                ToastUtils.show(mContext, "联系人限10个字");
            }
        }
    };
    /**
     * 100-character cap on the detail address; updateAddressHint removes it while the address
     * comes from location and adds it back otherwise.
     */
    private TextWatcher detailAddressLengthWatcher = new LengthFilterTextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (text.length() > 100) {
                detailAddressEdit.setText(text.subSequence(0, 100));
                detailAddressEdit.setSelection(100);
                ToastUtils.show(mContext, "详细地址限100个字");
            }
        }
    };
    /**
     * 50-character cap on the house number, applied in the same way.
     */
    private TextWatcher houseNumberLengthWatcher = new LengthFilterTextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (text.length() > 50) {
                houseNumberEdit.setText(text.subSequence(0, 50));
                houseNumberEdit.setSelection(50);
                ToastUtils.show(mContext, "门牌号限50个字");
            }
        }
    };

    private String mobileNo;

    /**
     * Set only by a location result with error code 0 and never cleared here. While it is true,
     * region and detail taps open the map picker, and popup picks no longer overwrite province,
     * city or district.
     */
    private boolean located;

    /**
     * Set when the location permission dialog is shown; onRestart clears it and retries
     * locateUser, so coming back from system settings tries locating once.
     */
    private boolean awaitingLocationSettings;

    /**
     * Views bound in initViews; the two step layouts are switched by showPasswordStep and
     * showShopStep.
     */
    View setPasswordLayout;
    TextView mobileText;
    EditText passwordEdit;
    ImageView visibilityToggle;
    EditText confirmPasswordEdit;
    TextView confirmButton;

    View shopLayout;
    TextView shopHeaderText;
    EditText shopNameEdit;
    EditText contactNameEdit;
    TextView regionText;
    TextView streetText;
    TextView detailHeadText;
    EditText detailAddressEdit;
    RelativeLayout houseNumberLayout;
    EditText houseNumberEdit;
    RecyclerView displayClassList;
    TextView submitText;

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        setContentView(R.layout.login_new_activity_set_password);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The mobile number must be read before initViews, because initViews writes it into
        // mobileText.
        Intent intent = getIntent();
        if (intent != null) {
            mobileNo = intent.getStringExtra(EXTRA_MOBILE);
        }

        // initViews creates the presenters and the popup that the listeners and the enable checks
        // need, so it must run first; showPasswordStep then sets the first step's visibility and
        // button state.
        initViews();
        setupListeners();
        showPasswordStep();
    }

    private void initViews() {
        super.init("设置密码");

        setPasswordLayout = findViewById(R.id.layout_set_password);
        mobileText = findViewById(R.id.et_register_mobile);
        passwordEdit = findViewById(R.id.et_register_pwd);
        visibilityToggle = findViewById(R.id.iv_switch_pwd_visible);
        confirmPasswordEdit = findViewById(R.id.et_again_register_pwd);
        confirmButton = findViewById(R.id.tv_confirm);

        shopLayout = findViewById(R.id.layout_set_shop);
        shopHeaderText = findViewById(R.id.tv_shop_header);
        shopNameEdit = findViewById(R.id.et_register_shopname);
        contactNameEdit = findViewById(R.id.et_register_name);
        regionText = findViewById(R.id.tv_address_region);
        streetText = findViewById(R.id.tv_address_street);
        detailHeadText = findViewById(R.id.tv_address_detail_head);
        detailAddressEdit = findViewById(R.id.et_address_detail);
        houseNumberLayout = findViewById(R.id.layout_house_number);
        houseNumberEdit = findViewById(R.id.et_house_number);
        displayClassList = findViewById(R.id.rv_user_display_class);
        submitText = findViewById(R.id.tv_register_login);

        mobileText.setText(mobileNo);
        shopHeaderText.setVisibility(View.VISIBLE);

        // The presenter fills the display class list and holds the selection that
        // updateRegisterEnabled and reload read, so it must exist before any registerWatcher
        // fires.
        userClassPresenter = new UserClassPresenter(mContext, displayClassList);
        userClassPresenter.setOnSwitchUserClassClickListener(switchUserClassListener);
        userClassPresenter.requestUserClasses();

        registerPresenter = new RegisterPresenter(mContext);

        // The detail address starts read-only. It becomes editable only after location fails with
        // code 12 or the user taps the dialog's decline button.
        setAddressInputEnabled(false);
        initAddressPopup();
    }

    /**
     * true means the address comes from location or the map picker: the label and hint change and
     * the 100-character cap is dropped. false restores the manual-entry hint and adds the cap
     * back.
     */
    public void updateAddressHint(boolean isSelectAddress) {
        if (detailHeadText != null) {
            detailHeadText.setText(isSelectAddress ? "地址" : "详细地址");
        }
        if (detailAddressEdit != null) {
            detailAddressEdit.setHint(isSelectAddress ? "小区、楼栋、店铺等" : "街道、楼牌号等，限100字");
            if (isSelectAddress) {
                detailAddressEdit.removeTextChangedListener(detailAddressLengthWatcher);
            } else {
                detailAddressEdit.addTextChangedListener(detailAddressLengthWatcher);
            }
        }
    }

    /**
     * When disabled, the field cannot take focus or show a cursor and its clicks go to mContext,
     * so a tap works as a picker trigger instead of starting text entry. registerWatcher is
     * attached only while the field is editable.
     */
    private void setAddressInputEnabled(boolean enabled) {
        detailAddressEdit.setCursorVisible(enabled);
        detailAddressEdit.setFocusable(enabled);
        detailAddressEdit.setFocusableInTouchMode(enabled);
        detailAddressEdit.setOnClickListener(enabled ? null : mContext);
        if (enabled) {
            detailAddressEdit.addTextChangedListener(registerWatcher);
        } else {
            detailAddressEdit.removeTextChangedListener(registerWatcher);
        }
        if (enabled) {
            detailAddressEdit.requestFocus();
        }
    }

    /**
     * address holds province, city and district at indexes 0 to 2. Region fields are compared and
     * overwritten only when clear is true and no location fix exists; street is always set.
     */
    private void updateAddress(String[] address, String street, boolean clear) {
        if (selectedLocation == null) {
            selectedLocation = new LocationResultVo();
        }
        // The comparison must run before the setters below, otherwise it would compare the new
        // values with themselves and never clear.
        if (clear && !located) {
            clearAddressIfChanged(address);
            selectedLocation.setProvince(address[0]);
            selectedLocation.setCity(address[1]);
            selectedLocation.setDistrict(address[2]);
        }
        selectedLocation.setStreet(street);
    }

    /**
     * A changed non-empty province clears the street and detail. If the province is unchanged, a
     * changed city or district does the same. For example, stored city "B" and picked city "C"
     * clears; an empty picked city is ignored.
     */
    private void clearAddressIfChanged(String[] address) {
        String province = address[0];
        String city = address[1];
        String district = address[2];
        if (!TextUtils.isEmpty(province) && !province.equals(selectedLocation.getProvince())) {
            clearAddress();
        } else {
            if (!TextUtils.isEmpty(city) && !city.equals(selectedLocation.getCity())) {
                clearAddress();
            }
            if (!TextUtils.isEmpty(district) && !district.equals(selectedLocation.getDistrict())) {
                clearAddress();
            }
        }
    }

    /**
     * Zeroing the coordinates and setting fromLocation to false makes reload send no located
     * address and stop trusting the old location.
     */
    private void clearAddress() {
        streetText.setText("");
        detailAddressEdit.setText("");
        selectedLocation.setStreet(null);
        selectedLocation.setDetailAddress(null);
        selectedLocation.setLatitude(0);
        selectedLocation.setLongitude(0);
        selectedLocation.setFromLocation(false);
    }

    /**
     * Both password fields share passwordWatcher. The shop fields get registerWatcher plus their
     * own length caps.
     */
    private void setupListeners() {
        passwordEdit.addTextChangedListener(passwordWatcher);
        confirmPasswordEdit.addTextChangedListener(passwordWatcher);
        shopNameEdit.addTextChangedListener(registerWatcher);
        contactNameEdit.addTextChangedListener(registerWatcher);
        visibilityToggle.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        regionText.setOnClickListener(this);
        streetText.setOnClickListener(this);
        detailAddressEdit.setOnClickListener(this);
        submitText.setOnClickListener(this);

        shopNameEdit.addTextChangedListener(shopNameLengthWatcher);
        contactNameEdit.addTextChangedListener(contactNameLengthWatcher);
        detailAddressEdit.addTextChangedListener(detailAddressLengthWatcher);
        houseNumberEdit.addTextChangedListener(houseNumberLengthWatcher);
    }

    @Override
    public void onClick(View view) {
        // super runs first so BaseActivity can handle its own views before this screen's ids are
        // checked.
        super.onClick(view);
        if (view.getId() == R.id.iv_switch_pwd_visible) {
            togglePasswordVisibility();
        } else if (view.getId() == R.id.tv_confirm) {
            // The step advances only for equal passwords of at most 18 characters. The 6-character
            // minimum is kept by updateConfirmEnabled, which leaves the button disabled below it.
            if (checkPasswordsMatch()) {
                showShopStep();
                locateUser();
            }
        } else if (view.getId() == R.id.tv_address_region || view.getId() == R.id.et_address_detail) {
            // After a location fix, address taps open the map picker so the address stays tied to
            // coordinates; otherwise the region popup opens without street update.
            if (located) {
                openMapPicker();
            } else {
                showAddressPicker(false);
            }
        } else if (view.getId() == R.id.tv_address_street) {
            showAddressPicker(true);
        } else if (view.getId() == R.id.tv_register_login) {
            readDeviceIdAndSubmit();
        }
    }

    /**
     * updateStreet is passed straight to the popup, which is anchored to regionText.
     */
    private void showAddressPicker(boolean updateStreet) {
        if (addressPopup != null) {
            addressPopup.show(updateStreet, regionText);
        }
    }

    /**
     * On API 23+ without phone-state permission, this requests it with code 3 and stops;
     * onRequestPermissionsResult reads the id and calls reload. Otherwise the id is read and
     * reload runs at once.
     */
    private void readDeviceIdAndSubmit() {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permissionDenied = ContextCompat.checkSelfPermission(mContext, permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED;
            if (permissionDenied) {
                ActivityCompat.requestPermissions(this, new String[]{permission.READ_PHONE_STATE}, 3);
            } else {
                deviceId = telephonyManager.getDeviceId();
                reload();
            }
        } else {
            deviceId = telephonyManager.getDeviceId();
            reload();
        }
    }

    /**
     * Submits registration. An empty region shows a toast. When the popup reports that the region
     * is being edited, nothing happens. Otherwise the button is disabled, progress is shown and
     * the request is built.
     */
    public void reload() {
        if (StringUtil.isEmpty(getRegion())) {
            ToastUtils.show(mContext, "请选择所在区域");
        } else if (addressPopup == null || !addressPopup.isEditRegion(selectedLocation)) {
            submitText.setEnabled(false);
            setLoading(true);

            // The located address is sent only for addresses that came from location; manual or
            // popup addresses send null here.
            String detailAddress = selectedLocation.isFromLocation() ? selectedLocation.getDetailAddress() : null;

            Register register = new Register.Builder()
                    .city(selectedLocation.getCity())
                    .companyName(getShopName())
                    .county(selectedLocation.getDistrict())
                    .detailAddress(getDetailAddress())
                    .fromLocation(selectedLocation.isFromLocation())
                    .houseNumber(getHouseNumber())
                    .latitude(selectedLocation.getLatitude())
                    .locationAddress(detailAddress)
                    .longitude(selectedLocation.getLongitude())
                    .mobileNo(getMobile())
                    .password(getPassword())
                    .province(selectedLocation.getProvince())
                    .street(selectedLocation.getStreet())
                    .userDisplayClass(userClassPresenter.getSelectedUserClass())
                    .userName(getContactName())
                    .build();
            // Device id and MAC are not part of the builder, so they are set on the built object.
            register.setRegisterSourceId(deviceId);
            register.setClientMac(MacUtils.getMac(mContext));
            // An empty mobile stops before any request; setLoading(false) re-enables the submit
            // button for a retry.
            if (StringUtil.isEmpty(register.getMobileNo())) {
                ToastUtils.show(mContext, "手机号码不能为空");
                setLoading(false);
            } else {
                registerPresenter.postRegister(register, new RegisterPresenter.OnRegisterEndListener() {
                    @Override
                    public void onRegisterEnd(boolean registerSuccess) {
                        // On failure loading is cleared so the user can retry. On success it stays
                        // on until onLoginResult, after login with the just-registered
                        // credentials.
                        if (!registerSuccess) {
                            setLoading(false);
                        } else {
                            loginWithPassword(getMobile(), getPassword());
                        }
                    }
                });
            }
        }
    }

    private void loginWithPassword(String mobile, String password) {
        // A fresh presenter is built on each call. It reports back through this activity's
        // OnPasswordListener methods, such as onLoginResult.
        new NewLoginPresenter(mContext).loginWithPassword(mobile, password, this);
    }

    /**
     * The result code is RESULT_OK either way; the boolean extra tells the caller whether the user
     * ended up logged in.
     */
    private void finishWithResult(boolean loginSuccess) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LOGIN_SUCCESS, loginSuccess);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void setLoading(boolean loading) {
        // The progress dialog and the submit button always move in opposite directions, so a
        // second tap cannot submit twice while a request is running.
        setProgersssDialogVisible(loading);
        submitText.setEnabled(!loading);
    }

    private void showPasswordStep() {
        if (baseViewModel != null) {
            baseViewModel.setTitle("设置密码");
        }
        setPasswordLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        shopLayout.setVisibility(View.GONE);
        // Recomputed because the fields may already hold text when back returns to this step.
        updateConfirmEnabled();
    }

    private void showShopStep() {
        if (baseViewModel != null) {
            baseViewModel.setTitle("填写店铺信息");
        }
        shopLayout.setVisibility(View.VISIBLE);
        setPasswordLayout.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        // Recomputed because shop fields, region or class may have been filled before back and
        // confirm were used.
        updateRegisterEnabled();
    }

    /**
     * Compares trimmed values. A 19-character entry hits the length toast before any comparison;
     * "abc123" against "abc124" gives the mismatch toast.
     */
    private boolean checkPasswordsMatch() {
        boolean matches = false;
        String password = getPassword();
        String confirmPassword = getConfirmPassword();
        if (password.length() > 18 || confirmPassword.length() > 18) {
            ToastUtils.show(mContext, "密码长度请控制在6-18位！");
        } else if (!password.equals(confirmPassword)) {
            ToastUtils.show(mContext, "两次输入的密码不相同");
        } else {
            matches = true;
        }
        return matches;
    }

    private void togglePasswordVisibility() {
        Object flag = visibilityToggle.getTag();
        // The tag holds the current visible state and null counts as hidden. On the first tap
        // visible is false, so the tag becomes true, the visible icon is shown and plain text is
        // used.
        boolean visible = flag != null && (boolean) flag;
        visibilityToggle.setTag(!visible);
        int drawableId = visible ? R.drawable.login_ic_hidden : R.drawable.login_ic_visible;
        visibilityToggle.setImageResource(drawableId);
        TransformationMethod passwordTransformationMethod;
        if (visible) {
            passwordTransformationMethod = PasswordTransformationMethod.getInstance();
        } else {
            passwordTransformationMethod = HideReturnsTransformationMethod.getInstance();
        }
        passwordEdit.setTransformationMethod(passwordTransformationMethod);
        confirmPasswordEdit.setTransformationMethod(passwordTransformationMethod);
        // Cursors are moved to the end of both fields, since switching the transformation method
        // moves the selection.
        passwordEdit.setSelection(getPassword().length());
        confirmPasswordEdit.setSelection(getConfirmPassword().length());
    }

    private void updateConfirmEnabled() {
        String password = getPassword();
        String confirmPassword = getConfirmPassword();
        // Both trimmed passwords need at least 6 characters; "12345 " trims to 5, so the button
        // stays disabled.
        boolean enabled = password.length() >= 6 && confirmPassword.length() >= 6;
        confirmButton.setEnabled(enabled);
    }

    private void updateRegisterEnabled() {
        String shopName = getShopName();
        String contactName = getContactName();
        String region = getRegion();
        String detailAddress = getDetailAddress();
        // Shop name, contact, region, detail address and a selected class are all required; the
        // house number is optional.
        boolean enabled = !TextUtils.isEmpty(shopName)
                && !TextUtils.isEmpty(contactName)
                && !TextUtils.isEmpty(region)
                && !TextUtils.isEmpty(detailAddress)
                && !TextUtils.isEmpty(userClassPresenter.getSelectedUserClass());
        submitText.setEnabled(enabled);
    }

    /**
     * If either location permission is missing and the platform says a rationale should be shown,
     * the custom dialog appears. Otherwise both permissions are requested with code 4, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private void locateUser() {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permissionDenied = ContextCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED;
            boolean coarsePermissionDenied = ContextCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED;
            if (permissionDenied || coarsePermissionDenied) {
                boolean fineRequested = ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission.ACCESS_FINE_LOCATION);
                boolean coarseRequested = ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission.ACCESS_COARSE_LOCATION);
                if (fineRequested || coarseRequested) {
                    showLocationPermissionDialog();
                } else {
                    ActivityCompat.requestPermissions(mContext, new String[]{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION}, 4);
                }
            } else {
                startLocating();
            }
        } else {
            startLocating();
        }
    }

    private void openMapPicker() {
        // The current address is serialized to JSON so the picker opens at it; the route also
        // carries REQUEST_SELECT_ADDRESS, and the pick comes back through onActivityResult.
        String json = ShopCartStringUtil.getUTF8Json(selectedLocation);
        String router = String.format(RouterRules.CI_START_YJP_MAP_ACTIVITY_FOR_RESULT, json, "requestCode", REQUEST_SELECT_ADDRESS);
        ZenderixRouter.getClient(mContext).build(router).navigate();
    }

    private void startLocating() {
        // A new client is made on each call, after the previous one is stopped.
        stopLocating();
        locationClient = new AMapLocationClient(mContext);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // Code 12 makes the detail address editable by hand and hides the house number.
                // Code 0 marks the user as located and locks the field for map picking. Any other
                // code changes nothing, and the client is still stopped, so one callback ends the
                // attempt.
                if (location.getErrorCode() == 12) {
                    updateAddressHint(false);
                    setAddressInputEnabled(true);
                    houseNumberLayout.setVisibility(View.GONE);
                } else if (location.getErrorCode() == 0) {
                    located = true;
                    updateAddressHint(true);
                    setAddressInputEnabled(false);
                    houseNumberLayout.setVisibility(View.VISIBLE);
                }
                stopLocating();
            }
        });
        locationClient.startLocation();
    }

    /**
     * The field is not cleared here; the next startLocating replaces it with a new client.
     */
    private void stopLocating() {
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    /**
     * The picked address replaces selectedLocation. The popup is then refreshed to it, and its
     * callback saves the street with clear false, so the region is not reset, and fills the views.
     * Without a popup, the views stay as they were.
     */
    private void handleAddressResult(Intent data) {
        if (data != null) {
            selectedLocation = (LocationResultVo) data.getSerializableExtra("select_address_result");
            if (addressPopup != null) {
                addressPopup.refresh(selectedLocation.getProvince(), selectedLocation.getCity(),
                        selectedLocation.getDistrict(), selectedLocation.getStreet(),
                        new NewSwitchAddressPopupWindow.CheckCallback() {
                            @Override
                            public void callback(boolean isEditRegin, String[] address, String streetText) {
                                updateAddress(address, streetText, false);
                                fillAddress(selectedLocation);
                            }
                        }, 0L);
            }
        }
    }

    /**
     * Writes region, street and detail text from the location, then re-checks the submit button,
     * since these are required fields.
     */
    private void fillAddress(LocationResultVo locationResultVo) {
        showRegion(new String[]{locationResultVo.getProvince(), locationResultVo.getCity(), locationResultVo.getDistrict()});
        streetText.setText(locationResultVo.getStreet());
        detailAddressEdit.setText(locationResultVo.getDetailAddress());
        updateRegisterEnabled();
    }

    private void showLocationPermissionDialog() {
        // The flag makes onRestart retry locating when the user comes back, for example from the
        // settings page opened below.
        setAwaitingLocationSettings(true);
        DefaultNoticeDialog noticeDialog = new DefaultNoticeDialog(mContext);
        noticeDialog.setTitle("开启定位");
        noticeDialog.setContent("允许“优品汇”APP访问我的位置？");
        noticeDialog.setCancelClick("不允许", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining location falls back to manual entry: the detail field becomes editable
                // and the house number is hidden.
                setAddressInputEnabled(true);
                houseNumberLayout.setVisibility(View.GONE);
            }
        });
        noticeDialog.setSureClick("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system details page for this app's own package, where permissions can
                // be changed.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        noticeDialog.show();
    }

    public boolean isAwaitingLocationSettings() {
        return awaitingLocationSettings;
    }

    public void setAwaitingLocationSettings(boolean awaitingLocationSettings) {
        this.awaitingLocationSettings = awaitingLocationSettings;
    }

    private void initAddressPopup() {
        // Built once and reused. The listener's isEnableBtn always returns true.
        if (addressPopup == null) {
            addressPopup = new NewSwitchAddressPopupWindow.Builder(mContext).onSwitchAddressClickListener(
                    new NewSwitchAddressPopupWindow.OnSwitchAddressClickListener() {
                        @Override
                        public boolean isEnableBtn() {
                            return true;
                        }

                        @Override
                        public void onSwitchAddressClick(String[] address, String streetText) {
                            updateAddress(address, streetText, true);
                            // After a location fix, the region text stays as the located or picked
                            // value and only the street label changes.
                            if (!located) {
                                showRegion(address);
                            }
                            NewSetPasswordActivity.this.streetText.setText(streetText);
                        }
                    }).build();
        }
        addressPopup.setTouchable(true);
        addressPopup.setOutsideTouchable(true);
        addressPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
    }

    /**
     * Joins the non-empty parts, each followed by a space: {"A", "", "C"} gives "A C ". getRegion
     * trims the trailing space.
     */
    private void showRegion(String[] address) {
        StringBuilder regionBuilder = new StringBuilder();
        for (String region : address) {
            if (!TextUtils.isEmpty(region)) {
                regionBuilder.append(region).append(' ');
            }
        }
        regionText.setText(regionBuilder.toString());
    }

    private String getMobile() {
        // Every getter trims, so text made only of spaces counts as empty in the enable checks.
        return mobileText.getText().toString().trim();
    }

    private String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    private String getConfirmPassword() {
        return confirmPasswordEdit.getText().toString().trim();
    }

    private String getShopName() {
        return shopNameEdit.getText().toString().trim();
    }

    private String getContactName() {
        return contactNameEdit.getText().toString().trim();
    }

    private String getRegion() {
        return regionText.getText().toString().trim();
    }

    private String getDetailAddress() {
        return detailAddressEdit.getText().toString().trim();
    }

    private String getHouseNumber() {
        return houseNumberEdit.getText().toString().trim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super is called only in that branch.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECT_ADDRESS) {
                handleAddressResult(data);
            } else if (requestCode == LoginVerifyActivity.REQUEST_CODE_LOGIN_VERIFY) {
                // Missing data or a false validation result returns early; success fetches user
                // info through a new presenter with this activity as listener.
                boolean loginSuccess = (data != null) ? data.getBooleanExtra(LoginVerifyActivity.EXTRA_VALIDATE_RESULT, false) : false;
                if (!loginSuccess) {
                    return;
                }
                new NewLoginPresenter(mContext).getUserInfo(this);
            } else if (requestCode == REQUEST_EDIT_ADDRESS) {
                if (data != null) {
                    handleAddressResult(data);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 4 is the location request; only the first result, fine location, decides whether to
        // locate or show the dialog.
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocating();
            } else {
                showLocationPermissionDialog();
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // getDeviceId can still throw SecurityException, which leaves the id null.
                // Submission goes on with or without a device id.
                try {
                    deviceId = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    deviceId = null;
                    e.printStackTrace();
                }
            } else {
                deviceId = null;
            }
            reload();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only from the password step; from the shop step it returns to the
        // password step.
        if (setPasswordLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            showPasswordStep();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The retry happens only on the shop step and only while the dialog flag is set, so other
        // restarts do not start locating.
        if (shopLayout.getVisibility() == View.VISIBLE) {
            if (isAwaitingLocationSettings()) {
                setAwaitingLocationSettings(false);
                locateUser();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops and releases any running location client before the activity is torn down.
        stopLocating();
        super.onDestroy();
    }

    @Override
    public void onPasswordResult(boolean result, int failedCount) {
        // Not used in this flow.
    }

    @Override
    public void onLoginResult(boolean needVerify, boolean userInfoAvailable) {
        setLoading(false);
        if (needVerify) {
            Intent intent = new Intent(mContext, LoginVerifyActivity.class);
            intent.putExtra(LoginVerifyActivity.EXTRA_MOBILE, getMobile());
            startActivityForResult(intent, LoginVerifyActivity.REQUEST_CODE_LOGIN_VERIFY);
        } else if (!userInfoAvailable) {
            ToastUtils.show(mContext, R.string.login_register_success);
            finishWithResult(false);
        } else {
            finishWithResult(true);
        }
    }
}
