/*
 * One user class: its id, its display name and a numeric type code.
 */
package com.vellalix.common.rsbean;

public class UserClassType {
    public String userClassId;
    public String userClassName;
    /** 见 ApiConstants.UserClassTypeEm */
    public int userClassType;
}
