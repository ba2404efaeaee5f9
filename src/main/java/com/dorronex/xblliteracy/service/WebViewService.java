/*
 * Opens the shared web view activity from Unity. It shows either a given page or, for app
 * recommendations, a fixed recommendation page when the app is not installed.
 */
package com.dorronex.xblliteracy.service;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;
import com.dorronex.xblliteracy.activity.CommonWebViewActivity;
import com.dorronex.xblliteracy.util.Util;

public class WebViewService {
    public static void showWebView(String url,String title){showWebView(url,title,false);}
    /**
     * Sets the VERIFIED extra that ParentShopNavigation.openInitial reads from an activity's
     * intent; showWebView leaves it false.
     */
    public static void showWebViewVerified(String url,String title){showWebView(url,title,true);}
    private static void showWebView(String url,String title,boolean verified){
        Intent intent =new Intent(UnityPlayer.currentActivity.getApplicationContext(),CommonWebViewActivity.class);
        intent.putExtra(Setting.Url, url);
        intent.putExtra(ParentShopNavigation.VERIFIED, verified);
        intent.putExtra(Setting.Title, title);
        intent.putExtra(Setting.PackageName, "");
        intent.putExtra(Setting.Recommend, false);
        UnityPlayer.currentActivity.startActivity(intent);
    }
    /**
     * Launches the app directly when it is installed. Otherwise the web view opens the fixed page
     * with the package name and recommend set to true and no VERIFIED extra, so reading that extra
     * gives false; the page's path is not in isSafe's list.
     */
    public static void showRecommendPage(String packagename){
        Log.i("shizi-bridge", "WebViewService showRecommendPage--->packagename:"+packagename);

        if (Util.isAppInstalled(UnityPlayer.currentActivity,packagename)) {
            // 如果已安装，直接启动对应的应用
            Util.startAppWithPackageName(UnityPlayer.currentActivity,packagename);
        } else {
            Intent intent =new Intent(UnityPlayer.currentActivity.getApplicationContext(),CommonWebViewActivity.class);

            String recommendPage="https://app.vendor.example/app/parent/satellite";
            intent.putExtra(Setting.Url,recommendPage );
            intent.putExtra(Setting.Title,"");
            intent.putExtra(Setting.PackageName,packagename );
            intent.putExtra(Setting.Recommend,true);
            UnityPlayer.currentActivity.startActivity(intent);
        }

    }
}
