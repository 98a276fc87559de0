/*
 * Tracks live Activities and implements press-back-twice-to-exit. The first press shows a toast. A
 * second press within 2000 ms finishes every tracked Activity. BaseActivity adds itself in
 * onCreate and removes itself in onDestroy, so the list follows the activity lifecycle.
 */
package com.alvovo.tools.utils;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/** 记录存活的 Activity；再按一次退出。 */
public class ExitApplication {

    private static final ExitApplication instance = new ExitApplication();
    private final List<Activity> activities = new ArrayList<>();
    private long lastBackTime;

    public static ExitApplication getInstance() {
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /** 返回键：2秒内按两次退出程序 */
    public boolean pressAgainToExit(int keyCode, Context context) {
        long now = SystemClock.uptimeMillis();
        // A lastBackTime of 0 means no press is pending. Presses at 5000 and 6500 exit. Presses at
        // 5000 and 7200 only re-arm the timer and show the toast again.
        if (lastBackTime == 0 || now - lastBackTime > 2000) {
            lastBackTime = now;
            ToastUtils.show(context, "再按一次退出程序");
        } else {
            lastBackTime = 0;
            // Iterates over a copy so that removals caused by finishing cannot change the list
            // during the loop.
            for (Activity activity : new ArrayList<>(activities)) {
                activity.finish();
            }
        }
        // The key event is always reported as consumed, whether or not the app exits.
        return true;
    }

    /** 关闭该类的所有 Activity */
    public void finishActivities(Class cls) {
        // Compares exact classes, so subclasses of cls are not finished.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }
}
