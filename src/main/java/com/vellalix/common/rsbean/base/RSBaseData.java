/*
 * A response envelope that adds a typed data payload of type T.
 */
package com.vellalix.common.rsbean.base;

public class RSBaseData<T> extends RSBase {
    public T data;
}
