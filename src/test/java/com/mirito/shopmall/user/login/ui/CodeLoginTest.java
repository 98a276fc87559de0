/*
 * Tests the SMS and voice code tab of the login screen. codeTab starts the screen, switches tabs
 * and types a mobile. It then waits until the screen holds the server's answer on whether that
 * mobile is registered, reading the private loginView field by reflection. The tests request a
 * code, read it from the stub server, and type it or a wrong one. They then expect either the main
 * screen or a refusal.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.content.Intent;

import com.mirito.shopmall.user.login.AppTestBase;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.view.LoginView;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.vellalix.main.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CodeLoginTest extends AppTestBase {

    /** Keeps the storage request made a second after start out of the started activities. */
    @Before
    public void grantStorage() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the code tab, types the mobile and waits for the server's answer whether it is registered. */
    private LoginActivity codeTab(String mobile, boolean registered) throws Exception {
        LoginActivity activity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        click(activity, R.id.tv_login_type_code);
        // the tab asks whether the empty mobile exists: let that answer land before the real one
        settle(300);
        type(activity, R.id.et_mobile_login, mobile);
        // The field is private and found by name, so renaming it in LoginActivity breaks this
        // helper.
        Field field = LoginActivity.class.getDeclaredField("loginView");
        field.setAccessible(true);
        LoginView view = (LoginView) field.get(activity);
        // A registered mobile sets a flag that can be waited on; for an unregistered one there is
        // nothing to poll, so a fixed wait is used.
        if (registered) {
            waitFor(view::isAccountExist);
        } else {
            settle(300);
        }
        return activity;
    }

    @Test
    public void smsCodeLoginOpensMainScreen() throws Exception {
        LoginActivity activity = codeTab("13800000001", true);
        click(activity, R.id.tv_get_verification_code);
        waitFor(() -> server.lastCode("13800000001") != null);
        // A disabled code link means the resend countdown has started.
        waitFor(() -> !activity.findViewById(R.id.tv_get_verification_code).isEnabled());
        // Login stays disabled while the code field is empty.
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());

        type(activity, R.id.et_dynamic_login_code, server.lastCode("13800000001"));
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        click(activity, R.id.btn_login);
        MainActivity main = next(activity, MainActivity.class);
        assertEquals("已登录：13800000001", text(main, R.id.app_stub_user));
        assertTrue(activity.isFinishing());
        assertEquals(ApiConstants.LoginType.验证码.loginType, SPStorage.getLoginType(app));
        assertEquals("13800000001", Util_V1_V2.getUserName(app));
    }

    /** An unregistered mobile is offered registration from both links; a wrong code is refused. */
    @Test
    public void unregisteredMobileAndWrongCodeAreRefused() throws Exception {
        LoginActivity activity = codeTab("13900000009", false);
        // Both the SMS and the voice link must offer registration, and neither may send a code, as
        // the null check after the loop shows.
        for (int link : new int[]{R.id.tv_get_verification_code, R.id.tv_get_voice_code}) {
            click(activity, link);
            assertTrue(dialogShows("立即注册"));
            clickInDialog("立即注册");
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(NewRegisterActivity.class.getName(), started.getComponent().getClassName());
        }
        assertNull(server.lastCode("13900000009"));

        // A fresh screen for the registered mobile.
        activity = codeTab("13800000001", true);
        click(activity, R.id.tv_get_voice_code);
        waitFor(() -> server.lastCode("13800000001") != null);
        String code = server.lastCode("13800000001");
        // Types any code that differs from the issued one: "111111" if the server issued "000000",
        // otherwise "000000".
        type(activity, R.id.et_dynamic_login_code, code.equals("000000") ? "111111" : "000000");
        click(activity, R.id.btn_login);
        waitFor(() -> toast() != null);
        assertEquals("验证码不正确或已失效", toast());
        // After a refusal, login stays enabled and the screen stays open for a retry.
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
