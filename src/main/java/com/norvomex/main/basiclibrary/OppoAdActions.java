/*
 * Callback base for OPPO ad SDK init, interstitial lifecycle and bid results. Every method is
 * empty, and onInterstitialAdFailed is overloaded with and without an error code.
 */
package com.norvomex.main.basiclibrary;

/**
 * OPPO广告初始化结果提示接口
 */
public class OppoAdActions {
    public void onInitOppoAdSdkResult(boolean bInitResult) { }

    public void onInterstitialAdReady() { }

    public void onInterstitialAdFailed(String errMsg) { }

    public void onInterstitialAdFailed(int nErrCode, String errMsg) { }

    public void onInterstitialAdShow() { }

    public void onInterstitialAdClick() { }

    public void onInterstitialAdClose() { }

    public void notifyBidResult(boolean bRequestFlg) { }
}
