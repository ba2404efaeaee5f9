/*
 * A single process-wide listener fans every device message out to all registered callbacks, in the
 * order they were added. The copy-on-write list lets a callback be added while a dispatch is
 * running. Each loop iterates over a snapshot, so a callback added mid-dispatch only receives
 * later messages. Nothing here removes a callback, so registered callbacks stay referenced for as
 * long as the instance lives.
 */
package com.dorronex.xblliteracy.botsdk;

import com.baidu.duer.botsdk.BotIntent;
import com.baidu.duer.botsdk.IBotMessageListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 交给 BotSdk.register 的监听，把设备消息分发给每个回调
 */
public class BotMessageListener implements IBotMessageListener {
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final BotMessageListener INSTANCE = new BotMessageListener();

    private final CopyOnWriteArrayList<IBotIntentCallback> callbacks = new CopyOnWriteArrayList<>();

    private BotMessageListener() {
    }

    public static BotMessageListener getInstance() {
        return INSTANCE;
    }

    // 同一个回调只保留一次
    public void addCallback(IBotIntentCallback callback) {
        if (callback != null) {
            // addIfAbsent compares with equals, so two distinct callbacks that are equal keep only
            // the first.
            callbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void handleIntent(BotIntent intent, String customData) {
        // Callbacks run in turn on the caller's thread; an exception from one stops the rest from
        // receiving this intent.
        for (IBotIntentCallback callback : callbacks) {
            callback.handleIntent(intent, customData);
        }
    }

    @Override
    public void onClickLink(String url, HashMap<String, String> paramMap) {
        for (IBotIntentCallback callback : callbacks) {
            callback.onClickLink(url, paramMap);
        }
    }

    @Override
    public void onHandleScreenNavigatorEvent(int event) {
        for (IBotIntentCallback callback : callbacks) {
            callback.onHandleScreenNavigatorEvent(event);
        }
    }
}
