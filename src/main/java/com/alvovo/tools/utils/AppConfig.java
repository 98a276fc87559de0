/*
 * Holds process-wide boolean settings in a private SharedPreferences file named app_config. init
 * must run before getInstance, or getInstance returns null. init keeps the application context, so
 * no Activity is held.
 */
package com.alvovo.tools.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用配置，存于 SharedPreferences；应用启动时 init。 */
public class AppConfig {

    private static AppConfig instance;
    private final SharedPreferences sp;

    private AppConfig(Context context) {
        sp = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppConfig(context.getApplicationContext());
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() writes to disk asynchronously, but getBoolean sees the new value at once.
        sp.edit().putBoolean(key, value).apply();
    }
}
