/*
 * Carried in RSTouristsInfo.data and cached as JSON by SPStorage.
 */
package com.vellalix.commonbusiness.businessmodel;

/**
 * 游客信息
 */
public class TouristsInfo {
    public String city;
    public String cityName;
}
