/*
 * Drives the two-step registration screen: the account step checks the mobile, code, passwords and
 * agreement tick, and the shop step takes the address, shop name, contact and user class before
 * posting User/Register. The address comes from the region picker after refusing location, from a
 * fixed location, or from a map picker result. Each test asserts on the JSON bodies posted, by
 * reading them back from the app's request log. The account step has to pass before the shop
 * step's layout becomes visible, so accountStep runs first in every test that submits.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.lantarix.location.vo.LocationResultVo;
import com.mirito.shopmall.user.login.presenter.RegisterPresenter;

import com.mirito.shopmall.user.login.R;
import com.mirito.stub.device.ShadowAMapLocationClient;
import com.vellalix.common.base.BaseWebViewActivity;
import com.vellalix.commonbusiness.businessmodel.Register;
import com.vellalix.main.ui.MainActivity;
import com.vellalix.main.ui.MapPickerActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location client is replaced by a shadow whose position the tests set. Its package is
 * instrumented so the shadow applies to it.
 */
@Config(shadows = ShadowAMapLocationClient.class, instrumentedPackages = "com.amap.api.location")
public class RegisterTest extends ShopStepTestBase {

    /** Types the account step for an unregistered mobile and goes on to the shop step. */
    private void accountStep(NewRegisterActivity a, String mobile) {
        type(a, R.id.et_register_mobile, mobile);
        // sendCode waits until the mobile check has enabled the button, taps it, and returns the
        // code the server recorded.
        String code = sendCode(a, mobile, R.id.tv_get_verification_code);
        type(a, R.id.et_register_cuthcode, code);
        type(a, R.id.et_register_pwd, "abc123");
        type(a, R.id.et_again_register_pwd, "abc123");
        // Ticks the agreement box, without which the next button stays disabled.
        click(a, R.id.img_selected);
        click(a, R.id.tv_next);
        waitFor(() -> a.findViewById(R.id.layout_setup_second).getVisibility() == View.VISIBLE);
    }

    /** Names the shop and its contact, picks a user class and taps 注册并登录. */
    private void submitShop(NewRegisterActivity a, int userClass) {
        type(a, R.id.et_register_shopname, "明记小卖部");
        type(a, R.id.et_register_name, "王明");
        // submitShop picks no region, so callers must have filled the address already from a
        // location or map result.
        RecyclerView classes = a.findViewById(R.id.rv_user_display_class);
        waitFor(() -> classes.getChildCount() > 0);
        // Class items load asynchronously; the index picks the nth visible item.
        classes.getChildAt(userClass).performClick();
        click(a, R.id.tv_register_login);
    }

    @Test
    public void registersInTwoStepsThenLogsInAndOpensMain() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        click(login, R.id.tv_toregister_login);
        // Login opens registration for a result. The intent is started by hand so the result can
        // later be returned to login.
        ShadowActivity.IntentForResult request = nextForResult(login);
        NewRegisterActivity register = start(NewRegisterActivity.class, request.intent);

        accountStep(register, "13900000009");
        refuseLocation(register);
        fillShop(register);

