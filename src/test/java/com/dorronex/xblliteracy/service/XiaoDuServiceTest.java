/*
 * Checks XiaoDuService both ways. Links sent to the device through BotSdk must carry the right
 * channel and token hash. Device answers must reach Unity as prefixed messages. A SUCCESS grant
 * with a token triggers an HTTP phone lookup; a local HttpServer takes the place of phoneUrl and
 * records each Authorization header. Static fields of XiaoDuService are saved or cleared around
 * each test so one test's channel, token hash or URL cannot reach the next.
 */
package com.dorronex.xblliteracy.service;

import android.content.Intent;

import com.baidu.duer.botsdk.BotIntent;
import com.baidu.duer.botsdk.BotSdk;
import com.baidu.duer.botsdk.IBotMessageListener;
import com.dorronex.xblliteracy.AppTest;
import com.dorronex.xblliteracy.botsdk.BotMessageListener;
import com.dorronex.xblliteracy.util.MD5;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** XiaoDu links go to the device; its answers reach Unity. */
public class XiaoDuServiceTest extends AppTest {
    /**
     * Login link the tests expect, with the bot-id text the code uploads.
     */
    private static final String LOGIN = "dueros://YOUR_BOT_ID/askforpermissionsconsentrequired?permission=READ::USER:PHONE";
    /**
     * Common prefix of the buy and resource-report links.
     */
    private static final String VIP = "dueros://8193fd15-7386-6b2d-de54-bb70f8807a38/puzzleVip/";

    /**
     * A CopyOnWriteArrayList, because the server thread appends headers while the test thread
     * reads the list.
     */
    private final List<String> auth = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String savedPhoneUrl;

    @Before
    public void startPhoneServer() throws Exception {
        // channelFrom and the token hash are static, so they are emptied before the intent of a
        // new launch can set them.
        XiaoDuService.xiaodu_channelFrom = "";
        XiaoDuService.xiaodu_apiAccessTokenMd5 = "";
        // Port 0 on loopback lets the OS choose a free port, which is then written into phoneUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/phone", ex -> {
            String header = ex.getRequestHeaders().getFirst("Authorization");
            auth.add(header);
            // Token "nodata" gets an empty JSON object with no phone. Any other token gets
            // data.phone "13800001111".
            String json = "Bearer nodata".equals(header) ? "{}" : "{\"data\":{\"phone\":\"13800001111\"}}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The original phoneUrl is kept so stopPhoneServer can put it back.
        savedPhoneUrl = XiaoDuService.phoneUrl;
        XiaoDuService.phoneUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/phone";
    }

    @After
    public void stopPhoneServer() {
        server.stop(0);
        XiaoDuService.phoneUrl = savedPhoneUrl;
        XiaoDuService.xiaodu_channelFrom = "";
        XiaoDuService.xiaodu_apiAccessTokenMd5 = "";
    }

    @Test
    public void linksReachDeviceAndAnswersReachUnity() throws Exception {
        // The intent extras feed the links below: channelFrom "home_card" goes into the buy link,
        // and the token "tok" appears only as its MD5 in the resource report.
        launch(new Intent().putExtra("appInfoJson", "{\"channelFrom\":\"home_card\"}").putExtra("apiAccesstoken", "tok"));

        // init registers the BotMessageListener singleton as BotSdk's message listener, which the
        // device answers below are sent to.
        XiaoDuService.init();
        assertSame(BotMessageListener.getInstance(), BotSdk.getInstance().getMessageListener());
        XiaoDuService.login();
        XiaoDuService.getXiaoDuUserInfo();
        XiaoDuService.buyXiaoDu("month");
        XiaoDuService.playXiaoDu("album7", "entity9");
        // The links are uploaded in call order: login, VIP info, buy with type and channel, then
        // resource report with album, entity and token hash.
        assertEquals(Arrays.asList(LOGIN, "dueros://YOUR_BOT_ID/getVipInfo",
                VIP + "buyXiaoduPuzzleVip?botId=YOUR_BOT_ID&channelType=bot_education_apk_xblliteracy&type=month&channelFrom=home_card",
                VIP + "resourceReport?botId=YOUR_BOT_ID&albumId=album7&entityId=entity9&apiAccessTokenMd5=" + MD5.md5("tok")),
                BotSdk.getInstance().uploadedLinks);

        IBotMessageListener device = BotSdk.getInstance().getMessageListener();
        // A user_info answer goes to Unity as "51$" followed by its payload unchanged.
        device.handleIntent(new BotIntent("user_info", null), "{\"vip\":1}");
        // A SUCCESS buy status goes to Unity as "53$" with nothing after it.
        BotSdk.getInstance().getAccountChargeListener().onBuyStatusUpdated("SUCCESS", "g1", "b1", "o1", "9.9", "at");
        // A SUCCESS grant makes a phone request with "Bearer tok-42". The phone from the reply
        // reaches Unity as "50$13800001111".
        device.handleIntent(grant("SUCCESS", "tok-42"), "");

        // The messages can arrive after handleIntent returns, so Unity is polled for up to three
        // of them.
        assertEquals(Arrays.asList("51${\"vip\":1}", "53$", "50$13800001111"), awaitUnity(3));
        assertEquals(Collections.singletonList("Bearer tok-42"), auth);
    }

    @Test
    public void refusedEmptyOrMalformedGrantSendsNoPhone() throws Exception {
        // Without launch extras the buy link's channelFrom is the bot id instead.
        launch(null);
        XiaoDuService.buyXiaoDu("year");
        IBotMessageListener device = BotSdk.getInstance().getMessageListener();

        // The four answers are a refused grant, an unrelated intent name, a grant with no token
        // slot, and a grant whose lookup returns no phone. Of these, only the last one reaches the
        // server.
        device.handleIntent(grant("FAILED", "tok-1"), "");
        device.handleIntent(new BotIntent("other", null), "x");
        device.handleIntent(new BotIntent("NotifyGrantStatus",
                Collections.singletonList(new BotIntent.Slot("status", "SUCCESS"))), "");
        device.handleIntent(grant("SUCCESS", "nodata"), "");
        // Waits up to five seconds for the one expected request, then 300 ms more so that any
        // Unity message can arrive before the emptiness check.
        for (int i = 0; i < 50 && auth.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);

        assertEquals(Collections.singletonList("Bearer nodata"), auth);
        // login() is never called in this test, yet a LOGIN link is uploaded after the buy link,
        // so it comes from handling the intents above.
        assertEquals(Arrays.asList(VIP + "buyXiaoduPuzzleVip?botId=YOUR_BOT_ID&channelType=bot_education_apk_xblliteracy"
                + "&type=year&channelFrom=YOUR_BOT_ID", LOGIN), BotSdk.getInstance().uploadedLinks);
        assertEquals(Collections.emptyList(), unity());
    }

    /**
     * Builds a NotifyGrantStatus intent with status and token slots, the shape the listener reads
     * a grant from.
     */
    private static BotIntent grant(String status, String token) {
        return new BotIntent("NotifyGrantStatus",
                Arrays.asList(new BotIntent.Slot("status", status), new BotIntent.Slot("token", token)));
    }

    /**
     * Polls every 100 ms, at most 50 times (about five seconds), and returns whatever arrived,
     * even if fewer than count.
     */
    private static List<String> awaitUnity(int count) throws InterruptedException {
        for (int i = 0; i < 50 && unity().size() < count; i++) {
            Thread.sleep(100);
        }
        return unity();
    }
}
