/*
 * Runs WeChatService's bridge calls through the real WeChat SDK without the WeChat app installed.
 * It also checks that WXEntryActivity turns WeChat responses into Unity messages. WeChatService
 * keeps its API object in the static field _api, which is cleared before and after each test so no
 * test reuses another's. A link share fetches its image over HTTP, so a local HttpServer serves a
 * small PNG and counts the requests.
 */
package com.dorronex.xblliteracy;

import android.graphics.Bitmap;
import android.util.Base64;

import com.dorronex.xblliteracy.service.WeChatService;
import com.dorronex.xblliteracy.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** WeChatService through the real WeChat SDK (WeChat not installed) and WXEntryActivity. */
public class WeChatTest extends AppTest {

    @Before
    @After
    public void forgetApi() {
        // The field is set by its exact name, so renaming it in WeChatService makes this throw.
        ReflectionHelpers.setStaticField(WeChatService.class, "_api", null);
    }

    /**
     * A 40×30 solid PNG made in memory. It serves as the Base64 image share and as the served
     * thumbnail.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff22aa44);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void bridgeCallsRunThroughTheSdkWithoutWeChat() throws Exception {
        byte[] thumb = png();
        AtomicInteger thumbRequests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which the link share reads back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/thumb.png", exchange -> {
            thumbRequests.incrementAndGet();
            // The fixed length declared here must equal the bytes written below.
            exchange.sendResponseHeaders(200, thumb.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(thumb);
            }
        });
        server.start();
        try {
            launch(null);
            // Without WeChat the check answers false, and the app id still ends up in
            // Setting.WeChatAppId.
            assertFalse(WeChatService.isWeChatInstalled("wx-app-1"));
            assertEquals("wx-app-1", Setting.WeChatAppId);
            WeChatService.login("wx-app-1");
            // A pay request with only appid, partnerid and prepayid shows no toast. The full
            // request below shows one.
            WeChatService.pay("wx-app-1", "{\"appid\":\"wx-app-1\",\"partnerid\":\"p\",\"prepayid\":\"pp\"}");
            assertEquals(0, ShadowToast.shownToastCount());
            WeChatService.pay("wx-app-1", "{\"appid\":\"wx-app-1\",\"partnerid\":\"p\",\"prepayid\":\"pp\","
                    + "\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
            assertEquals("正常调起支付", ShadowToast.getTextOfLatestToast());
            WeChatService.subscribeMessage("wx-app-1", 0, "tmpl-1", "r1");
            // The share payloads are JSON: a text, a Base64 image, and a link whose Image is an
            // HTTP URL.
            WeChatService.share("wx-app-1", 0, 0, "{\"Text\":\"hello\"}");
            WeChatService.share("wx-app-1", 1, 1,
                    "{\"Image\":\"" + Base64.encodeToString(png(), Base64.NO_WRAP) + "\"}");
            WeChatService.share("wx-app-1", 1, 2, "{\"Url\":\"https://example.com/p\",\"Title\":\"T\","
                    + "\"Image\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png\"}");
            // Exactly one fetch, so only the link share downloads its image.
            assertEquals(1, thumbRequests.get());
            // Without WeChat nothing answers these calls, so Unity gets no message.
            assertTrue(unity().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A fresh WXEntryActivity per response; each must finish once onResp has run.
     */
    private static WXEntryActivity answer(BaseResp resp) {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        activity.onResp(resp);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void entryActivityRelaysWeChatAnswers() {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "c1";
        answer(auth);

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(share);

        SubscribeMessage.Resp subscribe = new SubscribeMessage.Resp();
        subscribe.errCode = BaseResp.ErrCode.ERR_OK;
        subscribe.action = "confirm";
        subscribe.openId = "o1";
        subscribe.templateID = "tmpl-1";
        subscribe.scene = 1;
        subscribe.reserved = "r1";
        answer(subscribe);
        // Auth success sends "30$" plus the code. The cancelled share sends "32$" plus its error
        // code. The subscribe answer joins action, openId, templateID, scene and reserved with
        // "^", in that order.
        assertEquals(Arrays.asList("30$c1", "32$-2", "33$confirm^o1^tmpl-1^1^r1"), unity());

        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        denied.code = "c2";
        // A denied auth sends nothing, so the count stays 3, though the activity still finishes.
        answer(denied);
        assertEquals(3, unity().size());
    }
}
