/*
 * Three lists of strings, each null until filled by parsing.
 */
package com.vellalix.common.rsbean;

import java.util.List;

/** 游客引导页标签 */
public class TouristsTag {
    public List<String> openStoreTime;
    public List<String> businessHours;
    public List<String> productGuideTags;
}
