/*
 * Drives tourist mode with Robolectric on a tall screen. The tests press the login screen's
 * tourist button, open the shop-info screen, fill it in and check what is stored, what is posted
 * and where navigation goes. The backend comes from the base class's `server`, and positions come
 * from the configured location-client shadow. Row lookup goes through `row`, which searches only
 * the list's laid-out views. Every check on taps, checked state, the submit button and grid layout
 * is built on `row` through `pick`, `checked`, `tap` and `assertColumns`.
 */
package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.mirito.shopmall.user.login.AppTestBase;
import com.mirito.shopmall.user.login.R;
import com.mirito.stub.device.ShadowAMapLocationClient;
import com.mirito.stub.server.BackendServer;
import com.sun.net.httpserver.HttpServer;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.main.ui.MainActivity;
import com.zenderix.router.ZenderixRouter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tourist mode from the login screen, and the shop-info screen that asks for it (tall screen: every row shows). */
@Config(qualifiers = "h1200dp", shadows = ShadowAMapLocationClient.class, instrumentedPackages = "com.amap.api.location")
public class TouristsModeTest extends AppTestBase {
    /**
     * Choices the shop-info list shows with the default backend, in display order. The tests index
     * these arrays both to pick rows and to check grid order and column counts.
     */
    private static final String[] OPEN_TIMES = {"1年以内", "1-3年", "3-5年", "5年以上"},
            HOURS = {"8:00-20:00", "7:00-22:00", "9:00-21:00"},
            TAGS = {"酒水", "饮料", "零食", "粮油", "日用品", "乳品", "调味品"};
    /**
     * Both location permissions, in the order the screen requests them. `assertArrayEquals`
     * compares this array with the screen's last request, so the order matters.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * One tourist entry through the shop-info screen with location denied, then a second entry
     * that skips the shop-info screen.
     */
    @Test
    public void touristEntersAppAfterShopInfoThenDirectly() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        click(login, R.id.tv_tourists_login);
        ShadowActivity.IntentForResult request = nextForResult(login);
        TouristsPerfectShopInfoActivity info = start(TouristsPerfectShopInfoActivity.class, request.intent);
        assertArrayEquals(LOCATION, shadowOf(info).getLastRequestedPermission().requestedPermissions);
        // Both permissions are reported as denied, which leads to a dialog. Tapping its left
        // button lets the screen go on to load its rows.
        info.onRequestPermissionsResult(4, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.business_permission_left).performClick();

        waitFor(() -> row(info, TAGS[0]) != null);
        pick(info, OPEN_TIMES[0], HOURS[0], TAGS[0]);
        // The token is set just before submitting, so the null check after saving shows that the
        // save clears it.
        SPStorage.setToken(app, "tourist-token");
        tap(info);
        waitFor(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertNull(SPStorage.getToken(app));
        assertEquals("南京市", SPStorage.getTouristsInfo(app).cityName);
        assertEquals(ApiConstants.LoginType.游客.loginType, SPStorage.getLoginType(app));
        // Only after the result reaches login does login open main and finish itself.
        returnResult(info, login, request.intent);
        MainActivity main = next(login, MainActivity.class);
        assertEquals("游客", ((TextView) main.findViewById(R.id.app_stub_user)).getText().toString());
        assertTrue(login.isFinishing());

        // With the first entry done, the same button now opens main directly, with no shop-info
        // screen in between.
        LoginActivity again = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        click(again, R.id.tv_tourists_login);
        next(again, MainActivity.class);
        waitFor(again::isFinishing);
    }

    @Test
    public void touristSendsTheCityAndCoordinatesOfTheFix() {
        // The shadow reports a fix whose city is 杭州市 at 30.2592,120.1485. These values must show
        // up in the saved body.
        ShadowAMapLocationClient.setPosition("浙江省/杭州市/西湖区/北山街道/北山路1号@30.2592,120.1485");
        grant(LOCATION);
        TouristsPerfectShopInfoActivity info = openShopInfo();
        // The fix is cleared once the rows have loaded, so the city and coordinates checked below
        // are the ones taken while the screen opened.
        ShadowAMapLocationClient.setPosition(null);
        pick(info, OPEN_TIMES[0], HOURS[0], TAGS[0]);
        tap(info);
        waitFor(info::isFinishing);
        // `posted` returns the bodies sent to that endpoint, and only the first save is looked at.
        // The substring check below depends on the body's key order and number format.
        String sent = ShopStepTestBase.posted("Tourists/SaveTouristsInfo").get(0);
        assertTrue(sent, sent.contains("\"cityName\":\"杭州市\",\"latitude\":30.2592,\"longitude\":120.1485"));
        assertEquals("杭州市", SPStorage.getTouristsInfo(app).cityName);
    }

