/*
 * Drives WeChat sign-in by starting the entry activity with a reply intent from
 * `Phone.wechatReply`. A reply code the backend knows as bound logs straight in and opens main. A
 * new code opens the mobile-binding screen, which binds a registered mobile via an SMS code, or
 * offers registration with a password and shop step for an unregistered one. Helpers from
 * `ShopStepTestBase` send codes, count posts, fill the shop step and tap dialog buttons.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.wxapi.WXEntryActivity;
import com.mirito.stub.device.Phone;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatLoginTest extends ShopStepTestBase {

    /** WeChat's answer to the auth request, as its app sends it to the entry activity (what handleIntent checks). */
    private WXEntryActivity reply(String code, int errCode) {
        return start(WXEntryActivity.class, Phone.wechatReply(app, code, errCode));
    }

    /**
     * A new WeChat identity leads to the binding screen, and the entry activity finishes once it
     * has handed over.
     */
    private BindingMobileActivity bindingScreen() {
        WXEntryActivity entry = reply("wx-code-new", BaseResp.ErrCode.ERR_OK);
        BindingMobileActivity bind = next(entry, BindingMobileActivity.class);
        assertTrue(entry.isFinishing());
        return bind;
    }

    @Test
    public void boundIdentityLogsInOpensMainAndClosesLogin() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The device has no WeChat app, so the button only shows a toast. The tests therefore feed
        // the entry activity a reply directly.
        click(login, R.id.iv_weixin_login);
        assertEquals("您还没有安装微信", toast());

        WXEntryActivity entry = reply("wx-code-bound", BaseResp.ErrCode.ERR_OK);
        MainActivity main = next(entry, MainActivity.class);
        assertTrue(text(main, R.id.app_stub_user).contains("13800000001"));
        assertEquals(ApiConstants.LoginType.微信.loginType, SPStorage.getLoginType(app));
        // Logging in fetches the app settings exactly once.
        assertEquals(1, posted("AppSetting/BatchGetSetting").size());
        // Login and the entry finish asynchronously after main opens, so their state is polled.
        waitFor(() -> login.isFinishing() && entry.isFinishing());
    }

    @Test
    public void newIdentityBindsARegisteredMobileAndOpensMain() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        BindingMobileActivity bind = bindingScreen();
        type(bind, R.id.et_mobile_bind, "13800000001");
        // `sendCode` requests a code for the mobile via the given button and returns it for typing
        // in.
        type(bind, R.id.et_dynamic_login_code, sendCode(bind, "13800000001", R.id.tv_get_verification_code));
        click(bind, R.id.btn_binding);

        MainActivity main = next(bind, MainActivity.class);
        assertTrue(text(main, R.id.app_stub_user).contains("13800000001"));
        assertTrue(bind.isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void newIdentityWithUnregisteredMobileSetsPasswordAndShopThenOpensMain() {
        grant(Manifest.permission.READ_PHONE_STATE);
        BindingMobileActivity bind = bindingScreen();
        type(bind, R.id.et_mobile_bind, "13900000009");
        click(bind, R.id.tv_get_verification_code);
        // An unregistered mobile gets a dialog offering registration instead of a code. Accepting
        // it starts the password screen for a result.
        clickInDialog("立即注册");
        ShadowActivity.IntentForResult request = nextForResult(bind);
        NewSetPasswordActivity set = start(NewSetPasswordActivity.class, request.intent);
        assertEquals("13900000009", text(set, R.id.et_register_mobile));
        type(set, R.id.et_register_pwd, "abc123");
        type(set, R.id.et_again_register_pwd, "abc123");
        click(set, R.id.tv_confirm);
        // Location is refused before the shop step is filled, as the registration flow asks for it
        // there.
        refuseLocation(set);
        fillShop(set);
        click(set, R.id.tv_register_login);
        waitFor(set::isFinishing);

        // The registration result goes back to the binding screen, which then opens main and
        // finishes.
        returnResult(set, bind, request.intent);
        MainActivity main = next(bind, MainActivity.class);
        assertTrue(text(main, R.id.app_stub_user).contains("13900000009"));
        assertTrue(bind.isFinishing());
    }

    @Test
    public void bindButtonFollowsMobileAndCodeAndBackCancelsBinding() {
        BindingMobileActivity bind = bindingScreen();
        assertNotNull(SPStorage.getToken(app));
        View button = bind.findViewById(R.id.btn_binding);
        // Submit needs an 11-digit mobile and a 6-digit code. Ten digits with six, or eleven with
        // five, leave it disabled.
        type(bind, R.id.et_mobile_bind, "1380000000");
        type(bind, R.id.et_dynamic_login_code, "123456");
        assertFalse(button.isEnabled());
        type(bind, R.id.et_mobile_bind, "13800000001");
        assertTrue(button.isEnabled());
        type(bind, R.id.et_dynamic_login_code, "12345");
        assertFalse(button.isEnabled());

        String code = sendCode(bind, "13800000001", R.id.tv_get_verification_code);
        // The first digit of the real code is changed (1 becomes 2, anything else becomes 1), so
        // the code keeps its length and submit stays enabled while the server rejects it.
        type(bind, R.id.et_dynamic_login_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(bind, R.id.btn_binding);
        waitFor(() -> "验证码不正确或已失效".equals(toast()));
        assertTrue(button.isEnabled());

        // an unregistered mobile is offered registration, not bound
        type(bind, R.id.et_mobile_bind, "13900000009");
        TextView get = bind.findViewById(R.id.tv_get_verification_code);
        waitFor(() -> get.getCurrentTextColor() == 0xff999999);
        type(bind, R.id.et_dynamic_login_code, code);
        click(bind, R.id.btn_binding);
        clickInDialog("取消");
        // There were two bind taps but only one code check was posted.
        assertEquals(1, posted("User/CheckValidateCode").size());

        // Backing out ends binding: the token is cleared and the login type returns to not logged
        // in.
        bind.onBackPressed();
        assertEquals("取消绑定", toast());
        assertNull(SPStorage.getToken(app));
        assertEquals(ApiConstants.LoginType.未登录.loginType, SPStorage.getLoginType(app));
        assertTrue(bind.isFinishing());
    }

    @Test
    public void refusedOrCancelledAuthorisationEndsTheEntryWithoutLogin() {
        // An unknown code fails with a toast. A cancelled reply finishes without posting, so only
        // one OAuth login post is made across both replies, and no screen is started.
        WXEntryActivity refused = reply("wx-code-unknown", BaseResp.ErrCode.ERR_OK);
        waitFor(refused::isFinishing);
        assertEquals("微信授权失败，请重试", toast());
        WXEntryActivity cancelled = reply(null, BaseResp.ErrCode.ERR_USER_CANCEL);
        assertTrue(cancelled.isFinishing());
        assertEquals(1, posted("Authen/OAuthLogin").size());
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertNull(SPStorage.getToken(app));
    }
}
