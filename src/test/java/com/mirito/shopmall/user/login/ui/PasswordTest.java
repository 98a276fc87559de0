/*
 * Drives the reset-password and change-password screens end to end against the test server,
 * checking their toasts, button states and stored passwords, and whether a real login then
 * succeeds. The static helpers at the bottom are shared by the tests. logIn runs the app's own
 * password login and blocks until its callback answers. sendCode keeps tapping a code button until
 * the screen accepts, then waits for the server to record a code. The tap-based helpers assert the
 * view is enabled first, so a disabled button fails the test at that step.
 */
package com.mirito.shopmall.user.login.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mirito.shopmall.user.login.AppTestBase;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.presenter.NewLoginPresenter;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.zenderix.router.ZenderixRouter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Resetting a forgotten password (ResetPasswordActivity) and changing it (ModifyPasswordActivity). */
public class PasswordTest extends AppTestBase {
    /**
     * MOBILE is the account logIn always uses, so every test's login and stored-password checks
     * refer to this number.
     */
    private static final String MOBILE = "13800000001", OLD = "abc123", NEW = "newpass1";

    @Test
    public void resetsForgottenPasswordFromLoginScreen() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // A successful login here also makes MOBILE the remembered account, which the reset later
        // updates.
        assertTrue(logIn(login, OLD)); // now the remembered user
        click(login, R.id.tv_resetpassword_login);
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);

        click(reset, R.id.tv_call_telephone);
        assertDialer(reset);

        type(reset, R.id.et_mobile_resetpwd, MOBILE);
        sendCode(reset, R.id.tv_get_verification_code);
        type(reset, R.id.et_dynamic_login_code, server.lastCode(MOBILE));
        type(reset, R.id.et_password_resetpwd, NEW);
        type(reset, R.id.et_again_register_pwd, NEW);
        tap(reset, R.id.btn_resetpwd);
        // The reset answers asynchronously, so the toast and stored password are only checked once
        // the screen has started finishing.
        waitFor(reset::isFinishing);
        assertEquals("重置密码成功", toast());
        assertEquals(NEW, Util_V1_V2.getPwd(app, MOBILE));
        // Both logins go through the server, so the old password now failing proves the server
        // changed it, not just local storage.
        assertFalse(logIn(login, OLD));
        assertTrue(logIn(login, NEW));
    }

    @Test
    public void resetSendsCodesOnlyToRegisteredMobiles() {
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, new Intent(app, ResetPasswordActivity.class));
        // Ten digits is one short of a mobile number, so the code button stays disabled without
        // any server check.
        type(reset, R.id.et_mobile_resetpwd, "1380000000");
        assertFalse(reset.findViewById(R.id.tv_get_verification_code).isEnabled());

        type(reset, R.id.et_mobile_resetpwd, "13900000009");
        // The registration check runs asynchronously after typing, so the toast is polled rather
        // than asserted at once.
        waitFor(() -> "该手机号尚未注册".equals(toast()));
        click(reset, R.id.tv_get_voice_code);
        assertEquals("该号码未被注册，暂不能发送验证码", toast());
        // Gives any stray send request time to arrive before asserting that no code was issued for
        // the unregistered number.
        settle(100);
        assertNull(server.lastCode("13900000009"));

        type(reset, R.id.et_mobile_resetpwd, MOBILE);
        assertTrue(reset.findViewById(R.id.tv_get_verification_code).isEnabled());
        sendCode(reset, R.id.tv_get_voice_code);
        type(reset, R.id.et_password_resetpwd, NEW);
        type(reset, R.id.et_again_register_pwd, NEW);
        // Dropping the first character leaves an incomplete code, which is enough to keep the
        // reset button disabled even with valid passwords.
        type(reset, R.id.et_dynamic_login_code, server.lastCode(MOBILE).substring(1));
        assertFalse(reset.findViewById(R.id.btn_resetpwd).isEnabled());
    }

    @Test
    public void resetRefusesWrongCodeAndUnequalOrLongPasswords() {
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, new Intent(app, ResetPasswordActivity.class));
        type(reset, R.id.et_mobile_resetpwd, MOBILE);
        sendCode(reset, R.id.tv_get_verification_code);
        String code = server.lastCode(MOBILE);
        // Picks a code that cannot match: if the server sent "000000" it types "111111", otherwise
        // "000000".
        type(reset, R.id.et_dynamic_login_code, code.equals("000000") ? "111111" : "000000");
        type(reset, R.id.et_password_resetpwd, NEW);
        type(reset, R.id.et_again_register_pwd, NEW);
        tap(reset, R.id.btn_resetpwd);
        waitFor(() -> "验证码不正确或已失效".equals(toast()));

        type(reset, R.id.et_dynamic_login_code, code);
        type(reset, R.id.et_again_register_pwd, "newpass2");
        tap(reset, R.id.btn_resetpwd);
        assertEquals("两次输入的密码不相同", toast());
        // Nineteen characters, one over the 18 limit. The confirm field still holds "newpass2",
        // yet the length message is what appears.
        type(reset, R.id.et_password_resetpwd, "a234567890123456789");
        tap(reset, R.id.btn_resetpwd);
        assertEquals("密码长度请控制在6-18位！", toast());
        assertFalse(reset.isFinishing());

        // another user is remembered: the reset leaves that user's password alone
        Util_V1_V2.setUserName(app, "13800000002");
        // The remembered account is switched to another user just before the final submit.
        Util_V1_V2.setPwd(app, OLD);
        type(reset, R.id.et_password_resetpwd, NEW);
        type(reset, R.id.et_again_register_pwd, NEW);
        tap(reset, R.id.btn_resetpwd);
        waitFor(reset::isFinishing);
        assertEquals(OLD, Util_V1_V2.getPwd(app, "13800000002"));
        // The reset did not save NEW for MOBILE because MOBILE is no longer the remembered
        // account. The empty string is what getPwd returns for it here.
        assertEquals("", Util_V1_V2.getPwd(app, MOBILE));
        assertTrue(logIn(reset, NEW));
    }

    @Test
    public void serviceLineWithoutCachedSettingIsFetchedFirst() {
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, new Intent(app, ResetPasswordActivity.class));
        // Starting the screen directly, without a login or earlier screen, the call button must
        // still end in the dialer. assertDialer polls, so a fetch before dialing is allowed.
        click(reset, R.id.tv_call_telephone);
        assertDialer(reset);
    }

    @Test
    public void changesPasswordFromFragmentThroughRouter() {
        // A bare host with an empty fragment lets the router be driven from a fragment, as the
        // route name requires.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        assertTrue(logIn(host, OLD));
        ZenderixRouter.getClient(fragment).build("zenderix://LoginService/fragmentStartModifyPasswordActivity")
                .navigate();
        ModifyPasswordActivity modify = next(host, ModifyPasswordActivity.class);
        // The modify screen shows the logged-in account, which logIn above set to MOBILE.
        assertEquals(MOBILE, ((TextView) modify.findViewById(R.id.tv_accountNumber)).getText().toString());

        type(modify, R.id.et_old_password, OLD);
        type(modify, R.id.et_new_password, NEW);
        type(modify, R.id.et_new_passworde2, NEW);
        tap(modify, R.id.btn_exit_login);
        waitFor(modify::isFinishing);
        assertEquals("修改密码成功！", toast());
        assertEquals(NEW, Util_V1_V2.getPwd(app, MOBILE));
        assertTrue(logIn(host, NEW));
    }

    @Test
    public void changeRefusesEachInvalidEntry() {
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, new Intent(app, ModifyPasswordActivity.class));
        assertTrue(logIn(modify, OLD));
        // With every field empty the submit button starts disabled.
        assertFalse(modify.findViewById(R.id.btn_exit_login).isEnabled());
        change(modify, "", NEW, NEW, "请输入旧密码！");
        change(modify, OLD, OLD, OLD, "新旧密码不能相同！");
        // Five characters, one below the 6 minimum. The next line tries 19, one above 18.
        change(modify, OLD, "abc12", NEW, "新密码长度限6-18位");
        change(modify, OLD, "a234567890123456789", NEW, "新密码长度限6-18位");
        change(modify, OLD, NEW, "newpass2", "两次输入密码不一致");
        // A wrong old password passes every local check, so no toast is expected at once. The
        // server's refusal is awaited next.
        change(modify, "wrong1", NEW, NEW, null);
        waitFor(() -> "原密码错误".equals(toast()));
        assertFalse(modify.isFinishing());
        assertEquals(OLD, Util_V1_V2.getPwd(app, MOBILE));

        type(modify, R.id.et_new_password, "abc12");
        assertFalse(modify.findViewById(R.id.btn_exit_login).isEnabled());
    }

    @Test
    public void changeTogglesShowAndHideEachPasswordAndRightSwipeCloses() {
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, new Intent(app, ModifyPasswordActivity.class));
        int[][] toggles = {{R.id.img_old_password, R.id.et_old_password}, {R.id.img_new_password, R.id.et_new_password},
                {R.id.img_new_password2, R.id.et_new_passworde2}};
        for (int[] t : toggles) {
            TextView edit = modify.findViewById(t[1]);
            click(modify, t[0]);
            // Each icon toggles its own field: the first click reveals the text, the second masks
            // it again.
            assertSame(HideReturnsTransformationMethod.getInstance(), edit.getTransformationMethod());
            click(modify, t[0]);
            assertSame(PasswordTransformationMethod.getInstance(), edit.getTransformationMethod());
        }

        // A quarter of the width must not close the screen and half must: at 320 px wide, an 80 px
        // swipe stays open and a 160 px swipe closes.
        int width = modify.getResources().getDisplayMetrics().widthPixels;
        swipe(modify, width / 4);
        assertFalse(modify.isFinishing());
        swipe(modify, width / 2);
        assertTrue(modify.isFinishing());
    }

    /** Logs in with a password as the app does; true when the app would be entered. */
    private static boolean logIn(Activity activity, String password) {
        // A one-element array lets the anonymous listener store its answer. null means the
        // callback has not run yet.
        Boolean[] entered = new Boolean[1];
        new NewLoginPresenter(activity).loginWithPassword(MOBILE, password, new NewLoginPresenter.OnPasswordListener() {
            // The failed-attempt count is not needed here; only the final login result matters.
            @Override
            public void onPasswordResult(boolean result, int failedCount) {
            }

            @Override
            public void onLoginResult(boolean isSecurityRisk, boolean result) {
                entered[0] = result;
            }
        });
        waitFor(() -> entered[0] != null);
        // Unboxes the stored result; waitFor above guarantees it is no longer null.
        return entered[0];
    }

    /** Taps a code button until the account check has answered (before, it refuses), then waits for the code. */
    private void sendCode(Activity reset, int button) {
        // Before the account check answers, a tap only produces a refusal toast. The toast is
        // cleared before each tap, so a tap without a new toast counts as accepted.
        waitFor(() -> {
            ShadowToast.reset();
            tap(reset, button);
            return toast() == null;
        });
        // The code reaches the server asynchronously, so the test waits until one is recorded for
        // MOBILE.
        waitFor(() -> server.lastCode(MOBILE) != null);
    }

    /**
     * Fills all three fields and taps submit. A null message means the answer is asynchronous and
     * the caller checks it.
     */
    private static void change(Activity modify, String old, String pwd, String again, String message) {
        type(modify, R.id.et_old_password, old);
        type(modify, R.id.et_new_password, pwd);
        type(modify, R.id.et_new_passworde2, again);
        // Clears earlier toasts so toast() reflects only this tap.
        ShadowToast.reset();
        tap(modify, R.id.btn_exit_login);
        if (message != null) {
            assertEquals(message, toast());
        }
    }

    private static void assertDialer(Activity activity) {
        Intent[] dial = new Intent[1];
        // Polls because the dial intent may only start after asynchronous work. The assignment
        // inside the condition keeps the intent that ended the wait.
        waitFor(() -> (dial[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
        assertEquals("tel:40012345678", dial[0].getDataString());
    }

    /** Clicks an enabled view. */
    private static void tap(Activity activity, int id) {
        // Fails here if the view is disabled, instead of letting a click on a disabled view pass
        // unnoticed.
        assertTrue(activity.findViewById(id).isEnabled());
        click(activity, id);
    }

    private static void swipe(Activity activity, float distance) {
        long t = SystemClock.uptimeMillis();
        // A rightward drag at a fixed height: down at x=10, up 100 ms later at 10 + distance. A
        // two-point swipe of 160 px ends at x=170.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + distance, 200, 0));
    }
}
