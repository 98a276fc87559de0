/*
 * A common response envelope with a success flag, message and desc. ApiErrCode values arrive in
 * message.
 */
package com.vellalix.common.rsbean.base;

public class RSBase {
    public boolean success;
    public String message;
    public String desc;

    public String getMessage() {
        return message;
    }
}
