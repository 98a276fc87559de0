/*
 * A base for API callbacks. urlType selects business or auth-center addresses and defaults to
 * business. getResponseType walks up from the runtime class to the first generic superclass that
 * is BaseModelCallback or YJPModelCallback, and returns its type argument as the class to parse.
 */
package com.vellalix.common.callback;

import com.vellalix.common.rsbean.base.RSBase;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 接口回调，T 为返回的 JSON 解析成的类型（取自子类的泛型父类）
 */
public abstract class BaseModelCallback<T> implements ModelCallback {

    protected int urlType;

    public BaseModelCallback() {
        this(UrlType.业务url.type);
    }

    public BaseModelCallback(int urlType) {
        this.urlType = urlType;
    }

    public abstract void success(RSBase rs);

    /**
     * @param errType 1 网络或请求失败，2 服务端返回失败或无法解析
     */
    public abstract void failed(int errType, Exception e, RSBase rs);

    public Type getResponseType() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type raw = ((ParameterizedType) type).getRawType();
                if (raw == BaseModelCallback.class || raw == YJPModelCallback.class) {
                    return ((ParameterizedType) type).getActualTypeArguments()[0];
                }
            }
        }
        // Raw or non-generic subclasses fall back to RSBase. For example, new
        // YJPModelCallback<RSListUserPriceClass>(){} yields RSListUserPriceClass.
        return RSBase.class;
    }
}
