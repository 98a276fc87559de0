/*
 * Reads the Wi-Fi MAC address through the application context's WifiManager; when there is no
 * connection info, or the address is null or empty, it returns the fixed default literal instead.
 */
package com.vellalix.common.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class MacUtils {

    public static String getMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return TextUtils.isEmpty(mac) ? "02:00:00:00:00:00" : mac;
    }
}