    @Test
    public void shopInfoShowsTitlesHintAndGridsInOrder() {
        TouristsPerfectShopInfoActivity info = openShopInfo();
        // Each adjacent pair must not overlap vertically. `OPEN_TIMES[3]` sits on the second grid
        // line, so this checks that the "营业时间" title falls below the whole open-time grid.
        String[] order = {"开店时间", OPEN_TIMES[3], "营业时间", HOURS[2], "选择您感兴趣的商品标签", "最多选择4个", TAGS[0]};
        for (int i = 1; i < order.length; i++) {
            assertTrue(order[i], row(info, order[i - 1]).getBottom() <= row(info, order[i]).getTop());
        }
        // `getTextSize` returns pixels, so sp sizes are scaled by `scaledDensity`. For example, 20
        // sp at 2.0 becomes 40 px, with 0.1 px tolerance.
        float sp = info.getResources().getDisplayMetrics().scaledDensity;
        for (String title : new String[]{"开店时间", "营业时间", "选择您感兴趣的商品标签"}) {
            assertEquals(title, 20 * sp, row(info, title).getTextSize(), 0.1);
        }
        assertEquals(14 * sp, row(info, "最多选择4个").getTextSize(), 0.1);
        assertEquals(13 * sp, row(info, TAGS[6]).getTextSize(), 0.1);
        assertColumns(info, 3, OPEN_TIMES);
        assertColumns(info, 2, HOURS);
        assertColumns(info, 3, TAGS);
    }

    @Test
    public void shopInfoNeedsOneChoiceOfEachTimeAndOneToFourTags() {
        TouristsPerfectShopInfoActivity info = openShopInfo();
        // The time choices are single-choice. Tapping `OPEN_TIMES[1]` a second time leaves it
        // checked rather than unchecking it. With no hours picked yet, submit stays disabled.
        pick(info, OPEN_TIMES[0], OPEN_TIMES[1], OPEN_TIMES[1], TAGS[0]);
        assertTrue(checked(info, OPEN_TIMES[1]) && !checked(info, OPEN_TIMES[0]));
        assertFalse(info.findViewById(R.id.openApp).isEnabled());
        pick(info, HOURS[0], HOURS[2]);
        assertTrue(checked(info, HOURS[2]) && !checked(info, HOURS[0]));
        assertTrue(info.findViewById(R.id.openApp).isEnabled());

        // With `TAGS[0]` already picked, the fourth tap here would make five tags. It is refused
        // with a toast and `TAGS[4]` stays unchecked.
        pick(info, TAGS[1], TAGS[2], TAGS[3], TAGS[4]);
        assertEquals("最多选择4个", toast());
        assertFalse(checked(info, TAGS[4]));
        // Tags toggle: tapping `TAGS[0]` frees a slot, so `TAGS[4]` can now be picked.
        pick(info, TAGS[0], TAGS[4]);
        assertTrue(checked(info, TAGS[4]) && !checked(info, TAGS[0]));
        // `TAGS[1]` to `TAGS[4]` are the four checked tags, so tapping them again unchecks every
        // tag and submit turns off.
        pick(info, TAGS[1], TAGS[2], TAGS[3], TAGS[4]);
        assertFalse(info.findViewById(R.id.openApp).isEnabled());
    }

