/*
 * Stores a device id in the app's own device content provider once, then starts the main screen.
 * startApp runs three steps in order: it saves the id, calls getData(null) on a new
 * PurchaseColumnListPresenter, and routes to the main activity. The caller can also finish itself
 * at that point.
 */
package com.mirito.shopmall.user.login.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenderix.router.ZenderixRouter;
import com.vellalix.RouterRules;
import com.vellalix.common.tools.PurchaseColumnListPresenter;
import com.vellalix.commonbusiness.common.tools.Util_V1_V2;

import java.util.HashSet;
import java.util.Set;

public class AppStartUtil {

    /**
     * Inserts deviceId only when getDeviceIds returns null or an empty set. The first id stored is
     * kept, and later calls with a different id add nothing. An exception from the insert is
     * printed and dropped, but the query before it is not guarded.
     */
    public static void saveDeviceId(Context context, String deviceId) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("deviceId", deviceId);
        String uri = "content://" + context.getPackageName() + ".device.providers/device";
        Set<String> ids = getDeviceIds(context);
        if (ids == null || ids.size() <= 0) {
            try {
                resolver.insert(Uri.parse(uri), values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the deviceId column of every row at the same provider URI into a set, so duplicate
     * rows collapse to one entry. Returns null when the query yields no cursor, and an empty set
     * when it has no rows.
     */
    public static Set<String> getDeviceIds(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String uri = "content://" + context.getPackageName() + ".device.providers/device";
        Cursor cursor = resolver.query(Uri.parse(uri), null, null, null, null);
        Set<String> ids = null;
        if (cursor != null) {
            ids = new HashSet<String>();
            while (cursor.moveToNext()) {
                String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
                ids.add(deviceId);
            }
            cursor.close();
        }
        return ids;
    }

    public static void startApp(Context context, boolean finishCurrentActivity) {
        saveDeviceId(context, Util_V1_V2.getDeviceId(context));
        new PurchaseColumnListPresenter(context).getData(null);
        navigateToMain(context, finishCurrentActivity);
    }

    /**
     * When finishCurrentActivity is true, the context must be an Activity, because it is cast to
     * one and finished right after navigation is started.
     */
    private static void navigateToMain(Context context, boolean finishCurrentActivity) {
        ZenderixRouter.getClient(context).build(RouterRules.CI_MAIN_START_MAIN_ACTIVITY_CLEAR_LIST).navigate();
        if (finishCurrentActivity) {
            ((Activity) context).finish();
        }
    }
}
