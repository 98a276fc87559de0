/*
 * A Serializable value object for a location result: an address split from province down to detail
 * address, plus coordinates. Being Serializable lets it travel in Intent extras. Latitude and
 * longitude stay 0.0, and fromLocation stays false, until they are set. The strings stay null
 * until set.
 */
package com.lantarix.location.vo;

import java.io.Serializable;

/**
 * 定位或地图选址的结果
 */
public class LocationResultVo implements Serializable {
    private String province;
    private String city;
    private String district;
    private String street;
    private String detailAddress;
    /**
     * Latitude in degrees as a double. It is 0.0 until setLatitude is called.
     */
    private double latitude;
    /**
     * Longitude in degrees as a double. It is 0.0 until setLongitude is called.
     */
    private double longitude;
    /**
     * 是否来自定位/地图
     */
    private boolean fromLocation;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns false unless setFromLocation(true) was called.
     */
    public boolean isFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(boolean fromLocation) {
        this.fromLocation = fromLocation;
    }
}
