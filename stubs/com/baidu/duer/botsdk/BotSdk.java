// Stand-in for the XiaoDu device SDK's BotSdk: keeps what the app registers and uploads. It never
// answers by itself; a test plays the device through getMessageListener() and
// getAccountChargeListener(). A purchase link upload therefore stays unpaid.
package com.baidu.duer.botsdk;

import android.app.Application;

import com.baidu.duer.bot.event.payload.LinkClickedEventPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BotSdk {
    private static BotSdk instance = new BotSdk();
    private static boolean logEnabled;

    /** Urls of every uploaded link event, in order. */
    public final List<String> uploadedLinks = Collections.synchronizedList(new ArrayList<>());

    private Application application;
    private IBotMessageListener messageListener;
    private IAccountChargeMsgListener accountChargeListener;

    public static synchronized BotSdk getInstance() {
        return instance;
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public boolean isInit() {
        return application != null;
    }

    public void init(Application application) {
        this.application = application;
    }

    public void register(IBotMessageListener listener, String botId, String random1, String signature1,
                         String random2, String signature2) {
        // This stub keeps only the listener and ignores the bot id and both random/signature
        // pairs, which the device SDK uses to check the registration.
        this.messageListener = listener;
    }

    public void uploadLinkClickedEvent(LinkClickedEventPayload payload) {
        uploadedLinks.add(payload == null ? null : payload.url);
    }

    public void setAccountAndChargeListener(IAccountChargeMsgListener listener) {
        this.accountChargeListener = listener;
    }

    public IBotMessageListener getMessageListener() {
        return messageListener;
    }

    public IAccountChargeMsgListener getAccountChargeListener() {
        return accountChargeListener;
    }

    public static synchronized void reset() {
        instance = new BotSdk();
        logEnabled = false;
    }
}
