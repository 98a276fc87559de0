/*
 * Settings as a map from string keys to string values.
 */
package com.vellalix.commonbusiness.common.bean.resp;

import java.util.Map;

/**
 * 应用设置
 */
public class BatchSettingVO {
    public Map<String, String> settings;
}
