/*
 * Carries one statistics request parsed from JSON: an id, a type, data, an app name, a URL and an
 * ext object. The outer class has only getters, so its values come from deserialization. ext can
 * also be filled in code through its setters. toString on both levels serializes back to JSON with
 * a fresh Gson, which by default leaves out null fields.
 */
package com.dorronex.xblliteracy.bean;

import com.google.gson.Gson;

/**
 * 统计参数（Unity 通过 DeviceService.DeliverDorronexStatArgs 传入的 JSON）
 */
public class StateInfo {
    private String id;
    private String typ;
    private String data;
    private String appName;
    private String url;
    private ExtBean ext;

    public String getId() {
        return id;
    }

    public String getTyp() {
        return typ;
    }

    public String getData() {
        return data;
    }

    public String getAppName() {
        return appName;
    }

    public String getUrl() {
        return url;
    }

    public ExtBean getExt() {
        return ext;
    }

    @Override
    public String toString() {
        // Gson walks the fields by reflection, so ext appears as a nested object rather than as
        // its own toString text.
        return new Gson().toJson(this);
    }

    /**
     * Unlike the outer class, this part has setters, so callers can build it in code before it is
     * submitted.
     */
    public static class ExtBean {
        private String eventId;
        private String label;

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        // 以 JSON 形式作为 "ext" 表单字段提交
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
