/*
 * Tests the login screen's parts other than logging in. These are the first-start privacy dialog
 * and its link, the privacy text, the hotline line and its cached value, and the developer
 * environment switch. They also cover notices passed in the RSBASE extra and the double-back exit.
 * Static state that outlives a test is reset in finally blocks or before use:
 * ApiUrls.VERSION_TYPE, the second server and ExitApplication's back timer.
 */
package com.mirito.shopmall.user.login.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovo.tools.utils.AppConfig;
import com.alvovo.tools.utils.ExitApplication;
import com.mirito.component.developmodel.activity.SwitchAuthUrlActivity;
import com.mirito.shopmall.user.login.AppTestBase;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.view.PrivacyDialog;
import com.mirito.stub.server.BackendServer;
import com.vellalix.common.base.BaseWebViewActivity;
import com.vellalix.common.dialog.DefaultNoticeDialog;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.SPStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenPartsTest extends AppTestBase {

    private LoginActivity startLogin(Intent intent) {
        // setClass lets callers pass a bare intent that carries only extras.
        return start(LoginActivity.class, intent.setClass(app, LoginActivity.class));
    }

    private void assertOpensPrivacyPage(Activity from) {
        BaseWebViewActivity page = next(from, BaseWebViewActivity.class);
        WebView web = page.findViewById(R.id.common_web_view);
        // The page must have loaded the policy path on the port of the running stub server.
        assertEquals("http://127.0.0.1:" + server.port() + "/auth/Page/PrivacyPolicy",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void privacyDialogOnFirstStartOnly() {
        LoginActivity first = startLogin(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The first clickable span in the dialog text is the policy link.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《示例商城隐私政策》",
                text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(content);
        assertOpensPrivacyPage(first);

        clickInDialog("我知道了");
        assertFalse(dialog.isShowing());
        // Dismissing the dialog stores false under its key; the default of true makes a missing
        // key fail the assert.
        assertFalse(AppConfig.getInstance().getBoolean(PrivacyDialog.KEY_LOGIN_PRIVACY_DIALOG, true));
        startLogin(new Intent());
        // The second start shows no new dialog, so the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyPolicyTextOpensPrivacyPage() {
        LoginActivity login = startLogin(new Intent());
        click(login, R.id.tv_privacy_policy);
        assertOpensPrivacyPage(login);
    }

    @Test
    public void serviceLineShowsCachedPhoneAndDialsIt() {
        String line = "全国客服热线：400-1234-5678";
        LoginActivity login = startLogin(new Intent());
        TextView phone = login.findViewById(R.id.tv_national_service_telephone);
        // The hotline text is filled in asynchronously, so the test waits for it.
        waitFor(() -> line.equals(phone.getText().toString()));
        click(login, R.id.tv_national_service_telephone);
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number drops the dashes: "400-1234-5678" becomes tel:40012345678.
        assertEquals(Uri.parse("tel:40012345678"), dial.getData());

        // With the server stopped, the line still appears, coming from the cached value.
        server.stop();
        LoginActivity offline = startLogin(new Intent());
        TextView cached = offline.findViewById(R.id.tv_national_service_telephone);
        waitFor(() -> line.equals(cached.getText().toString()));
    }

    @Test
    public void switchEnvironment() throws Exception {
        // With the default VERSION_TYPE of 0, the switch button is hidden.
        assertEquals(View.GONE, startLogin(new Intent()).findViewById(R.id.btn_dev_switch_url).getVisibility());
        // A second server on 8891 serves the alternate environment picked below.
        BackendServer other = new BackendServer(8891);
        other.start();
        ApiUrls.VERSION_TYPE = 1;
        try {
            LoginActivity login = startLogin(new Intent());
            TextView button = login.findViewById(R.id.btn_dev_switch_url);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals("切换\n环境", button.getText().toString());
            click(login, R.id.btn_dev_switch_url);
            SwitchAuthUrlActivity switcher = next(login, SwitchAuthUrlActivity.class);
            ListView list = switcher.findViewById(R.id.develop_env_list);
            assertEquals(2, list.getAdapter().getCount());

            // The test waits for the first load of the no-token settings and then clears them, so
            // the later wait proves they were reloaded after the switch.
            waitFor(() -> noTokenSettingsLoaded());
            app.getSharedPreferences("no_token_setting", 0).edit().clear().commit();
            // Position 1 is the second entry, the one that points at port 8891.
            shadowOf(list).performItemClick(1);
            assertTrue(switcher.isFinishing());
            assertEquals("成功切换到本机备用环境", toast());
            assertEquals("http://127.0.0.1:8891/auth/Page/PrivacyPolicy", ApiUrls.隐私政策.getPrivacyPolicyUrl());
            waitFor(() -> "http://127.0.0.1:8891/api/".equals(SPStorage.getApiUrl(app)));
            waitFor(() -> noTokenSettingsLoaded());
        } finally {
            // Restores the static for later tests in the same process.
            ApiUrls.VERSION_TYPE = 0;
            other.stop();
        }
    }

    private boolean noTokenSettingsLoaded() {
        // The presence of touristsEnabled is the sign that the no-token settings have been loaded.
        return app.getSharedPreferences("no_token_setting", 0).contains("touristsEnabled");
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Intent rsBase(String desc) {
        // A JSON notice in the RSBASE extra; its desc becomes the dialog content.
        return new Intent(app, LoginActivity.class).putExtra("RSBASE",
                "{\"success\":false,\"message\":\"x\",\"desc\":\"" + desc + "\"}");
    }

    @Test
    public void rsBaseNoticeThenBackTwiceWithinTwoSecondsLeaves() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                rsBase("您的账号已在其他设备登录")).setup();
        LoginActivity login = controller.get();
        // The privacy dialog comes first and is dismissed before the notice is checked.
        clickInDialog("我知道了");
        DefaultNoticeDialog notice = (DefaultNoticeDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof DefaultNoticeDialog).findFirst().get();
        assertTrue(notice.isShowing());
        assertEquals("您的账号已在其他设备登录", notice.contentTV.getText().toString());
        // performClick returns true only if the found view has a click listener.
        assertTrue(find(notice.getWindow().getDecorView(), "确定").performClick());
        // singleTask: a later start with another notice reaches the running screen as a new intent
        controller.newIntent(rsBase("登录已失效，请重新登录"));
        // The same dialog instance is reused and shows the new text.
        assertTrue(notice.isShowing());
        assertEquals("登录已失效，请重新登录", notice.contentTV.getText().toString());
        clickInDialog("确定");

        // the exit timer is one per process; earlier tests' clocks started at the same time
        Field last = ExitApplication.class.getDeclaredField("lastBackTime");
        last.setAccessible(true);
        // Zeroing the timer makes the next press count as a first press.
        last.setLong(ExitApplication.getInstance(), 0);
        pressBack(login);
        assertEquals("再按一次退出程序", toast());
        // Moving the clock 2.1 s past the two-second window makes the next press a first press
        // again, so it only toasts. The press after it falls inside the window and finishes the
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressBack(login);
        assertFalse(login.isFinishing());
        pressBack(login);
        assertTrue(login.isFinishing());
    }
}
