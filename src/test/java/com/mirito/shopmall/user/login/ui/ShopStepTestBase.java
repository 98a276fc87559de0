package com.mirito.shopmall.user.login.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirito.shopmall.user.login.AppTestBase;
import com.mirito.shopmall.user.login.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the registration and WeChat tests: codes, the location refusal, the region picker, the shop form. */
public abstract class ShopStepTestBase extends AppTestBase {

    /** Waits for the account check to light "get code" up, taps the SMS or voice button, returns the code sent. */
    protected String sendCode(Activity a, String mobile, int button) {
        TextView get = a.findViewById(R.id.tv_get_verification_code);
        waitFor(() -> get.getCurrentTextColor() == 0xfff53935);
        click(a, button);
        waitFor(() -> !get.isEnabled());
        return server.lastCode(mobile);
    }

    /**
     * Answers the last permission request as the system does (through dispatchActivityResult, which also ends the
     * pending request: calling onRequestPermissionsResult directly leaves it open and the next request is cancelled).
     */
    protected void answerPermission(Activity a, String permission, boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PERMISSION_GRANTED : PERMISSION_DENIED);
        if (granted) {
            grant(asked.requestedPermissions);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
        settle(20);
    }

    /** Refuses the location permission the screen asked for, then 不允许 in its dialog: the address is typed. */
    protected void refuseLocation(Activity a) {
        answerPermission(a, Manifest.permission.ACCESS_FINE_LOCATION, false);
        clickInDialog("不允许");
        assertTrue(a.findViewById(R.id.et_address_detail).isFocusable());
        assertEquals(View.GONE, a.findViewById(R.id.layout_house_number).getVisibility());
    }

    protected ListView regionList() {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.common_address_list);
    }

    protected static List<String> items(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    /** Picks the names one after another in the region picker. */
    protected void pick(String... names) {
        ListView list = regionList();
        for (String name : names) {
            int i = items(list).indexOf(name);
            assertTrue(name, i >= 0);
            list.performItemClick(null, i, i);
        }
        settle(20);
    }

    /** Fills the shop form: region and street from the picker, typed fields, the second user class. */
    protected void fillShop(Activity a) {
        click(a, R.id.tv_address_region);
        pick("江苏省", "南京市", "玄武区", "玄武门街道");
        assertEquals("江苏省 南京市 玄武区", text(a, R.id.tv_address_region).trim());
        assertEquals("玄武门街道", text(a, R.id.tv_address_street));
        type(a, R.id.et_register_shopname, "明记小卖部");
        type(a, R.id.et_register_name, "王明");
        type(a, R.id.et_address_detail, "中山路1号");
        RecyclerView classes = a.findViewById(R.id.rv_user_display_class);
        waitFor(() -> classes.getChildCount() > 0);
        // display classes only (3 of the 4), all in one row
        assertEquals(3, classes.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) classes.getLayoutManager()).getSpanCount());
        assertFalse(a.findViewById(R.id.tv_register_login).isEnabled());
        assertTrue(classes.getChildAt(1).performClick());
        settle(20);
        assertTrue(a.findViewById(R.id.tv_register_login).isEnabled());
    }

    /** The JSON bodies the app posted to a path, oldest first. */
    protected static List<String> posted(String path) {
        List<String> bodies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiUtils")) {
            if (item.msg.contains(path + " {")) {
                bodies.add(item.msg.substring(item.msg.indexOf(' ') + 1));
            }
        }
        return bodies;
    }
}
