/*
 * Request body that puts any payload under data, next to the RQAppInfo app and device fields.
 */
package com.vellalix.commonbusiness.businessmodel.base;

import android.content.Context;

import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 设备信息 + 业务数据
 */
public class RQData extends RQAppInfo {
    public Object data;

    public RQData(Context context, Object data) {
        super(context);
        this.data = data;
    }
}
