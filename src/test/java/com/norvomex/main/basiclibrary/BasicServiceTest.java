/*
 * Checks that BasicService's static helpers reach what they forward to. Log lines are read back
 * through Robolectric's ShadowLog, and the three LogUtil flags are changed by reflection and then
 * read through isLogDebug, isDebug and needSandbox. Cocos writes are compared against the
 * Norvomex.WRITES recording list. The flags are shared static state, so their values are saved
 * first and put back in a finally block.
 */
package com.norvomex.main.basiclibrary;

import android.util.Log;

import com.dorronex.xblliteracy.AppTest;
import com.dorronex.xblliteracy.util.LogUtil;
import com.norvomex.main.Norvomex;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** BasicService reaches LogUtil and the Cocos host by reflection. */
public class BasicServiceTest extends AppTest {

    @Test
    public void logFlagsAndCocosWritesReachTheirTargets() throws Exception {
        BasicService.log(LogType.i, "BasicT1", "hello");
        BasicService.log(LogType.e, "BasicT2", "boom");
        // A null LogType must write nothing under its tag, and must not throw, since a throw would
        // fail the test.
        BasicService.log(null, "BasicT3", "lost");
        assertLog("BasicT1", Log.INFO, "hello");
        assertLog("BasicT2", Log.ERROR, "boom");
        assertTrue(ShadowLog.getLogsForTag("BasicT3").isEmpty());

        boolean logDebug = LogUtil.LOG_DEBUG, debug = LogUtil.DEBUG, sandbox = LogUtil.SANDBOX_DEBUG;
        try {
            // The two flag sets differ in every position, so each getter is shown to follow its
            // own field rather than some shared value.
            setFlags(true, false, true);
            assertTrue(BasicService.isLogDebug());
            assertFalse(BasicService.isDebug());
            assertTrue(BasicService.needSandbox());
            setFlags(false, true, false);
            assertFalse(BasicService.isLogDebug());
            assertTrue(BasicService.isDebug());
            assertFalse(BasicService.needSandbox());
        } finally {
            setFlags(logDebug, debug, sandbox);
        }

        // The expected lines show how the arguments map: the two-argument form reaches
        // onWriteToCocosFile with info and type, and the three-argument form passes its boolean to
        // onWriteToCocosFileOnGlThread. The equality holds only if WRITES held nothing before
        // these two calls.
        BasicService.writeToCocosFile("score=3", 2);
        BasicService.writeToCocosFile("level=5", true, 7);
        assertEquals(Arrays.asList("onWriteToCocosFile type=2 info=score=3",
                "onWriteToCocosFileOnGlThread type=7 glThread=true info=level=5"), Norvomex.WRITES);
    }

    /**
     * Requires exactly one entry under the tag, so a duplicated or missing line fails; each call
     * above uses its own tag, which keeps this count to one call.
     */
    private static void assertLog(String tag, int type, String msg) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertEquals(1, logs.size());
        assertEquals(type, logs.get(0).type);
        assertEquals(msg, logs.get(0).msg);
    }

    /**
     * getField sees only public fields, and a null target works only for static ones, so these
     * LogUtil flags must stay public, static and non-final for the test to run.
     */
    private static void setFlags(boolean logDebug, boolean debug, boolean sandbox) throws Exception {
        LogUtil.class.getField("LOG_DEBUG").setBoolean(null, logDebug);
        LogUtil.class.getField("DEBUG").setBoolean(null, debug);
        LogUtil.class.getField("SANDBOX_DEBUG").setBoolean(null, sandbox);
    }
}
