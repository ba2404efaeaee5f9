/*
 * Callbacks that AcceptPrivacyWebView forwards the privacy page's script actions to.
 */
package com.dorronex.xblliteracy.widget;

public interface AcceptPrivacyListener {
    public void finish();

    public void exitApp();

    public void openlink(int type);

    public void back();

    public void openPrivacy(int privacytype);
}
