/*
 * Tests password login through the screen. A success opens the main screen and stores the login
 * type, the device id, settings and the remembered credentials. Wrong passwords trigger the phone
 * permission request, a toast, and then the reset dialog. A login from an unknown device goes
 * through code verification. The login helper starts the screen, types both fields and clicks
 * login; the tests then wait for the resulting activity, toast or dialog.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.mirito.shopmall.user.login.AppTestBase;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.utils.AppStartUtil;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.vellalix.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordLoginTest extends AppTestBase {

    private LoginActivity login(String mobile, String password) {
        LoginActivity activity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(activity, R.id.et_mobile_login, mobile);
        type(activity, R.id.et_password_login, password);
        click(activity, R.id.btn_login);
        return activity;
    }

    @Test
    public void passwordLoginOpensMainScreenAndIsRememberedOnNextStart() {
        // Granting phone state first means the click goes straight to login instead of stopping at
        // a permission request.
        grant(Manifest.permission.READ_PHONE_STATE);
        LoginActivity activity = login("13800000001", "abc123");

        MainActivity main = next(activity, MainActivity.class);
        assertEquals("已登录：13800000001", text(main, R.id.app_stub_user));
        assertTrue(activity.isFinishing());
        assertEquals(ApiConstants.LoginType.密码.loginType, SPStorage.getLoginType(app));
        // After login, the device id is among the ids recorded for this user.
        assertTrue(AppStartUtil.getDeviceIds(app).contains(Util_V1_V2.getDeviceId(app)));
        assertEquals("true", app.getSharedPreferences("app_setting", 0).getString("showCoupons", null));
        // The column list arrives after the main screen opens, so the test waits for it.
        waitFor(() -> app.getSharedPreferences("common_storage", 0).getString("purchaseColumns", "").contains("热卖推荐"));

        // A new start pre-fills the remembered mobile and password.
        LoginActivity again = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        assertEquals("13800000001", text(again, R.id.et_mobile_login));
        assertEquals("abc123", text(again, R.id.et_password_login));
    }

    /** Asked-for phone permission, the retry count, the reset dialog with its hotline link, and the mobile rule. */
    @Test
    public void secondWrongPasswordOffersReset() {
        LoginActivity activity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(activity, R.id.et_password_login, "wrong1");
        // A ten-digit mobile keeps login disabled; the eleven-digit one enables it.
        type(activity, R.id.et_mobile_login, "1380000000");
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
        type(activity, R.id.et_mobile_login, "13800000001");
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());

        click(activity, R.id.btn_login);
        // Without the permission, the first click only asks for it. The test grants it and replays
        // the answer, which lets the login go on.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        grant(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> toast() != null);
        assertEquals("登录失败，账号或密码错误", toast());
        // The first wrong password shows only a toast, with no reset dialog.
        assertFalse(dialogShows("找回密码"));

        click(activity, R.id.btn_login);
        waitFor(() -> dialogShows("找回密码"));
        // The second wrong password opens the reset dialog without a second toast, so the toast
        // count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());
        Spanned hint = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_content)).getText();
        ClickableSpan[] link = hint.getSpans(0, hint.length(), ClickableSpan.class);
        assertEquals("400-1234-5678", hint.subSequence(hint.getSpanStart(link[0]), hint.getSpanEnd(link[0])).toString());
        link[0].onClick(null);
        Intent dial;
        // Other activities may have been started before the dial; the loop discards them until it
        // reaches the dial intent.
        while (!Intent.ACTION_DIAL.equals((dial = shadowOf(activity).getNextStartedActivity()).getAction())) {
        }
        assertEquals("tel:40012345678", dial.getDataString());
        clickInDialog("找回密码");
        next(activity, ResetPasswordActivity.class);
    }

    /** The security check: a device the user has not logged in from must be verified by a code. */
    @Test
    public void unknownDeviceIsVerifiedByCodeThenLoginGoesOn() {
        grant(Manifest.permission.READ_PHONE_STATE);
        server.setVersionName("1.1.0");
        LoginActivity activity = login("13800000002", "abc123");

        // The unknown device gets the verify screen, started for result with its request code, and
        // no toast.
        ShadowActivity.IntentForResult request = nextForResult(activity);
        assertEquals(LoginVerifyActivity.REQUEST_CODE_LOGIN_VERIFY, request.requestCode);
        assertNull(toast());
        LoginVerifyActivity verify = start(LoginVerifyActivity.class, request.intent);
        assertEquals("13800000002", text(verify, R.id.tv_validate_mobile));
        waitFor(() -> server.lastCode("13800000002") != null);
        String code = server.lastCode("13800000002");

        // A code that differs from the issued one, chosen as in the code-login test.
        type(verify, R.id.et_dynamic_login_code, code.equals("000000") ? "111111" : "000000");
        click(verify, R.id.btn_confirm);
        waitFor(() -> toast() != null);
        assertEquals("验证码不正确或已失效", toast());
        assertFalse(verify.isFinishing());

        type(verify, R.id.et_dynamic_login_code, code);
        click(verify, R.id.btn_confirm);
        waitFor(verify::isFinishing);
        // The verify result goes back to the login screen, which asks with a "以后再说" dialog before
        // opening main.
        returnResult(verify, activity, request.intent);
        waitFor(() -> dialogShows("以后再说"));
        clickInDialog("以后再说");
        MainActivity main = next(activity, MainActivity.class);
        assertEquals("已登录：13800000002", text(main, R.id.app_stub_user));
        // After verification, the password is remembered for this user.
        assertEquals("abc123", Util_V1_V2.getPwd(app, "13800000002"));
    }
}
