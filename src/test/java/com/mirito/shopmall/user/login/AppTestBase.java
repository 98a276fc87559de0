package com.mirito.shopmall.user.login;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirito.component.developmodel.datavo.AuthUrlVo;
import com.mirito.shopmall.user.login.widget.VerificationCodeEditView;
import com.mirito.stub.server.BackendServer;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.common.tools.Util_V2;
import com.vellalix.commonbusiness.tools.BaseApiUrlPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement on a free loopback port, points the app at it as its start would, and drives
 * activities the way Android would: started ones are built from their Intents, results go back on finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        Util_V2.switchAuthUrl(app, new AuthUrlVo("test", "http://127.0.0.1:" + server.port() + "/auth/"));
        new BaseApiUrlPresenter(app).getApiUrl(null);
        waitFor(() -> SPStorage.getApiUrl(app) != null && SPStorage.getApiUrl(app).contains(":" + server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the clock and the network run until the condition holds (fails after 10 s). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            settle(10);
        }
    }

    /** Lets the clock and the network run for a while. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Waits for an activity of class {@code cls} to be started and starts it. Robolectric records every start of the
     * app, permission requests and screens already taken for a result among them: those are passed over.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        ShadowActivity shadow = shadowOf(from);
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return start(cls, found[0]);
    }

    /** Waits for {@code from} to start an activity for a result; answers it with its request code. */
    protected static ShadowActivity.IntentForResult nextForResult(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started[0].intent.getAction()));
        return started[0];
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    protected static void returnResult(Activity finished, Activity caller, Intent request) {
        assertTrue(finished.isFinishing());
        ShadowActivity child = shadowOf(finished);
        shadowOf(caller).receiveResult(request, child.getResultCode(), child.getResultIntent());
    }

    protected static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        if (view instanceof VerificationCodeEditView) {
            ((VerificationCodeEditView) view).setText(text);
        } else {
            ((TextView) view).setText(text);
        }
        settle(20);
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        settle(20);
    }

    /** Clicks the view showing {@code text} in the latest dialog. */
    protected static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        assertTrue(view.performClick());
        settle(20);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the latest dialog is showing with a view reading {@code text}. */
    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    protected static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
