/*
 * Signs a random string for device-bot registration by hashing it with a fixed key appended; the
 * result is 32 lowercase hex characters, and a null random is concatenated as the text null.
 */
package com.dorronex.xblliteracy.botsdk;

import com.dorronex.xblliteracy.util.MD5;

public class BotSDKUtils {
    // 签名密钥（占位）
    public static final String SIGN_KEY = "YOUR_BOT_SIGN_KEY";

    // BotSdk.register 所需签名：md5(random + 密钥)
    public static String sign(String random) {
        return MD5.md5(random + SIGN_KEY);
    }
}
