/*
 * Tests the presenter's code and password logins against the stub server. Every listener callback
 * is logged as a string in results, "risk result" for a login or "password count" for a password
 * result. expect then checks the next entry and the toast that goes with it. sendCode asks for a
 * real code so that a login can pass the code the server last issued.
 */
package com.mirito.shopmall.user.login.presenter;

import android.app.Activity;
import android.widget.TextView;

import com.mirito.component.developmodel.datavo.AuthUrlVo;
import com.mirito.shopmall.user.login.AppTestBase;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.common.tools.Util_V2;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;
import com.vellalix.commonbusiness.tools.SendCodePresenter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class NewLoginPresenterTest extends AppTestBase {
    /**
     * Callbacks in arrival order; expect indexes into this list by its size before waiting.
     */
    private final List<String> results = new ArrayList<>();
    private final NewLoginPresenter.OnPasswordListener listener = new NewLoginPresenter.OnPasswordListener() {
        @Override
        public void onLoginResult(boolean securityRisk, boolean result) {
            results.add(securityRisk + " " + result);
        }

        @Override
        public void onPasswordResult(boolean result, int failedCount) {
            results.add("password " + failedCount);
        }
    };

    /** Waits for the next result and the toast that goes with it. */
    private void expect(String result, String toast) {
        // The count is taken before waiting so that only a new entry counts. settle(20) gives a
        // second, unwanted callback time to land, and the size check then rejects it.
        int count = results.size();
        waitFor(() -> results.size() > count);
        settle(20);
        assertEquals(result, results.get(count));
        assertEquals(count + 1, results.size());
        assertEquals(toast, toast());
    }

    private String sendCode(Activity activity, String mobile) {
        SendCodePresenter codes = new SendCodePresenter(activity, new TextView(activity), new TextView(activity));
        codes.setOnSendCodeSuccessListener(() -> { });
        codes.getCode(true, mobile);
        // The code id arrives asynchronously, after the server answers.
        waitFor(() -> codes.getCodeId() != null);
        return codes.getCodeId();
    }

    private void login(Activity activity) {
        String codeId = sendCode(activity, "13800000001");
        new NewLoginPresenter(activity).loginWithCode("13800000001", server.lastCode("13800000001"), codeId, listener);
    }

    @Test
    public void failedLoginsReportAndShowWhy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewLoginPresenter presenter = new NewLoginPresenter(activity);

        // An unknown code id gives "false false" with the bad-code toast. A valid code for an
        // unregistered mobile gives the not-registered toast.
        presenter.loginWithCode("13800000001", "000000", "no-such-id", listener);
        expect("false false", "验证码不正确或已失效");
        String codeId = sendCode(activity, "13900000009");
        presenter.loginWithCode("13900000009", server.lastCode("13900000009"), codeId, listener);
        expect("false false", "该手机号尚未注册");

        // The auth URL is pointed at an address the test expects nothing to answer, so both a code
        // login and a password retry fail with the no-network toast.
        Util_V2.switchAuthUrl(app, new AuthUrlVo("down", "http://127.0.0.1:1/auth/"));
        presenter.loginWithCode("13800000001", "000000", "no-such-id", listener);
        expect("false false", "网络不可用，请检查网络设置");
        presenter.loginWithPasswordRetry("13800000001", "abc123", listener, 1);
        expect("false false", "网络不可用，请检查网络设置");
    }

    /** A code login remembers its user; switching to another user forgets the remembered password. */
    @Test
    public void codeLoginRemembersItsUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A remembered user and password are in place before the first login.
        Util_V1_V2.setUserName(app, "13800000001");
        Util_V1_V2.setPwd(app, "abc123");

        login(activity);
        expect("false true", null);
        // Logging in as the remembered user keeps that user's password.
        assertEquals("abc123", Util_V1_V2.getPwd(app, "13800000001"));
        assertEquals("13800000001", SPStorage.getUserDetail(app).getMobileNo());

        // Once the remembered name differs from the user who logs in, the login stores its own
        // mobile again and clears that user's password.
        Util_V1_V2.setUserName(app, "13800000002");
        login(activity);
        expect("false true", null);
        assertEquals("13800000001", Util_V1_V2.getUserName(app));
        assertEquals("", Util_V1_V2.getPwd(app, "13800000001"));
    }
}
