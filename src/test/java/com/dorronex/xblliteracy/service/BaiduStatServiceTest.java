/*
 * Checks that BaiduStatService passes start, event and lifecycle calls to Baidu Mobstat in order
 * and starts UMeng once. The test compares the ordered call lists that StatService.CALLS and
 * UMConfigure.CALLS record.
 */
package com.dorronex.xblliteracy.service;

import com.baidu.mobstat.StatService;
import com.dorronex.xblliteracy.AppTest;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Analytics start, events and pause/resume reach Baidu Mobstat and UMeng. */
public class BaiduStatServiceTest extends AppTest {

    @Test
    public void startEventsAndLifecycleReachAnalytics() {
        launch(null);
        // launch may already have called StatService, so the log is cleared and only the calls
        // below are compared.
        StatService.reset();

        // start alone produces four Mobstat entries in this order: authorized state, app key,
        // channel (with true), then start. It also produces the single UMConfigure init with the
        // channel passed here.
        BaiduStatService.start("stat-key", "huawei");
        BaiduStatService.onEvent("lesson_open", "unit3", 2);
        BaiduStatService.onEventStart("read", "page1");
        BaiduStatService.onEventEnd("read", "page1");
        BaiduStatService.onEventDuration("listen", "song", 1500L);
        // onPause and onResume carry the launched activity, which the log records as
        // MyUnityPlayerActivity.
        BaiduStatService.onPause();
        BaiduStatService.onResume();

        assertEquals(Arrays.asList("setAuthorizedState true", "setAppKey stat-key", "setAppChannel huawei true", "start",
                "onEvent lesson_open unit3 2", "onEventStart read page1", "onEventEnd read page1",
                "onEventDuration listen song 1500", "onPause MyUnityPlayerActivity", "onResume MyUnityPlayerActivity"),
                StatService.CALLS);
        // The UMeng init line has the app key, the channel, 1, and an empty last value, which
        // leaves a trailing space.
        assertEquals(Collections.singletonList("init YOUR_UMENG_APP_KEY huawei 1 "), UMConfigure.CALLS);
    }
}
