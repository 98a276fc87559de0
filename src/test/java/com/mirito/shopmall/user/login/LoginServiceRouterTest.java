/*
 * Drives the login service's routes through the router client the way another module would reach
 * them. Each test builds an activity or fragment host and navigates to the service prefix plus a
 * route name and query. It then checks the returned code or data, the activity that was started,
 * or what landed in storage. The navigate helper returns whatever the callback stored by the time
 * navigate itself returns. doLogin waits for its callback instead, because that route answers only
 * after network calls. The app, the stub server, storage and the click, type and wait helpers all
 * come from AppTestBase.
 */
package com.mirito.shopmall.user.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.mirito.shopmall.user.login.presenter.NewLoginPresenter;
import com.mirito.shopmall.user.login.ui.LoginActivity;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.businessmodel.Login;
import com.vellalix.main.ui.MainActivity;
import com.zenderix.router.RouterCallback;
import com.zenderix.router.ZenderixRouter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginService as another bundle reaches it: through the router, after the app's start registered it. */
public class LoginServiceRouterTest extends AppTestBase {
    /**
     * Each route string is appended to this prefix, followed by any query parameters.
     */
    private static final String RULE = "zenderix://LoginService/";
    /**
     * Query key that reaches the login screen as a boolean extra; the for-result test reads it
     * back from the started intent under the same name.
     */
    private static final String BACK = "params_tourists_back_login";

    /**
     * Records the last request and result code delivered to it. resultCode starts at 99 so that a
     * delivered RESULT_CANCELED (0) can be told apart from no delivery at all.
     */
    public static class HostFragment extends Fragment {
        int requestCode, resultCode = 99;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    /**
     * Picks the Fragment or Activity client by the host's runtime type. The one-element array lets
     * the lambda store the result, since a lambda may only capture effectively final locals. If
     * the callback has not run when navigate returns, this returns null.
     */
    private RouterCallback.Result navigate(Object from, String rule) {
        RouterCallback.Result[] answer = new RouterCallback.Result[1];
        (from instanceof Fragment ? ZenderixRouter.getClient((Fragment) from)
                : ZenderixRouter.getClient((Activity) from)).build(RULE + rule).navigate(r -> answer[0] = r);
        return answer[0];
    }

    /**
     * setup() creates, starts and resumes the activity, so it can act as a live host for routes
     * that need no fragment.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startLoginActivityTouristsBackLeavesOnBack() {
        Activity host = host();
        // A result code of 0 is what the test treats as success for this route.
        assertEquals(0, navigate(host, "startLoginActivity?" + BACK + "=true").code);
        LoginActivity login = next(host, LoginActivity.class);
        // Dismisses the first-start privacy dialog before the back key is sent.
        clickInDialog("我知道了");
        // Both the down and the up event are dispatched, as a real key press delivers them.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        // With the flag true, leaving by back stores the tourist login type.
        assertEquals(ApiConstants.LoginType.游客.loginType, SPStorage.getLoginType(app));
    }

    @Test
    public void startLoginActivityForResult() {
        Activity host = host();
        navigate(host, "startLoginActivityForResult?" + BACK + "=false");
        ShadowActivity.IntentForResult started = nextForResult(host);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(started.intent.getBooleanExtra(BACK, true));
        // 0x100 (256) is the request code this route uses when it opens the login screen.
        assertEquals(0x100, started.requestCode);
    }

    @Test
    public void fragmentStartsLoginActivityAndGetsItsResult() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HostFragment fragment = new HostFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();

        navigate(fragment, "fragmentStartLoginActivity?" + BACK + "=false");
        // A plain start from a fragment is recorded on the host activity's shadow, not on the
        // fragment.
        Intent plain = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), plain.getComponent().getClassName());
        assertFalse(plain.getBooleanExtra(BACK, true));

        navigate(fragment, "fragmentStartLoginActivityForResult?" + BACK + "=true");
        ShadowActivity.IntentForResult started = nextForResult(host);
        // the support library encodes the fragment's index above the 16 bits of the request code
        assertEquals(0x100, started.requestCode & 0xffff);
        // A nonzero upper half shows the request went through the fragment; for fragment index 0
        // the code is 0x10100, giving 0x100 below and 1 above.
        assertNotEquals(0, started.requestCode >> 16);
        LoginActivity login = start(LoginActivity.class, started.intent);
        // Choosing tourist login ends the screen; its result is then handed back to the host,
        // which passes it to the fragment by the encoded index.
        click(login, R.id.tv_tourists_login);
        returnResult(login, host, started.intent);
        assertEquals(0x100, fragment.requestCode);
        assertEquals(Activity.RESULT_CANCELED, fragment.resultCode);
    }

    @Test
    public void getLoginActivityIntent() {
        // This route starts nothing and returns the login intent in the result's data.
        Intent intent = (Intent) navigate(host(), "getLoginActivityIntent").data;
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * doLogin answers only after network calls, so this waits for the callback and then reads data
     * as a two-element boolean array.
     */
    private boolean[] doLogin(Activity host) {
        RouterCallback.Result[] answer = new RouterCallback.Result[1];
        ZenderixRouter.getClient(host).build(RULE + "doLogin").navigate(r -> answer[0] = r);
        waitFor(() -> answer[0] != null);
        return (boolean[]) answer[0].data;
    }

