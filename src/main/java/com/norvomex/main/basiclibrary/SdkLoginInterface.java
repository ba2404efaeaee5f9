/*
 * Contract for starting a login from an Activity, with the result reported through
 * XmLoginListener.
 */
package com.norvomex.main.basiclibrary;

import android.app.Activity;

/**
 * 该类用来为各版本提供登录功能
 */
public interface SdkLoginInterface {
    void startLogin(final Activity activity, final XmLoginListener loginListener);
}
