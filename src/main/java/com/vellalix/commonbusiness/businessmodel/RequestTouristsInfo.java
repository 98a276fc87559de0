/*
 * Tourist shop details, saved as JSON by SPStorage.setRequestTouristsInfo.
 */
package com.vellalix.commonbusiness.businessmodel;

import java.util.List;

/**
 * 游客完善的店铺信息
 */
public class RequestTouristsInfo {
    public String businessHours;
    public String cityName;
    public double latitude;
    public double longitude;
    public String openTime;
    public List<String> tags;

    /**
     * Assigns each field as given; the tags list is kept by reference, so later changes to that
     * list show up here.
     */
    public RequestTouristsInfo(String businessHours, String cityName, double latitude, double longitude,
            String openTime, List<String> tags) {
        this.businessHours = businessHours;
        this.cityName = cityName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.openTime = openTime;
        this.tags = tags;
    }
}