    /** On a short screen the list scrolls and its row views show other rows; each choice stays with its own row. */
    @Test
    @Config(qualifiers = "h480dp")
    public void choicesStayWithTheirRowsWhenTheListScrolls() {
        // `openShopInfo` waits for `TAGS[0]`, which a 480dp screen does not lay out before
        // scrolling, so this test waits for the first hours row instead.
        TouristsPerfectShopInfoActivity info = start(TouristsPerfectShopInfoActivity.class,
                new Intent(app, TouristsPerfectShopInfoActivity.class));
        waitFor(() -> row(info, HOURS[0]) != null);
        pick(info, OPEN_TIMES[0], HOURS[0]);
        RecyclerView list = info.findViewById(R.id.recyclerview);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(20);
        // `row` returns null for views that are not laid out. This proves the open-time row has
        // scrolled away and its view may now hold another row.
        assertNull(row(info, OPEN_TIMES[0]));
        pick(info, TAGS[5], TAGS[6]);
        assertTrue(checked(info, TAGS[5]) && checked(info, TAGS[6]));
        list.scrollToPosition(0);
        settle(20);
        // After scrolling back, the open-time choice must come from the screen's stored state, not
        // from the recycled view.
        assertTrue(checked(info, OPEN_TIMES[0]) && !checked(info, OPEN_TIMES[1]));
        tap(info);
        waitFor(info::isFinishing);
        String sent = ShopStepTestBase.posted("Tourists/SaveTouristsInfo").get(0);
        assertTrue(sent, sent.contains("\"businessHours\":\"" + HOURS[0] + "\""));
        // This substring also fixes the body order: `openTime` is followed directly by `tags`,
        // with the tags in the order they were picked.
        assertTrue(sent, sent.contains("\"openTime\":\"" + OPEN_TIMES[0] + "\",\"tags\":[\"" + TAGS[5] + "\",\"" + TAGS[6] + "\"]"));
    }

    /** A section the server sends no entries for is left out, and the titles, hint and choices move up. */
    @Test
    public void sectionsWithoutEntriesAreLeftOut() throws Exception {
        // The answer has no open-time list. With one tag picked, submit stays off until an hours
        // row is chosen.
        TouristsPerfectShopInfoActivity info = openWithTags("{\"businessHours\":[\"" + HOURS[0] + "\",\"" + HOURS[1]
                + "\"],\"productGuideTags\":[\"" + TAGS[0] + "\",\"" + TAGS[1] + "\"]}");
        float sp = info.getResources().getDisplayMetrics().scaledDensity;
        assertNull(row(info, "开店时间"));
        assertEquals(20 * sp, row(info, "营业时间").getTextSize(), 0.1);
        assertEquals(20 * sp, row(info, "选择您感兴趣的商品标签").getTextSize(), 0.1);
        assertEquals(14 * sp, row(info, "最多选择4个").getTextSize(), 0.1);
        assertColumns(info, 2, HOURS[0], HOURS[1]);
        pick(info, TAGS[0]);
        assertFalse(info.findViewById(R.id.openApp).isEnabled());
        pick(info, HOURS[1]);
        assertTrue(checked(info, HOURS[1]) && info.findViewById(R.id.openApp).isEnabled());

        // With only tags in the answer, one picked tag is enough to enable submit.
        info = openWithTags("{\"productGuideTags\":[\"" + TAGS[0] + "\",\"" + TAGS[1] + "\"]}");
        assertEquals(20 * sp, row(info, "选择您感兴趣的商品标签").getTextSize(), 0.1);
        assertEquals(14 * sp, row(info, "最多选择4个").getTextSize(), 0.1);
        pick(info, TAGS[1]);
        assertTrue(checked(info, TAGS[1]) && info.findViewById(R.id.openApp).isEnabled());
    }

    /** Opens the shop-info screen on tags answered by a business API that knows only them. */
    private TouristsPerfectShopInfoActivity openWithTags(String tags) throws Exception {
        // Port 0 lets the system choose a free port, and the server listens only on loopback.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The given data is wrapped in a success envelope. The handler below answers every path
        // with these same bytes.
        byte[] body = ("{\"success\":true,\"data\":" + tags + "}").getBytes(StandardCharsets.UTF_8);
        api.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        // The app's API base is pointed at this server before the screen starts, so the screen's
        // load request goes there.
        SPStorage.setApiUrl(app, "http://127.0.0.1:" + api.getAddress().getPort() + "/");
        try {
            TouristsPerfectShopInfoActivity info = start(TouristsPerfectShopInfoActivity.class,
                    new Intent(app, TouristsPerfectShopInfoActivity.class));
            // Both answers used by the tests contain `TAGS[1]`, so waiting for its row means the
            // load has finished before the server stops.
            waitFor(() -> row(info, TAGS[1]) != null);
            return info;
        } finally {
            // `stop(0)` shuts the server down at once. The screen keeps the rows it has already
            // loaded.
            api.stop(0);
        }
    }

