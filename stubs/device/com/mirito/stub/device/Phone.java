// Stand-in for the phone and its screen (not part of the app): runs the app under Robolectric and takes the user's lines.
package com.mirito.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirito.component.developmodel.datavo.AuthUrlVo;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.Util_V2;
import com.vellalix.commonbusiness.tools.BaseApiUrlPresenter;
import com.zenderix.router.RouterCallback;
import com.zenderix.router.ZenderixRouter;
import com.zenderix.router.uri.ZenderixUri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the app's launcher activity and takes lines from stdin (type:id=text, click:id or text, back, dump,
 * shot:file, grant:/deny:permission, launch, location:place@lat,lng, wechat:code, route:rule, start:intent URI,
 * quit). Between lines it does what Android would: runs the clock and the network, starts the activities the app
 * starts, finishes them, hands results back, answers permission requests.
 * Started by stubs/device/run.sh; as a test (no main()) it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = ShadowAMapLocationClient.class,
        instrumentedPackages = "com.amap.api.location")
public class Phone {
    private static final boolean X86 = System.getProperty("os.arch").matches("amd64|x86_64");
    private static final int ID = 0, TEXT = 1, SPAN = 2, EDIT = 3;

    public static void main(String[] args) {
        System.setProperty("device.run", "true");
        if (X86) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(Request.method(Phone.class, "run"));
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One activity on the back stack. */
    private static class Screen {
        ActivityController<? extends Activity> c;
        Activity a;
        Screen caller;
        Intent intent;
        int request;
        /** The last permission request seen, and the one waiting for the user's answer. */
        ShadowActivity.PermissionsRequest asked, pending;
    }

    private Application app;
    private final List<Screen> stack = new ArrayList<>();
    private int toasts;

    @Test
    public void run() throws Exception {
        if (!Boolean.getBoolean("device.run")) {
            return;
        }
        app = RuntimeEnvironment.getApplication();
        // VERSION_TYPE=<n> bash stubs/device/run.sh: a develop build (the environment switch shows when not 0)
        ApiUrls.VERSION_TYPE = Integer.getInteger("version.type", ApiUrls.VERSION_TYPE);
        final String url = System.getProperty("auth.url");
        if (url != null) {
            Util_V2.switchAuthUrl(app, new AuthUrlVo("device", url));
            new BaseApiUrlPresenter(app).getApiUrl(new BaseApiUrlPresenter.OnBaseApiUrlListener() {
                @Override
                public void onEnd(boolean isSuccess) {
                    System.out.println("api url from " + url + (isSuccess ? ": ok" : ": failed"));
                }
            });
        }
        // the app's start fetches the business API address before its launcher shows
        settle();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher, -1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            int colon = line.indexOf(':');
            String op = colon < 0 ? line : line.substring(0, colon);
            String arg = line.substring(colon + 1);
            // Every launch line pushes a new instance of the launcher activity, even while the
            // app's screens are still on the stack. Android would bring the existing task forward
            // instead.
            if (op.equals("launch")) {
                // the user taps the app's icon
                start(new Intent(launcher), -1);
            } else if (stack.isEmpty()) {
                if (!line.isEmpty()) {
                    System.out.println("no screen: the app is closed (launch starts it)");
                }
            } else if (op.equals("type")) {
                int eq = arg.indexOf('=');
                View v = findAll(arg.substring(0, eq), ID);
                EditText e = v == null ? null : (EditText) find(v, 0, null, EDIT);
                if (e == null) {
                    System.out.println("no text field: " + arg.substring(0, eq));
                } else {
                    e.requestFocus();
                    e.setText(arg.substring(eq + 1));
                    e.setSelection(e.length());
                }
            } else if (op.equals("click")) {
                // a text on several lines is written as dump shows it
                click(arg.replace("\\n", "\n"));
            } else if (op.equals("back")) {
                View w = windows().get(0);
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (op.equals("dump")) {
                dump();
            } else if (op.equals("shot")) {
                shot(arg);
            } else if (op.equals("grant") || op.equals("deny")) {
                // A grant or deny line answers each open request that names the permission,
                // reading every other permission in that request as it stands at that moment, so a
                // request for two permissions is answered after the first line. Android's dialog
                // asks about each permission in turn before it answers the request.
                if (op.equals("grant")) {
                    shadowOf(app).grantPermissions(arg);
                } else {
                    shadowOf(app).denyPermissions(arg);
                }
                for (Screen s : stack) {
                    if (s.pending != null && Arrays.asList(s.pending.requestedPermissions).contains(arg)) {
                        answer(s);
                    }
                }
            } else if (op.equals("wechat")) {
                wechat(arg);
            } else if (op.equals("route")) {
                route(arg);
            } else if (op.equals("start")) {
                startUri(arg);
            } else if (op.equals("location")) {
                System.out.println(ShadowAMapLocationClient.setPosition(arg) ? "location: " + arg : "bad location: " + arg);
            } else if (!line.isEmpty()) {
                System.out.println("unknown: " + line);
            }
            settle();
        }
    }

    /** Lets the clock and the network run until ~300 ms pass with nothing new (at most ~10 s). */
    private void settle() throws Exception {
        // Main-thread work and timers run only inside settle, so while the next input line is
        // awaited the app's clock stands still, unlike on a phone. Each step moves that clock 50
        // ms while background threads get about 20 ms of real time.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, i = 0; quiet < 300 && i < 150; i++) {
            boolean news = !main.isIdle() || busy();
            main.idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            news |= follow();
            quiet = news ? 0 : quiet + 50;
        }
    }

