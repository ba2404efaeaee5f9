/*
 * A bag of dialog parameters plus click callbacks. A caller chains putParameter calls, overrides
 * the callbacks it needs and hands the adapter to a dialog. The dialog then reads values back
 * through the typed getters. Keys are free-form strings that the dialog code must use too, and
 * putting the same key again replaces the earlier value.
 */
package com.dorronex.xblsdkapp.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 对话框的参数与回调。参数以链式 putParameter 传入，回调默认什么也不做，按需覆写。
 */
public class DialogAdapter {

    private final Map<String, Object> parameters = new HashMap<String, Object>();

    public DialogAdapter putParameter(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    public boolean containsKey(String key) {
        return parameters.containsKey(key);
    }

    /** 不存在或不是布尔值时为 false */
    public boolean getBoolean(String key) {
        Object value = parameters.get(key);
        // Only a real Boolean counts, so the string "true" gives false.
        return value instanceof Boolean ? (Boolean) value : false;
    }

    /** 不存在时为 null */
    public String getString(String key) {
        Object value = parameters.get(key);
        // Values that are not strings come back through toString, so 5 gives "5".
        return value == null ? null : value.toString();
    }

    /** 不存在或不是数字时为 0 */
    public int getInt(String key) {
        Object value = parameters.get(key);
        // Any Number goes through intValue, so 2.9 gives 2 and a long beyond int range wraps.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void onLeftClick() {
    }

    public void onRightClick() {
    }

    public void onCloseClick() {
    }

    public void onDismissDialog() {
    }
}
