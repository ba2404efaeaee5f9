/*
 * Log levels; BasicService.log maps each constant to the same-letter method name in SdkConst.
 */
package com.norvomex.main.basiclibrary;

/**
 * 日志类型
 */
public enum LogType {
    i,
    d,
    w,
    e;
}
