/*
 * Thin wrappers over android.util.Log, plus global debug flags that are public and mutable and
 * read or changed elsewhere at run time. DEBUG and LOG_DEBUG start from the build type. None of
 * the methods check the flags, so every call logs, and String.valueOf makes a null msg log as the
 * text null.
 */
package com.dorronex.xblliteracy.util;

import android.util.Log;

import com.dorronex.xblliteracy.BuildConfig;

/**
 * 日志工具。basiclibrary.BasicService reads DEBUG, LOG_DEBUG and SANDBOX_DEBUG and calls
 * i/d/w/e by reflection, so their names and signatures must stay as they are.
 */
public class LogUtil {
    public static boolean DEBUG = BuildConfig.DEBUG;
    public static boolean LOG_DEBUG = BuildConfig.DEBUG;
    // 沙盒环境
    public static boolean SANDBOX_DEBUG = false;

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