        click(register, R.id.tv_register_login);
        // The device id is set before the phone-state permission is granted, so the body must
        // carry it as registerSourceId.
        shadowOf(register.getSystemService(TelephonyManager.class)).setDeviceId("imei-1");
        answerPermission(register, Manifest.permission.READ_PHONE_STATE, true);
        waitFor(register::isFinishing);
        String sent = posted("User/Register").get(0);
        assertTrue(sent, sent.contains("\"registerSourceId\":\"imei-1\"") && sent.contains("\"clientMac\":\"")
                && sent.contains("\"street\":\"玄武门街道\""));
        // The result intent tells login the account is already signed in, which is why login then
        // opens the main screen and finishes.
        assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("params_login_success", false));

        returnResult(register, login, request.intent);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(text(main, R.id.app_stub_user).contains("13900000009"));
        assertTrue(login.isFinishing());
    }

    /** With a fix the address is locked: the region opens the map picker, and its place is what Register sends. */
    @Test
    public void locatedRegistrationPicksThePlaceOnTheMap() {
        // The fixed position reads as province/city/district/street/detail@latitude,longitude.
        ShadowAMapLocationClient.setPosition("江苏省/南京市/玄武区/新街口街道/中山路18号@32.0415,118.7781");
        grant(Manifest.permission.READ_PHONE_STATE);
        NewRegisterActivity a = start(NewRegisterActivity.class, new Intent(app, NewRegisterActivity.class));
        accountStep(a, "13900000006");
        answerPermission(a, Manifest.permission.ACCESS_FINE_LOCATION, true);
        ShadowAMapLocationClient.setPosition(null);
        assertTrue(a.findViewById(R.id.layout_house_number).isShown());
        // With a fix the detail address is locked and the house-number row is shown.
        // refuseLocation expects the opposite for the typed case.
        assertFalse(a.findViewById(R.id.et_address_detail).isFocusable());

        click(a, R.id.tv_address_region);
        ShadowActivity.IntentForResult request = nextForResult(a);
        MapPickerActivity map = start(MapPickerActivity.class, request.intent);
        type(map, R.id.app_stub_province, "江苏省");
        type(map, R.id.app_stub_city, "南京市");
        type(map, R.id.app_stub_district, "玄武区");
        type(map, R.id.app_stub_street, "新街口街道");
        type(map, R.id.app_stub_detail_address, "中山路18号");
        type(map, R.id.app_stub_latitude, "32.0415");
        type(map, R.id.app_stub_longitude, "118.7781");
        click(map, R.id.app_stub_confirm);
        // The picker's result goes back to the registration screen through the intent that opened
        // it.
        returnResult(map, a, request.intent);
        settle(20);
        // The region text may carry padding, so it is trimmed before comparing.
        assertEquals("江苏省 南京市 玄武区", text(a, R.id.tv_address_region).trim());
        assertEquals("新街口街道", text(a, R.id.tv_address_street));
        assertEquals("中山路18号", text(a, R.id.et_address_detail));

        submitShop(a, 1);
        waitFor(a::isFinishing);
        String sent = posted("User/Register").get(0);
        // The picked place is sent as located: fromLocation true, with its coordinates and detail
        // as locationAddress.
        assertTrue(sent, sent.contains("\"fromLocation\":true") && sent.contains("\"latitude\":32.0415")
                && sent.contains("\"longitude\":118.7781") && sent.contains("\"locationAddress\":\"中山路18号\"")
                && sent.contains("\"street\":\"新街口街道\""));
    }

    @Test
    public void accountStepRefusesRegisteredMobilesAndChecksCodeAndPasswords() {
        NewRegisterActivity a = start(NewRegisterActivity.class, new Intent(app, NewRegisterActivity.class));
        click(a, R.id.agreement_protocol);
        WebView page = next(a, BaseWebViewActivity.class).findViewById(R.id.common_web_view);
        // The agreement page is loaded from the test server's port, so the URL is built from
        // server.port().
        assertEquals("http://127.0.0.1:" + server.port() + "/api/Page/RegisterAgreement", shadowOf(page).getLastLoadedUrl());

        type(a, R.id.et_register_mobile, "13800000001");
        // A registered mobile is reported asynchronously after typing. Tapping for a code then
        // only shows a refusal.
        waitFor(() -> "手机号已注册".equals(toast()));
        click(a, R.id.tv_get_verification_code);
        assertEquals("该号码已经注册，暂不能发送验证码", toast());

        type(a, R.id.et_register_mobile, "13900000009");
        String code = sendCode(a, "13900000009", R.id.tv_get_voice_code);
        assertTrue(posted("User/SendValidateCode").get(0).contains("\"codeType\":1"));
        // The first SendValidateCode body belongs to the unregistered number, since no code was
        // ever issued for the registered one.
        assertNull(server.lastCode("13800000001"));
        // Changes only the first digit to get a wrong code: "123456" becomes "223456", and any
        // other leading digit becomes "1".
        type(a, R.id.et_register_cuthcode, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        type(a, R.id.et_register_pwd, "abc12");
        type(a, R.id.et_again_register_pwd, "abc12");
        click(a, R.id.img_selected);
        // Five-character passwords keep next disabled even with the agreement ticked.
        assertFalse(a.findViewById(R.id.tv_next).isEnabled());
        type(a, R.id.et_register_pwd, "abc123");
        type(a, R.id.et_again_register_pwd, "abc124");
        // Six characters enable next even though the two differ. The mismatch is only reported on
        // tap.
        assertTrue(a.findViewById(R.id.tv_next).isEnabled());
        click(a, R.id.img_selected);
        assertFalse(a.findViewById(R.id.tv_next).isEnabled());
        click(a, R.id.img_selected);
        click(a, R.id.tv_next);
        assertEquals("两次输入的密码不相同", toast());
        // Nineteen characters, one over the limit. The following pair of 18 passes, leaving the
        // wrong code for the server to refuse.
        type(a, R.id.et_register_pwd, "abcdefghi123456789x");
        type(a, R.id.et_again_register_pwd, "abcdefghi123456789x");
        click(a, R.id.tv_next);
        assertEquals("密码长度请控制在6-18位", toast());
        type(a, R.id.et_register_pwd, "abcdefghi123456789");
        type(a, R.id.et_again_register_pwd, "abcdefghi123456789");
        click(a, R.id.tv_next);
        waitFor(() -> "验证码不正确或已失效".equals(toast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_setup_first).getVisibility());

        type(a, R.id.et_register_cuthcode, code);
        click(a, R.id.tv_next);
        waitFor(() -> a.findViewById(R.id.layout_setup_second).getVisibility() == View.VISIBLE);
        // Back on the second step returns to the first instead of finishing the screen.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_setup_first).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_setup_second).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void shopFieldsAreCutToTheirLimits() {
        NewRegisterActivity a = start(NewRegisterActivity.class, new Intent(app, NewRegisterActivity.class));
        cut(a, R.id.et_register_shopname, 20, "店铺名称限20个字");
        cut(a, R.id.et_register_name, 10, "联系人限10个字");
        cut(a, R.id.et_address_detail, 100, "详细地址限100个字");
        cut(a, R.id.et_house_number, 50, "门牌号限50个字");
    }

    private static void cut(NewRegisterActivity a, int id, int limit, String tip) {
        // Builds exactly limit characters. Typing one more must leave the text cut back to limit
        // and show the tip.
        String kept = "字".repeat(limit);
        type(a, id, kept);
        assertEquals(kept, text(a, id));
        type(a, id, kept + "多");
        assertEquals(kept, text(a, id));
        assertEquals(tip, toast());
    }

    @Test
    public void registerSendsLocatedOrPickedAddressAndReopensPickerForUnknownRegion() {
        grant(Manifest.permission.READ_PHONE_STATE);
        NewRegisterActivity a = start(NewRegisterActivity.class, new Intent(app, NewRegisterActivity.class));
        accountStep(a, "13900000007");
        refuseLocation(a);
        // the mobile gets registered elsewhere meanwhile: the server refuses this registration
        new RegisterPresenter(a).postRegister(new Register.Builder().mobileNo("13900000007").password("x")
                .detailAddress("x").build(), success -> assertTrue(success));
        waitFor(() -> posted("User/Register").size() == 1);

        // Delivers a located map result straight to the screen, as the picker would.
        a.onActivityResult(0x1001, Activity.RESULT_OK, mapResult("江苏省", "南京市", "玄武区", "新街口街道"));
        settle(20);
        assertEquals("江苏省 南京市 玄武区", text(a, R.id.tv_address_region).trim());
        assertEquals("新街口街道", text(a, R.id.tv_address_street));
        assertEquals("中山路1号", text(a, R.id.et_address_detail));
        submitShop(a, 0);
        waitFor(() -> "手机号已注册".equals(toast()));
        // After the refusal the submit button is enabled again for another try.
        assertTrue(a.findViewById(R.id.tv_register_login).isEnabled());
        String sent = posted("User/Register").get(1);
        assertTrue(sent, sent.contains("\"locationAddress\":\"中山路1号\"") && sent.contains("\"fromLocation\":true")
                && sent.contains("\"latitude\":32.04") && sent.contains("\"street\":\"新街口街道\""));

        // another region from the picker drops the located street, detail and coordinates
        click(a, R.id.tv_address_region);
        // Choosing another region clears the located detail, so submit stays disabled until a
        // detail is typed.
        pick("江苏省", "苏州市", "姑苏区", "平江街道");
        assertEquals("", text(a, R.id.et_address_detail));
        assertFalse(a.findViewById(R.id.tv_register_login).isEnabled());
        type(a, R.id.et_address_detail, "人民路2号");
        click(a, R.id.tv_register_login);
        waitFor(() -> posted("User/Register").size() == 3);
        sent = posted("User/Register").get(2);
        // The manual address is sent without locationAddress, with fromLocation false and latitude
        // 0.0.
        assertTrue(sent, !sent.contains("locationAddress") && sent.contains("\"fromLocation\":false")
                && sent.contains("\"latitude\":0.0") && sent.contains("\"county\":\"姑苏区\"")
                && sent.contains("\"street\":\"平江街道\"") && sent.contains("\"detailAddress\":\"人民路2号\""));

        // a located county the region data lacks: no request, the picker opens at the county
        a.onActivityResult(0x1001, Activity.RESULT_OK, mapResult("湖北省", "武汉市", "洪山区", "关山街道"));
        settle(20);
        // The located county is missing from the region data, so nothing is posted: the count
        // stays at 3 and the picker opens listing that city's districts.
        click(a, R.id.tv_register_login);
        assertEquals(3, posted("User/Register").size());
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(Arrays.asList("江汉区", "武昌区"), items(regionList()));
    }

    /**
     * Every result is marked located, with the same detail and coordinates. That is why the second
     * body holds latitude 32.04 and 中山路1号.
     */
    private static Intent mapResult(String province, String city, String district, String street) {
        LocationResultVo vo = new LocationResultVo();
        vo.setProvince(province);
        vo.setCity(city);
        vo.setDistrict(district);
        vo.setStreet(street);
        vo.setDetailAddress("中山路1号");
        vo.setLatitude(32.04);
        vo.setLongitude(118.78);
        vo.setFromLocation(true);
        return new Intent().putExtra("select_address_result", vo);
    }
}
