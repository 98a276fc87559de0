/*
 * Reports how tall the navigation bar is when it actually takes screen space.
 */
package com.vellalix.common.tools;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

public class NavigationBarUtils {

    /** 导航栏占了屏幕时返回其高度，否则 0 */
    public static int getNavigationBarHeightIfRoom(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        // Real metrics cover the whole display and the usable ones leave out system decoration;
        // when the heights match no bar takes room. With real 2340 against usable 2208, the method
        // goes on and returns the system dimen, not the 132 px difference.
        if (real.heightPixels <= usable.heightPixels) {
            return 0;
        }
        Resources res = activity.getResources();
        // The lookup gives 0 when the dimen is missing, and 0 is then returned.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
