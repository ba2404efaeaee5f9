/*
 * Static launchers for the portrait popularize screen, putting the same extras as the landscape
 * launchers.
 */
package com.dorronex.xblsdkapp;

import android.content.Context;
import android.content.Intent;

/**
 * Portrait variant. Unlike PopularizeHActivity, it does not set PopularizeConst.isLandscapeScreen to true.
 */
public class PopularizeVActivity extends PopularizeActivity {
    public static void start(Context cxt, int uid, String appFlag, String sdPath) {
        cxt.startActivity(new Intent(cxt, PopularizeVActivity.class).putExtra(key_uid, uid).putExtra(key_appFlag, appFlag).putExtra(key_sdPath, sdPath));
    }

    /**
     * Without appFlag, the key_appFlag extra is simply absent from the intent.
     */
    public static void start(Context cxt, int uid, String sdPath) {
        cxt.startActivity(new Intent(cxt, PopularizeVActivity.class).putExtra(key_uid, uid).putExtra(key_sdPath, sdPath));
    }

    /**
     * Only the builder's startUrl is passed; no uid or path extras are added.
     */
    public static void start(Context cxt, Builder builder) {
        cxt.startActivity(new Intent(cxt, PopularizeVActivity.class).putExtra(key_startUrl, builder.startUrl));
    }
}
