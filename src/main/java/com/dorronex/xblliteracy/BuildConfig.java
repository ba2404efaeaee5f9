package com.dorronex.xblliteracy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorronex.xblliteracy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13802;
  public static final String VERSION_NAME = "1.38.2";
}
