/*
 * The contract that BotMessageListener uses to forward each device intent, link click and
 * screen-navigator event, unchanged, to every registered callback.
 */
package com.dorronex.xblliteracy.botsdk;

import com.baidu.duer.botsdk.BotIntent;

import java.util.HashMap;

public interface IBotIntentCallback {
    void handleIntent(BotIntent intent, String customData);

    void onClickLink(String url, HashMap<String, String> paramMap);

    void onHandleScreenNavigatorEvent(int event);
}
