/*
 * Stores the running Application in a static field at startup, calls UMInitSDKHelper.preInit and
 * StatService authorization setup, and initializes the BotSdk singleton only when it is not
 * already initialized.
 */
package com.dorronex.xblliteracy;

import android.app.Application;

import com.baidu.duer.botsdk.BotSdk;
import com.baidu.mobstat.StatService;
import com.dorronex.xblliteracy.util.UMInitSDKHelper;

public class BaseApplication extends Application {

    private static Application thisApplication;


    @Override
    public void onCreate() {
        super.onCreate();
        thisApplication = this;
        //预初始化友盟SDK
        UMInitSDKHelper.preInit(getBaseContext());
        //默认不采集设备信息
        StatService.setAuthorizedState(this, false);

        if(!BotSdk.getInstance().isInit()) {
            BotSdk.getInstance().init(this);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Application getApplication(){
        return thisApplication;
    }
}
