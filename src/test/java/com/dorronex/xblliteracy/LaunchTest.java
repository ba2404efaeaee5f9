/*
 * Checks the launch path of MyUnityPlayerActivity. The intent extras are copied into static
 * XiaoDuService and MemberSdkManager state, and the activity becomes both
 * UnityPlayer.currentActivity and MyUnityPlayerActivity.instance. The second case shows that
 * malformed input changes what is stored without stopping the launch.
 */
package com.dorronex.xblliteracy;

import android.content.Intent;

import com.baidu.duer.membersdk.MemberSdkManager;
import com.dorronex.xblliteracy.service.XiaoDuService;
import com.dorronex.xblliteracy.util.MD5;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class LaunchTest extends AppTest {

    @Test
    public void launcherStartsUnityActivityWithXiaoDuExtras() {
        Intent extras = new Intent()
                .putExtra("apk_active_info", "{\"show\":1}")
                .putExtra("appInfoJson", "{\"channelFrom\":\"home_card\"}")
                .putExtra("apiAccesstoken", "token-1");
        MyUnityPlayerActivity activity = launch(extras).get();

        assertSame(BaseApplication.class, app().getClass());
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, MyUnityPlayerActivity.instance);
        // apk_active_info reaches MemberSdkManager unchanged. appInfoJson is parsed, and only its
        // channelFrom lands in xiaodu_channelFrom. The token is stored only as its MD5.
        assertEquals("{\"show\":1}", MemberSdkManager.getInstance().getShowParameter());
        assertEquals("home_card", XiaoDuService.xiaodu_channelFrom);
        assertEquals(MD5.md5("token-1"), XiaoDuService.xiaodu_apiAccessTokenMd5);
    }

    @Test
    public void malformedAppInfoAndEmptyTokenStillLaunch() {
        // Seeded so the test can tell that unparsable JSON leaves channelFrom as it was instead of
        // clearing it.
        XiaoDuService.xiaodu_channelFrom = "before";
        Intent extras = new Intent()
                .putExtra("appInfoJson", "{channelFrom: home_card")
                .putExtra("apiAccesstoken", "");
        MyUnityPlayerActivity activity = launch(extras).get();

        assertSame(activity, MyUnityPlayerActivity.instance);
        // The raw appInfoJson is still kept even though it failed to parse.
        assertEquals("{channelFrom: home_card", XiaoDuService.xiaodu_appInfoJson);
        assertEquals("before", XiaoDuService.xiaodu_channelFrom);
        // An empty token is hashed like any other value rather than skipped, so the field holds a
        // fixed digest.
        assertEquals("d47674ac2c7e54972b55dccb0338e717", XiaoDuService.xiaodu_apiAccessTokenMd5);
    }
}