    @Test
    public void doLoginRefreshesTokenAndLoadsUserAndSettings() {
        Activity host = host();
        boolean[] loggedIn = new boolean[1];
        // A real password login first stores a token and a refresh token for doLogin to refresh.
        new NewLoginPresenter(host).loginWithPassword("13800000001", "abc123", new NewLoginPresenter
                .OnPasswordListener() {
            public void onPasswordResult(boolean result, int failedCount) {
            }

            public void onLoginResult(boolean risk, boolean ok) {
                loggedIn[0] = ok;
            }
        });
        waitFor(() -> loggedIn[0]);
        String token = SPStorage.getToken(app);
        // Clearing the user detail and the settings lets the asserts below prove that doLogin
        // reloads them.
        SPStorage.setUserDetail(app, null);
        app.getSharedPreferences("app_setting", 0).edit().clear().commit();

        // A true second entry marks success here, while the first entry stays false.
        assertArrayEquals(new boolean[]{false, true}, doLogin(host));
        assertNotEquals(token, SPStorage.getToken(app));
        assertEquals("13800000001", SPStorage.getUserDetail(app).getMobileNo());
        assertEquals("40012345678", app.getSharedPreferences("app_setting", 0).getString("customServicePhone", null));
    }

    @Test
    public void doLoginFailsWithoutUsableLogin() {
        Activity host = host();
        // With no stored login, and again after the tourist token is cleared, both entries are
        // false.
        assertArrayEquals(new boolean[]{false, false}, doLogin(host));
        SPStorage.clearToken(app, ApiConstants.LoginType.游客.loginType);
        assertArrayEquals(new boolean[]{false, false}, doLogin(host));

        // A code-login record whose refresh token the server does not accept makes doLogin fail
        // with the expired-login toast.
        Login stale = new Login();
        stale.token = "t";
        stale.refreshToken = "refresh-unknown";
        SPStorage.setLoginData(app, ApiConstants.LoginType.验证码.loginType, stale);
        assertArrayEquals(new boolean[]{false, false}, doLogin(host));
        assertEquals("登录已失效", toast());

        // With the server stopped, the same call fails with the no-network string.
        server.stop();
        assertArrayEquals(new boolean[]{false, false}, doLogin(host));
        assertEquals(app.getString(R.string.nonetwork_v2), toast());
    }

    @Test
    public void newLoginPresenterLoginWithBoundWeChatOpensMain() {
        Activity host = host();
        // The route hands the code to the presenter; success shows up as the main screen opening
        // with the WeChat login type and the registered mobile stored.
        navigate(host, "newLoginPresenterLogin?code=wx-code-bound");
        MainActivity main = next(host, MainActivity.class);
        assertEquals(ApiConstants.LoginType.微信.loginType, SPStorage.getLoginType(app));
        assertEquals("13800000001", SPStorage.getUserDetail(main).getMobileNo());
        // The host finishes some time after main opens, hence the wait.
        waitFor(host::isFinishing);
    }
}
