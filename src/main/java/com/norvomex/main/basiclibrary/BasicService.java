/*
 * Bridges shared library code to classes loaded by name at run time. Every method resolves a class
 * from a SdkConst name, then either calls one of its static methods or reads one of its static
 * boolean fields. Nothing is cached, so each call repeats the lookup. Any failure, such as an
 * absent class, method or field, is printed and swallowed: log and writeToCocosFile then do
 * nothing, and the flag readers return false.
 */
package com.norvomex.main.basiclibrary;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 该类用于各版本中的共用功能
 */
public final class BasicService {

    // 打印日志
    public static void log(LogType type, String tag, String message) {

        try {
            // Looked up on every call; if the logging class is absent from the build, the catch
            // below prints the error and the message is dropped.
            Class logUtilClass = Class.forName(SdkConst.CLASS_LOGUTIL_SERVICE);

            switch (type) {
                case i:
                    // The target must be a public static method taking (String, String). Invoking
                    // with a null receiver fails on an instance method, and that failure is caught
                    // too.
                    Method iMethodTmp = logUtilClass.getMethod(SdkConst.ilogMethod, String.class, String.class);
                    iMethodTmp.invoke(null, tag, message);
                    break;
                case d:
                    Method dMethodTmp = logUtilClass.getMethod(SdkConst.dlogMethod, String.class, String.class);
                    dMethodTmp.invoke(null, tag, message);
                    break;
                case w:
                    Method wMethodTmp = logUtilClass.getMethod(SdkConst.wlogMethod, String.class, String.class);
                    wMethodTmp.invoke(null, tag, message);
                    break;
                case e:
                    Method eMethodTmp = logUtilClass.getMethod(SdkConst.elogMethod, String.class, String.class);
                    eMethodTmp.invoke(null, tag, message);
                    break;
                default:
                    break;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断是否打印日志
    public static boolean isLogDebug() {

        boolean bLogDebug = false;
        try {
            Class logUtilClass = Class.forName(SdkConst.CLASS_LOGUTIL_SERVICE);

            Field field = logUtilClass.getDeclaredField("LOG_DEBUG");// 获得属性用getDeclaredField()

            // Needed when the field is not public; without it, get would throw
            // IllegalAccessException.
            field.setAccessible(true); // 设置属性允许访问

            // The field must be static, because the receiver is null, and must hold a boolean.
            // Otherwise the exception is caught and false is returned.
            bLogDebug = (boolean) field.get(null);


        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bLogDebug;
    }

    // 是否是测试环境
    public static boolean isDebug() {

        boolean bDebug = false;
        try {
            Class logUtilClass = Class.forName(SdkConst.CLASS_LOGUTIL_SERVICE);

            Field field = logUtilClass.getDeclaredField("DEBUG");// 获得属性用getDeclaredField()

            field.setAccessible(true); // 设置属性允许访问

            // Same lookup as isLogDebug but for DEBUG, with the same default of false on any
            // failure.
            bDebug = (boolean) field.get(null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bDebug;
    }

    // 是否为沙盒环境
    public static boolean needSandbox() {

        boolean bSandbox = false;
        try {
            Class logUtilClass = Class.forName(SdkConst.CLASS_LOGUTIL_SERVICE);

            Field field = logUtilClass.getDeclaredField("SANDBOX_DEBUG");// 获得属性用getDeclaredField()

            field.setAccessible(true); // 设置属性允许访问

            // Reads SANDBOX_DEBUG from the same logging class and falls back to false on any
            // failure.
            bSandbox = (boolean) field.get(null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSandbox;
    }

    /**
     * Forwards all three arguments unchanged to the static GL-thread variant on the Norvomex
     * class; the boolean is only passed through, not acted on here.
     */
    public static void writeToCocosFile(final String sInfo, boolean needChangeToGlThread, final int nType) {

        try {
            Class norvomexClass = Class.forName(SdkConst.CLASS_NORVOMEX_SERVICE);

            Method writeToCocosFileOnGlThreadMethodTmp = norvomexClass.getMethod(SdkConst.onWriteToCocosFileOnGlThreadMethod, String.class, boolean.class, int.class);
            writeToCocosFileOnGlThreadMethodTmp.invoke(null, sInfo, needChangeToGlThread, nType);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two-argument form calls a different target, onWriteToCocosFile, with no thread flag.
     */
    public static void writeToCocosFile(final String sInfo, final int nType) {

        try {
            Class norvomexClass = Class.forName(SdkConst.CLASS_NORVOMEX_SERVICE);
            Method writeToCocosFileMethodTmp = norvomexClass.getMethod(SdkConst.onWriteToCocosFileMethod, String.class, int.class);
            writeToCocosFileMethodTmp.invoke(null, sInfo, nType);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
