/*
 * A callback base whose failed only logs the error type, plus the server message or, when there is
 * no response, the exception. Subclasses still implement success.
 */
package com.vellalix.common.callback;

import com.alvovo.tools.okhttp.utils.LogUtils;
import com.vellalix.common.rsbean.base.RSBase;

/**
 * 失败可不处理的回调：默认只记日志
 */
public abstract class YJPModelCallback<T> extends BaseModelCallback<T> {

    public YJPModelCallback() {
        super();
    }

    public YJPModelCallback(int urlType) {
        super(urlType);
    }

    @Override
    public void failed(int errType, Exception e, RSBase rs) {
        LogUtils.d("YJPModelCallback", "failed " + errType + " " + (rs != null ? rs.getMessage() : e));
    }
}
