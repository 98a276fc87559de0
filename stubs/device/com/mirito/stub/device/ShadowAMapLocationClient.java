// Stand-in for the phone's location service (not part of the app): answers AMapLocationClient with the device's position.
package com.mirito.stub.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The SDK's own location service can't run under Robolectric (it always answers error 12). This shadow keeps the
 * listener and, on startLocation, answers once on the main thread: errorCode 0 with the position given by
 * {@link #setPosition}, or 12 when the app lacks the location permission or the phone has no position.
 * stopLocation and onDestroy drop an answer not yet given. Needs instrumentedPackages = "com.amap.api.location".
 */
@Implements(value = AMapLocationClient.class, isInAndroidSdk = false)
public class ShadowAMapLocationClient {
    /** The phone's position: province, city, district, street, detail address; then latitude, longitude. */
    private static String[] place;
    private static double latitude, longitude;

    private Context context;
    private AMapLocationListener listener;
    private Runnable pending;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Sets the position from {@code <province>/<city>/<district>/<street>/<detail address>@<latitude>,<longitude>};
     * null clears it. Returns false (and keeps the position) when the text doesn't read so.
     */
    public static boolean setPosition(String text) {
        if (text == null) {
            place = null;
            return true;
        }
        int at = text.lastIndexOf('@');
        String[] names = text.substring(0, Math.max(at, 0)).split("/", -1);
        String[] coordinates = text.substring(at + 1).split(",", -1);
        if (at < 0 || names.length != 5 || coordinates.length != 2) {
            return false;
        }
        try {
            latitude = Double.parseDouble(coordinates[0].trim());
            longitude = Double.parseDouble(coordinates[1].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        place = names;
        return true;
    }

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context.getApplicationContext();
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void startLocation() {
        stopLocation();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (listener != null) {
                    listener.onLocationChanged(fix());
                }
            }
        };
        main.post(pending);
    }

    private AMapLocation fix() {
        AMapLocation location = new AMapLocation("lbs");
        boolean permitted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!permitted || place == null) {
            location.setErrorCode(12);
            location.setErrorInfo(permitted ? "no position" : "no location permission");
            return location;
        }
        location.setErrorCode(0);
        location.setProvince(place[0]);
        location.setCity(place[1]);
        location.setDistrict(place[2]);
        location.setStreet(place[3]);
        location.setAddress(place[4]);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Implementation
    protected void stopLocation() {
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }

    @Implementation
    protected void stopAssistantLocation() {
    }

    @Implementation
    protected void onDestroy() {
        stopLocation();
        listener = null;
    }
}
