// Stand-in for the phone and its screen (not part of the app): runs the app under Robolectric and takes the user's lines.
package com.mirito.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirito.component.developmodel.datavo.AuthUrlVo;
import com.vellalix.common.tools.Util_V2;
import com.vellalix.commonbusiness.tools.BaseApiUrlPresenter;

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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the app's launcher activity and takes lines from stdin (type:id=text, click:id or text, back, dump,
 * shot:file, grant:/deny:permission, quit). Between lines it does what Android would: runs the clock and the
 * network, starts the activities the app starts, finishes them, hands results back, answers permission requests.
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
    }

    private Application app;
    private final List<Screen> stack = new ArrayList<>();
    private ShadowActivity.PermissionsRequest asked, answered;
    private int toasts;

    @Test
    public void run() throws Exception {
        if (!Boolean.getBoolean("device.run")) {
            return;
        }
        app = RuntimeEnvironment.getApplication();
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
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            int colon = line.indexOf(':');
            String op = colon < 0 ? line : line.substring(0, colon);
            String arg = line.substring(colon + 1);
            if (op.equals("type")) {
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
                click(arg);
            } else if (op.equals("back")) {
                View w = windows().get(0);
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (op.equals("dump")) {
                dump();
            } else if (op.equals("shot")) {
                shot(arg);
            } else if (op.equals("grant") || op.equals("deny")) {
                if (op.equals("grant")) {
                    shadowOf(app).grantPermissions(arg);
                } else {
                    shadowOf(app).denyPermissions(arg);
                }
                ShadowActivity.PermissionsRequest r = shadowOf(top().a).getLastRequestedPermission();
                if (r != null && r != answered && Arrays.asList(r.requestedPermissions).contains(arg)) {
                    answer(r);
                }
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
        for (ShadowActivity.IntentForResult r; (r = shadowOf(top().a).getNextStartedActivityForResult()) != null; ) {
            started.add(0, r);
        }
        for (ShadowActivity.IntentForResult r : started) {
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
        ShadowActivity.PermissionsRequest p = shadowOf(top().a).getLastRequestedPermission();
        if (p != null && p != asked) {
            asked = p;
            boolean granted = true;
            for (String x : p.requestedPermissions) {
                granted &= app.checkSelfPermission(x) == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                answer(p);
            } else {
                System.out.println("asks permission: " + String.join(" ", p.requestedPermissions));
            }
            changed = true;
        }
        return changed;
    }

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

    private void answer(ShadowActivity.PermissionsRequest r) {
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(r.requestedPermissions[i]);
        }
        top().a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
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
