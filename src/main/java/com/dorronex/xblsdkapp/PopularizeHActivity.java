/*
 * Landscape entry to the shared popularize screen: the start helpers launch it with a uid, app
 * flag and storage path, or with a builder's start URL, and onCreate raises the static landscape
 * flag.
 */
package com.dorronex.xblsdkapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorronex.xblsdkapp.util.PopularizeConst;

public class PopularizeHActivity extends PopularizeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so the parent's onCreate still sees the flag's earlier value.
        PopularizeConst.isLandscapeScreen = true;
    }

    public static void start(Context cxt, int uid, String appFlag, String sdPath) {
        cxt.startActivity(new Intent(cxt, PopularizeHActivity.class).putExtra(key_uid, uid).putExtra(key_appFlag, appFlag).putExtra(key_sdPath, sdPath));
    }

    public static void start(Context cxt, int uid, String sdPath) {
        cxt.startActivity(new Intent(cxt, PopularizeHActivity.class).putExtra(key_uid, uid).putExtra(key_sdPath, sdPath));
    }

    public static void start(Context cxt, Builder builder) {
        cxt.startActivity(new Intent(cxt, PopularizeHActivity.class).putExtra(key_startUrl,builder.startUrl));
    }
}
