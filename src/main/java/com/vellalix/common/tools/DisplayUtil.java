/*
 * Converts dp to pixels. dip2px uses the given context's density and rounds, so 10 dp at density
 * 2.75 gives 27.5 + 0.5 → 28; dp2px uses system metrics and returns an unrounded float.
 */
package com.vellalix.common.tools;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DisplayUtil {

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