    @Test
    public void touristsBackLoginOnlyClearsTokenAndCloses() {
        // A bare activity serves as the router host, so `LoginActivity` is started the way the
        // router starts it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String rule = "zenderix://LoginService/startLoginActivity?params_tourists_back_login=true";
        ZenderixRouter.getClient(host).build(rule).navigate();
        LoginActivity login = next(host, LoginActivity.class);
        SPStorage.setToken(app, "tourist-token");
        // With the back-login flag set, the tourist button only clears the token, sets the tourist
        // login type and finishes, starting nothing.
        click(login, R.id.tv_tourists_login);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(SPStorage.getToken(app));
        assertEquals(ApiConstants.LoginType.游客.loginType, SPStorage.getLoginType(app));

        ZenderixRouter.getClient(host).build(rule).navigate();
        login = next(host, LoginActivity.class);
        SPStorage.setToken(app, "tourist-token");
        // A full back-key press (down, then up) must also finish the screen and clear the token.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        assertNull(SPStorage.getToken(app));
    }

    @Test
    public void failedLoadShowsNoDataViewThatLoadsAgainOnTap() throws Exception {
        int port = server.port();
        server.stop();
        TouristsPerfectShopInfoActivity info = start(TouristsPerfectShopInfoActivity.class,
                new Intent(app, TouristsPerfectShopInfoActivity.class));
        waitFor(() -> info.findViewById(com.vellalix.common.R.id.common_no_data) != null);
        View noData = info.findViewById(com.vellalix.common.R.id.common_no_data);
        assertEquals(View.VISIBLE, noData.getVisibility());

        server = new BackendServer(port);
        server.start();
        // `performClick` returning true shows the no-data view has a click handler. That tap
        // reloads the rows, after which the view is hidden.
        assertTrue(noData.performClick());
        waitFor(() -> row(info, TAGS[0]) != null);
        assertEquals(View.GONE, noData.getVisibility());
    }

    private TouristsPerfectShopInfoActivity openShopInfo() {
        TouristsPerfectShopInfoActivity info = start(TouristsPerfectShopInfoActivity.class,
                new Intent(app, TouristsPerfectShopInfoActivity.class));
        waitFor(() -> row(info, TAGS[0]) != null);
        return info;
    }

    /** The shown row with this text, or null. */
    private static TextView row(Activity info, String text) {
        // `find` searches the list's current child views, so rows outside the laid-out area are
        // not found.
        return (TextView) find(info.findViewById(R.id.recyclerview), text);
    }

    private static void pick(Activity info, String... texts) {
        for (String text : texts) {
            // The assertion fails with a null-pointer error if the row is not shown. `settle`
            // gives the click's effects time to run before the next tap.
            assertTrue(row(info, text).performClick());
            settle(20);
        }
    }

    private static boolean checked(Activity info, String text) {
        // A row counts as checked when its text colour is opaque white.
        return row(info, text).getCurrentTextColor() == 0xFFFFFFFF;
    }

    private static void tap(Activity info) {
        // The submit button must be enabled first, so a missing choice shows up as an assertion
        // failure rather than a tap that does nothing.
        assertTrue(info.findViewById(R.id.openApp).isEnabled());
        click(info, R.id.openApp);
    }

    /** Rows fill left to right, {@code columns} to a line. */
    private static void assertColumns(Activity info, int columns, String... texts) {
        for (int i = 1; i < texts.length; i++) {
            // `first` is the first item on `i`'s line. Example with 3 columns: `i` = 4 gives
            // `texts[3]`.
            TextView row = row(info, texts[i]), first = row(info, texts[i - i % columns]);
            // With 3 columns and four items, index 3 starts a new line: it must sit below
            // `texts[2]` and align left with `texts[0]`. Indices 1 and 2 share `texts[0]`'s top,
            // each to the right of the one before.
            if (i % columns == 0) {
                assertTrue(texts[i], row.getTop() > row(info, texts[i - 1]).getTop());
                assertEquals(texts[i], row(info, texts[0]).getLeft(), row.getLeft());
            } else {
                assertEquals(texts[i], first.getTop(), row.getTop());
                assertTrue(texts[i], row.getLeft() > row(info, texts[i - 1]).getLeft());
            }
        }
    }
}
