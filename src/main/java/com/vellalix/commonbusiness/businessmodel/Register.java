/*
 * Registration payload with address, location, account and source fields, all private and filled
 * through the nested Builder. Only mobileNo, password and detailAddress can be read back.
 * registerSourceId and clientMac have no Builder methods and are set with setters on the built
 * object.
 */
package com.vellalix.commonbusiness.businessmodel;

/**
 * 注册信息
 */
public class Register {
    private String city;
    private String companyName;
    private String county;
    private String detailAddress;
    /**
     * Primitive fields keep false and 0.0 when the Builder never sets them, so an unset location
     * reads as latitude 0.0, longitude 0.0.
     */
    private boolean fromLocation;
    private String houseNumber;
    private double latitude;
    private String locationAddress;
    private double longitude;
    private String mobileNo;
    private String password;
    private String province;
    private String street;
    private String userDisplayClass;
    private String userName;
    private String registerSourceId;
    private String clientMac;

    public String getMobileNo() {
        return mobileNo;
    }

    public String getPassword() {
        return password;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setRegisterSourceId(String registerSourceId) {
        this.registerSourceId = registerSourceId;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public static class Builder {
        /**
         * One Register is created per Builder, and each method writes straight into it.
         */
        private final Register register = new Register();

        public Builder city(String city) {
            register.city = city;
            return this;
        }

        public Builder companyName(String companyName) {
            register.companyName = companyName;
            return this;
        }

        public Builder county(String county) {
            register.county = county;
            return this;
        }

        public Builder detailAddress(String detailAddress) {
            register.detailAddress = detailAddress;
            return this;
        }

        public Builder fromLocation(boolean fromLocation) {
            register.fromLocation = fromLocation;
            return this;
        }

        public Builder houseNumber(String houseNumber) {
            register.houseNumber = houseNumber;
            return this;
        }

        public Builder latitude(double latitude) {
            register.latitude = latitude;
            return this;
        }

        public Builder locationAddress(String locationAddress) {
            register.locationAddress = locationAddress;
            return this;
        }

        public Builder longitude(double longitude) {
            register.longitude = longitude;
            return this;
        }

        public Builder mobileNo(String mobileNo) {
            register.mobileNo = mobileNo;
            return this;
        }

        public Builder password(String password) {
            register.password = password;
            return this;
        }

        public Builder province(String province) {
            register.province = province;
            return this;
        }

        public Builder street(String street) {
            register.street = street;
            return this;
        }

        public Builder userDisplayClass(String userDisplayClass) {
            register.userDisplayClass = userDisplayClass;
            return this;
        }

        public Builder userName(String userName) {
            register.userName = userName;
            return this;
        }

        /**
         * Returns that same instance every time, not a copy: a Builder call after build, or a
         * second build, changes the object already handed out.
         */
        public Register build() {
            return register;
        }
    }
}
