/*
 * A single shared instance whose clearCache wipes every key in the "coupons_cache" preferences.
 */
package com.vellalix.coupons;

import android.content.Context;

/**
 * 优惠券缓存(SharedPreferences "coupons_cache")
 */
public class CouponsLoadPresenter {
    /**
     * Created eagerly and holds no state, so every caller shares the same object.
     */
    private static final CouponsLoadPresenter INSTANCE = new CouponsLoadPresenter();

    public static CouponsLoadPresenter getInstance() {
        return INSTANCE;
    }

    /**
     * 换账号登录后清掉上个账号的优惠券
     */
    public void clearCache(Context context) {
        // clear() drops all keys, and apply() writes the change asynchronously.
        context.getSharedPreferences("coupons_cache", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
