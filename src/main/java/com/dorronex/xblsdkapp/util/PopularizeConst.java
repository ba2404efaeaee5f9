/*
 * Holds process-wide mutable static settings shared by the dialogs and the WeChat helper: screen
 * size, density factors, paths, app icon resource and WeChat app id. initScreenSize must run with
 * an Activity before the dialogs size themselves, since SCREEN_WIDTH, SCREEN_HEIGHT and X_DENSITY
 * start at zero.
 */
package com.dorronex.xblsdkapp.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * 使用的常量
 * 
 */
public class PopularizeConst {

	/** 屏幕高度 */
	public static int SCREEN_HEIGHT;
	/** 屏幕宽度 */
	public static int SCREEN_WIDTH;
	/** 默认屏幕高度 */
	public static int DEFAULT_SCREEN_HEIGHT = 1080;
	/** 默认屏幕宽度 */
	public static int DEFAULT_SCREEN_WIDTH = 1920;
	/**
	 * Scale factors against the 1920x1080 reference; set only by initScreenSize.
	 */
	public static float X_DENSITY;
	public static float Y_DENSITY;

	/** sd卡下载文件夹的绝对路径 */
	public static String SD_DOWNLOAD_PATH = "";
	/** sd卡下web中html/xxx.html时需要用的路径 */
	public static String WEB_PRIVATE_DIRECTORY = "";

	public static int uid;
	public static int APP_ICON_RID; 
	public static String CURRENT_VERSION = "";
	
	public static boolean isLandscapeScreen = true;

	/** 微信appid */
	public static String WEIXIN_APPID = "";
	public static String H5_PROTOCOL = "https";
	

	/**
	 * SCREEN_WIDTH always ends as the longer side and SCREEN_HEIGHT as the shorter, whatever the
	 * orientation: a 720x1280 portrait display gives 1280 and 720, and X_DENSITY = Y_DENSITY ≈
	 * 0.667.
	 */
	public static void initScreenSize(Activity activity) {
		getRealScreenSize(activity);
		// Falls back to the Display width and height only when the real metrics left a side at
		// zero.
		if (SCREEN_WIDTH == 0 || SCREEN_HEIGHT == 0) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			SCREEN_WIDTH = width > height ? width : height;
			SCREEN_HEIGHT = width > height ? height : width;
		}
		X_DENSITY = SCREEN_WIDTH / (float) DEFAULT_SCREEN_WIDTH;
		Y_DENSITY = SCREEN_HEIGHT / (float) DEFAULT_SCREEN_HEIGHT;

	}

	private static void getRealScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);  
		SCREEN_WIDTH = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels ;
		SCREEN_HEIGHT = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels ;
	}
}
