/*
 * Numeric codes for each login method, read through the method field.
 */
package com.mirito.shopmall.user.login.model;

public enum LoginMethod {

    PWD(1), CODE(2), WE_CHAT(3), TOURISTS(4);

    public int method;

    LoginMethod(int method) {
        this.method = method;
    }

}