    /** OkHttp names its thread after the URL while a call runs. */
    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    /** Starts what the app started, drops what it finished, notes permission requests; true when anything changed. */
    private boolean follow() throws Exception {
        if (stack.isEmpty()) {
            return false;
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Only activities started by the top screen are carried out. A start made by an activity
        // lower on the stack is never followed, where Android would start it.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(top().a).getNextStartedActivityForResult()) != null; ) {
            started.add(0, r);
        }
        for (ShadowActivity.IntentForResult r : started) {
            // Android would show its permission dialog for these. Here the request is only noted
            // below and stays open until a grant: or deny: line answers it.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
                start(r.intent, r.requestCode);
            }
        }
        boolean changed = !started.isEmpty();
        Screen shown = top();
        List<Screen> gone = new ArrayList<>();
        for (Screen s : stack) {
            if (s.a.isFinishing()) {
                gone.add(s);
            }
        }
        stack.removeAll(gone);
        if (gone.contains(shown)) {
            shown.c.pause();
            if (!stack.isEmpty()) {
                top().c.restart();
            }
        }
        for (Screen s : gone) {
            if (s.request >= 0 && stack.contains(s.caller)) {
                shadowOf(s.caller.a).receiveResult(s.intent, shadowOf(s.a).getResultCode(), shadowOf(s.a).getResultIntent());
            }
        }
        if (gone.contains(shown)) {
            if (!stack.isEmpty()) {
                top().c.resume();
            }
            shown.c.stop();
        }
        for (Screen s : gone) {
            s.c.destroy();
        }
        changed |= !gone.isEmpty();
        if (gone.contains(shown)) {
            System.out.println("activity: " + (stack.isEmpty() ? "none, the app has closed" : top().a.getClass().getName()));
        }
        if (stack.isEmpty()) {
            return changed;
        }
        for (Screen s : stack) {
            ShadowActivity.PermissionsRequest p = shadowOf(s.a).getLastRequestedPermission();
            if (p == null || p == s.asked) {
                continue;
            }
            s.asked = p;
            changed = true;
            if (s.pending != null) {
                // Android cancels a request made while another is open, answering it at once with nothing
                continue;
            }
            s.pending = p;
            boolean granted = true;
            for (String x : p.requestedPermissions) {
                granted &= app.checkSelfPermission(x) == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                answer(s);
            } else {
                System.out.println("asks permission: " + String.join(" ", p.requestedPermissions));
            }
        }
        return changed;
    }

    /**
     * An intent that resolves to no activity, or to one in another package, is only printed.
     * Android would start the other app's activity, and a start that resolves to nothing throws
     * ActivityNotFoundException there. Launch modes and every flag except FLAG_ACTIVITY_CLEAR_TASK
     * are ignored, so each start pushes a new instance, where Android honours singleTop,
     * singleTask and flags such as FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void start(Intent intent, int request) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("started: " + intent.toUri(0));
            return;
        }
        Screen below = stack.isEmpty() ? null : top();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen s : stack) {
                s.a.finish();
            }
        }
        if (below != null) {
            below.c.pause();
        }
        Screen s = new Screen();
        s.caller = below;
        s.intent = intent;
        s.request = request;
        s.c = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup();
        s.a = s.c.get();
        stack.add(s);
        if (below != null) {
            below.c.stop();
        }
        System.out.println("activity: " + s.a.getClass().getName());
    }

    /** Answers the screen's open permission request through the system's path, which also closes it. */
    private void answer(Screen s) {
        ShadowActivity.PermissionsRequest r = s.pending;
        s.pending = null;
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(r.requestedPermissions[i]);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(s.a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
    }

    /** The shown windows of the current activity, topmost first: popups and dialogs, then the activity's own. */
    private List<View> windows() {
        View decor = top().a.getWindow().getDecorView();
        Set<IBinder> tokens = new HashSet<>();
        tokens.add(((WindowManager.LayoutParams) decor.getLayoutParams()).token);
        tokens.add(decor.getWindowToken());
        List<View> list = new ArrayList<>();
        list.add(decor);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v != decor && v.getVisibility() == View.VISIBLE
                    && tokens.contains(((WindowManager.LayoutParams) v.getLayoutParams()).token)) {
                list.add(0, v);
                tokens.add(v.getWindowToken());
            }
        }
        return list;
    }

    private View findAll(String arg, int how) {
        int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
        for (View w : windows()) {
            View v = find(w, id, arg, how);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The first shown view under v with that id, that text, a ClickableSpan over that text, or an EditText. */
    private static View find(View v, int id, String text, int how) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (how == ID ? v.getId() == id
                : how == TEXT ? t != null && t.toString().equals(text)
                : how == SPAN ? t instanceof Spanned && span((Spanned) t, text) != null
                : v instanceof EditText) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id, text, how);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static ClickableSpan span(Spanned s, String text) {
        int at = s.toString().indexOf(text);
        ClickableSpan[] spans = at < 0 ? new ClickableSpan[0] : s.getSpans(at, at + text.length(), ClickableSpan.class);
        return spans.length == 0 ? null : spans[0];
    }

    /** A tap: on the view or its nearest clickable parent, or on the list item that holds it. */
    private void click(String arg) {
        View v = findAll(arg, ID);
        if (v == null) {
            v = findAll(arg, TEXT);
        }
        if (v == null) {
            v = findAll(arg, SPAN);
            if (v == null) {
                System.out.println("no view: " + arg);
            } else {
                span((Spanned) ((TextView) v).getText(), arg).onClick(v);
            }
            return;
        }
        View t = v;
        while (!t.isClickable() && t.getParent() instanceof View && !(t.getParent() instanceof AdapterView)) {
            t = (View) t.getParent();
        }
        if (t.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) t.getParent();
            int position = list.getPositionForView(t);
            list.performItemClick(t, position, list.getItemIdAtPosition(position));
        } else if (!t.isEnabled()) {
            System.out.println("disabled: " + arg);
        } else {
            (t.isClickable() ? t : v).performClick();
        }
    }

    private void dump() {
        System.out.println("activity: " + top().a.getClass().getName());
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            int type = ((WindowManager.LayoutParams) w.getLayoutParams()).type;
            if (i < windows.size() - 1) {
                boolean popup = type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                        && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
                System.out.println(popup ? "popup:" : "dialog:");
            }
            View content = w.findViewById(android.R.id.content);
            tree(content != null ? content : w, "  ");
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
    }

    private static void tree(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0xFFFFFF) {
            s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.length() > 0) {
                s.append(" \"").append(t.getText()).append('"');
            } else if (t.getHint() != null) {
                s.append(" hint=\"").append(t.getHint()).append('"');
            }
        }
        if (v instanceof WebView) {
            s.append(" url=").append(((WebView) v).getUrl());
        }
        if (!v.isEnabled()) {
            s.append(" disabled");
        }
        if (v.isSelected()) {
            s.append(" selected");
        }
        if (v instanceof Checkable && ((Checkable) v).isChecked()) {
            s.append(" checked");
        }
        System.out.println(s.toString().replace("\n", "\\n"));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tree(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    /** WeChat's reply after the user agreed (wechat:<code>) or refused (wechat:cancel), as the WeChat app sends it. */
    private void wechat(String code) throws Exception {
        boolean cancel = code.equals("cancel");
        start(wechatReply(app, cancel ? null : code, cancel ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK), -1);
    }

    /** The intent the WeChat app sends to the entry activity with its SendAuth.Resp (the tests use it too). */
    public static Intent wechatReply(Context context, String code, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // the channel extras IWXAPI.handleIntent checks, made by the SDK's own code
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        String wechat = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
        return new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity").putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, wechat)
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, wechat));
    }

    /** Another bundle calling the router from the shown screen; rules taking a Fragment get the screen's page. */
    private void route(String rule) {
        RouterCallback<Object> callback = new RouterCallback<Object>() {
            @Override
            public void callback(RouterCallback.Result<Object> r) {
                Object data = r.data instanceof boolean[] ? Arrays.toString((boolean[]) r.data)
                        : r.data instanceof Intent ? ((Intent) r.data).toUri(0) : r.data;
                System.out.println("route: code=" + r.code + " msg=\"" + r.msg + "\" data=" + data);
            }
        };
        Activity shown = top().a;
        // the fragment… rules take a Fragment as their context
        if (!new ZenderixUri(rule).getMethod().startsWith("fragment")) {
            ZenderixRouter.getClient(shown).build(rule).navigate(callback);
        } else if (shown instanceof FragmentActivity
                && !((FragmentActivity) shown).getSupportFragmentManager().getFragments().isEmpty()) {
            Fragment page = ((FragmentActivity) shown).getSupportFragmentManager().getFragments().get(0);
            ZenderixRouter.getClient(page).build(rule).navigate(callback);
        } else {
            System.out.println("route: no Fragment on " + shown.getClass().getName());
        }
    }

    /** Starts an activity with an intent written as `am start` takes it (Intent.toUri). */
    private void startUri(String uri) throws Exception {
        Intent intent;
        try {
            intent = Intent.parseUri(uri, 0);
        } catch (URISyntaxException e) {
            System.out.println("bad intent: " + e.getMessage());
            return;
        }
        start(intent, -1);
    }

    private void shot(String file) throws Exception {
        if (!X86) {
            System.out.println("shot: unsupported on " + System.getProperty("os.arch"));
            return;
        }
        // the activity's window, then its dialogs and popups where they sit
        List<View> windows = windows();
        View decor = windows.get(windows.size() - 1);
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        for (int i = windows.size() - 1; i >= 0; i--) {
            int[] at = new int[2];
            windows.get(i).getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            windows.get(i).draw(canvas);
            canvas.restore();
        }
        try (OutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("shot: " + file);
    }
}
