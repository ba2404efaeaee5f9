/*
 * Static helpers called from Unity that use the current Unity activity to open an app's store
 * detail page or check whether a package is installed.
 */
package com.dorronex.xblliteracy.service;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.constant.MarketConst;
import com.dorronex.xblsdkapp.util.BaseUtil;

public class AppStoreService {

    public static boolean openAppInAppStore(String pkgName, boolean isReflect) {
        return MarketConst.jump2MarketDetail(UnityPlayer.currentActivity, pkgName);
    }

    public static boolean isAppInstalled(String packageName) {
        return BaseUtil.isAppInstalled(UnityPlayer.currentActivity, packageName);
    }
}
