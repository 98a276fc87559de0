/*
 * A request body that adds a free-form data field, set by callers, to the device information from
 * RQAppInfo.
 */
package com.vellalix.person.activity.request;

import android.content.Context;

import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 设备信息 + 业务数据(data 由调用方填)
 */
public class RQDataBase extends RQAppInfo {
    /**
     * Null until the caller assigns it.
     */
    public Object data;

    public RQDataBase(Context context) {
        super(context);
    }
}
