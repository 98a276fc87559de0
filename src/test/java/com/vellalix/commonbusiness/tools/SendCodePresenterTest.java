/*
 * Checks the verification-code presenter: a code request, the 60 s countdown that locks both
 * buttons, which code id it keeps, and a failed request. Robolectric's paused main looper is
 * advanced by hand to step the countdown. Stdout is captured to see that the voice request went
 * out. An unreachable API URL exercises the failure path.
 */
package com.vellalix.commonbusiness.tools;

import android.os.Looper;
import android.widget.TextView;

import com.mirito.shopmall.user.login.AppTestBase;
import com.vellalix.common.tools.SPStorage;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendCodePresenterTest extends AppTestBase {
    private static final String MOBILE = "13800000001";

    /** Counts 60 s on the SMS button with both buttons off; the code id is the last sent one's. */
    @Test
    public void countsDownAndKeepsTheLastCodeId() {
        TextView sms = new TextView(app), voice = new TextView(app);
        sms.setText("获取验证码");
        // A one-element array lets the lambda count successful sends.
        int[] sent = new int[1];
        SendCodePresenter presenter = new SendCodePresenter(app, sms, voice);
        presenter.setOnSendCodeSuccessListener(() -> sent[0]++);

        presenter.getCode(true, MOBILE);
        waitFor(() -> sent[0] == 1);
        String first = server.lastCodeId(MOBILE);
        assertEquals(first, presenter.getCodeId());
        assertEquals("60s后重发", sms.getText().toString());
        assertFalse(sms.isEnabled() || voice.isEnabled() || presenter.canSend());

        // A request during the countdown is ignored: 10 s later the last code id for the mobile is
        // unchanged and the text reads 50 s.
        presenter.getCode(false, MOBILE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle(100);
        assertEquals(first, server.lastCodeId(MOBILE));
        assertEquals("50s后重发", sms.getText().toString());
        // The remaining 50 s ends the countdown, restoring the text and both buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("获取验证码", sms.getText().toString());
        assertTrue(sms.isEnabled() && voice.isEnabled() && presenter.canSend());

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // A request with `false` prints a "[VOICE]" line with the mobile, so stdout is captured
        // and then restored in `finally`.
        System.setOut(new PrintStream(log, true));
        try {
            presenter.getCode(false, MOBILE);
            waitFor(() -> sent[0] == 2);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("[VOICE] " + MOBILE));
        assertEquals(server.lastCodeId(MOBILE), presenter.getCodeId());
        assertFalse(first.equals(presenter.getCodeId()));

        // Stopping the timer resets the button text right away.
        presenter.stopTimer();
        assertEquals("获取验证码", sms.getText().toString());
        // Port 1 on loopback is unreachable, so the request fails. A network toast appears, the
        // code id stays the last one, both buttons stay enabled and the listener is not called
        // again.
        SPStorage.setApiUrl(app, "http://127.0.0.1:1/api/");
        presenter.getCode(true, MOBILE);
        waitFor(() -> toast() != null);
        assertEquals("网络不可用，请检查网络设置", toast());
        assertEquals(server.lastCodeId(MOBILE), presenter.getCodeId());
        assertTrue(sms.isEnabled() && voice.isEnabled() && presenter.canSend());
        assertEquals(2, sent[0]);
    }
}
