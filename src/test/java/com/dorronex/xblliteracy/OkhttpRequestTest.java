/*
 * Exercises OkhttpRequest against an in-process HttpServer on a free local port, and also checks
 * Settings.getFormatter. The server handler logs each request as method, path and body, and
 * replies "reply " plus the path, with status 500 for paths under /broken. Callbacks are stored in
 * answers, tagged with the thread they ran on. Because replies arrive on network threads, await
 * polls and idles between checks.
 */
package com.dorronex.xblliteracy;

import android.os.Looper;

import com.dorronex.xblliteracy.net.OkhttpRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** OkhttpRequest get/post against a local server, and Settings.getFormatter. */
public class OkhttpRequestTest extends AppTest {
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Appended only from callbacks, which the tests expect to run on the main thread.
     */
    private final List<String> answers = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String path = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + path + " " + body.toString("UTF-8"));
            byte[] reply = ("reply " + path).getBytes(StandardCharsets.UTF_8);
            // Every /broken path gets status 500 but still carries a body, which lets the test
            // show how the client treats an error status.
            exchange.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Tags each success with "main" or "other" by comparing the current looper with the main
     * looper, so a callback delivered off the main thread makes the assertion fail.
     */
    private OkhttpRequest.OnNetCallBack recorder() {
        return new OkhttpRequest.OnNetCallBack() {
            @Override
            public void onSuccess(String response) {
                answers.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + response);
            }

            @Override
            public void onFailure(String error) {
                answers.add("failure");
            }
        };
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, idling each time so posted
     * callbacks can run. It then requires exactly count answers, so an extra callback fails the
     * test too.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 250 && answers.size() < count; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(count, answers.size());
    }

    @Test
    public void getAndPostReachServerAndAnswerOnMainThread() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grade", "2");
        params.put("name", "xiao ming");
        // The null value is sent as an empty value, as the expected "tag=" shows.
        params.put("tag", null);
        params.put("q&a", "1+1=2 #1");
        OkhttpRequest.getInstance().get(base + "/list", params, recorder());
        await(1);
        OkhttpRequest.getInstance().post(base + "/save", params, recorder());
        await(2);
        // Worked encoding: "xiao ming" becomes xiao%20ming, "q&a" becomes q%26a, and "1+1=2 #1"
        // becomes 1%2B1%3D2%20%231. The same string is the GET query and the POST body.
        String query = "grade=2&name=xiao%20ming&tag=&q%26a=1%2B1%3D2%20%231";
        assertEquals(Arrays.asList("GET /list?" + query + " ",
                "POST /save " + query), requests);
        assertEquals(Arrays.asList("main reply /list?" + query, "main reply /save"), answers);
    }

    @Test
    public void errorStatusFailureAndNullUrl() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // connections to it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OkhttpRequest.getInstance().get(base + "/broken", null, recorder());
        await(1);
        OkhttpRequest.getInstance().post(base + "/broken", null, recorder());
        await(2);
        OkhttpRequest.getInstance().get("http://127.0.0.1:" + closedPort + "/x", null, recorder());
        await(3);
        OkhttpRequest.getInstance().post("http://127.0.0.1:" + closedPort + "/x", null, recorder());
        await(4);
        // A null URL must produce no callback at all. The fixed sleep and the idle give any stray
        // callback time to show up before the list is checked.
        OkhttpRequest.getInstance().get(null, null, recorder());
        OkhttpRequest.getInstance().post(null, null, recorder());
        Thread.sleep(300);
        idle();
        // A 500 response still arrives through onSuccess with its body, while a refused connection
        // arrives through onFailure.
        assertEquals(Arrays.asList("main reply /broken", "main reply /broken", "failure", "failure"), answers);
    }

    @Test
    public void formatterIsSharedPerPattern() {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 5, 14, 7);
        // The same pattern returns the same formatter instance, and different patterns return
        // different instances.
        assertSame(Settings.getFormatter("yyyy-MM-dd"), Settings.getFormatter("yyyy-MM-dd"));
        assertNotSame(Settings.getFormatter("yyyy-MM-dd"), Settings.getFormatter("HH:mm"));
        assertEquals("2024-03-05 14:07", Settings.getFormatter("yyyy-MM-dd").format(day.getTime())
                + " " + Settings.getFormatter("HH:mm").format(day.getTime()));
    }
}
