/*
 * User profile fields with public access. Getters exist only for user id, mobile, city id and
 * jiupiCity. YJPAgentManager reads the user id and city id.
 */
package com.vellalix.common.rsbean;

public class UserDetailVO {
    public String userId;
    public String mobileNo;
    public String userName;
    public String companyName;
    public String cityId;
    public String jiupiCity;
    public String province;
    public String city;
    public String county;
    public String street;
    public String detailAddress;
    public String userClassId;

    public String getUserId() {
        return userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getCityId() {
        return cityId;
    }

    public String getJiupiCity() {
        return jiupiCity;
    }
}
