// Stand-in for the MSA OAID SDK's MdidSdkHelper, playing the device: its OAID is input a run sets
// with setDeviceOaid. Unset, the device is "not supported" (1008612) and the listener is not
// called; set, the listener gets the OAID at once and the result is "ok, sync" (1008610).
package com.bun.miitmdid.core;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20230516;

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static volatile String deviceOaid;

    public static void setDeviceOaid(String oaid) {
        deviceOaid = oaid;
    }

    /** True only for non-empty certificate text. */
    public static boolean InitCert(Context context, String certPem) {
        // Any non-empty text passes in this stub, whereas the SDK checks the certificate's
        // content, so a wrong certificate still counts as accepted here.
        boolean ok = certPem != null && !certPem.isEmpty();
        CALLS.add("InitCert " + ok);
        return ok;
    }

    public static void setGlobalTimeout(long timeout) {
        CALLS.add("setGlobalTimeout " + timeout);
    }

    public static int InitSdk(Context context, boolean logOn, boolean getOAID, boolean getVAID, boolean getAAID,
                              IIdentifierListener listener) {
        CALLS.add("InitSdk " + logOn + " " + getOAID + " " + getVAID + " " + getAAID);
        String oaid = deviceOaid;
        if (TextUtils.isEmpty(oaid)) {
            return 1008612;
        }
        if (listener != null) {
            listener.onSupport(new IdSupplierImpl(true, false, oaid, "", ""));
        }
        return 1008610;
    }

    public static void reset() {
        CALLS.clear();
        deviceOaid = null;
    }
}
