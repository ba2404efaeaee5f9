// Stand-in for the XiaoDu device SDK's message listener type that BotSdk.register takes.
package com.baidu.duer.botsdk;

import java.util.HashMap;

public interface IBotMessageListener {
    void handleIntent(BotIntent intent, String customData);

    void onClickLink(String url, HashMap<String, String> paramMap);

    void onHandleScreenNavigatorEvent(int event);
}
