/*
 * Holds the phone number parsed from a nested JSON reply. There are no setters, so only
 * deserialization fills the fields, and getData is null when the reply had no data object.
 */
package com.dorronex.xblliteracy.bean;

/**
 * 小度手机号接口返回：{"data":{"phone":"..."}}
 */
public class PhoneInfo {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String phone;

        public String getPhone() {
            return phone;
        }
    }
}
