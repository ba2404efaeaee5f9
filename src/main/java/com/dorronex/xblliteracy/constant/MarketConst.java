/*
 * Opens the app-store detail page for a package by delegating to AppPopularizeUtil, always with
 * the third argument set to false.
 */
package com.dorronex.xblliteracy.constant;

import android.app.Activity;

import com.dorronex.xblliteracy.util.AppPopularizeUtil;

public class MarketConst {

    // 打开应用商店详情页，返回是否已打开
    public static boolean jump2MarketDetail(Activity activity, String pkg) {
        return AppPopularizeUtil.judgeDownBymarket(activity, pkg, false);
    }
}
