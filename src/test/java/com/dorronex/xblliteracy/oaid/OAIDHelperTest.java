/*
 * Gives OAIDHelper two device answers in a row, one unsupported and one with an OAID. The updater
 * callback must receive both, and MdidSdkHelper.CALLS must show certificate init, the global
 * timeout and SDK init.
 */
package com.dorronex.xblliteracy.oaid;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.dorronex.xblliteracy.AppTest;
import com.dorronex.xblliteracy.util.LogUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OAIDHelperTest extends AppTest {

    @Test
    public void everyAnswerOfTheDeviceReachesTheUpdater() {
        List<String> got = new ArrayList<>();
        // The updater joins oaid, vaid, aaid and isSupport with "|" and ignores idsJson. Empty ids
        // therefore give "|||false", not "null".
        OAIDHelper helper = new OAIDHelper((oaid, vaid, aaid, isSupport, idsJson) ->
                got.add(oaid + "|" + vaid + "|" + aaid + "|" + isSupport));

        // Device not supported (1008612): the helper answers with an empty supplier.
        helper.getDeviceIds(app());
        // Supported: the SDK answers through onSupport.
        MdidSdkHelper.setDeviceOaid("oaid-5678");
        // After setting an OAID the second answer carries it with isSupport true:
        // "oaid-5678|||true".
        helper.getDeviceIds(app());

        assertEquals(Arrays.asList("|||false", "oaid-5678|||true"), got);
        // No certificate asset is shipped: InitCert fails, is retried, and the ids still come.
        assertTrue(MdidSdkHelper.CALLS.toString(), MdidSdkHelper.CALLS.containsAll(
                Arrays.asList("InitCert false", "setGlobalTimeout 5000", "InitSdk " + LogUtil.DEBUG + " true false false")));
    }
}
