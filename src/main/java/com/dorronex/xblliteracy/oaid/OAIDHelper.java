/*
 * Obtains device identifiers through MdidSdkHelper and passes them to an AppIdsUpdater.
 * getDeviceIds first loads a PEM certificate from assets and registers it, at most once per
 * successful helper. It then sets a 5000 ms SDK timeout and starts the SDK with this object as the
 * listener. For return codes that end the attempt, it calls onSupport itself with a freshly built
 * IdSupplierImpl, so the updater still hears back. onSupport logs the values and forwards them
 * along with a text summary.
 */
package com.dorronex.xblliteracy.oaid;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.dorronex.xblliteracy.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OAIDHelper implements IIdentifierListener {

  public static final String ASSET_FILE_NAME_CERT = "com.dorronex.xblliteracy.cert.pem";
  public static final int HELPER_VERSION_CODE = 20230516;
  private final AppIdsUpdater appIdsUpdater;
  /**
   * Becomes true only when InitCert succeeds, so a failed load or registration is retried on the
   * next getDeviceIds call.
   */
  private boolean isCertInit = false;
  /**
   * Passed to InitSdk, so the SDK's own logging follows the app's debug flag.
   */
  public boolean isSDKLogOn = LogUtil.DEBUG;

  public OAIDHelper(AppIdsUpdater appIdsUpdater) {
    // A version mismatch is only logged; construction continues either way.
    if (HELPER_VERSION_CODE != MdidSdkHelper.SDK_VERSION_CODE) {
      logw("OAIDHelper SDK version not match. C Version:" + MdidSdkHelper.SDK_VERSION_CODE);
    }
    this.appIdsUpdater = appIdsUpdater;
  }

  public void getDeviceIds(Context cxt) {
    // Requests the OAID only, not the VAID or AAID.
    getDeviceIds(cxt, true, false, false);
  }

  public void getDeviceIds(Context cxt, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID) {
    int errCode = 0;

    // cert init
    if (!isCertInit) {
      try {
        // A missing or unreadable asset yields an empty string, which is still passed to InitCert.
        String certContent = loadPemFromAssetFile(cxt, ASSET_FILE_NAME_CERT);
        isCertInit = MdidSdkHelper.InitCert(cxt, certContent);
      } catch (Error error) {
        error.printStackTrace();
      }
      if (!isCertInit) {
        logw("OAIDHelper getDeviceIds: cert init failed");
      }
    }

    try {
      long timeout = 5000;
      MdidSdkHelper.setGlobalTimeout(timeout);
    } catch (Error error) {
      error.printStackTrace();
    }

    // Only Errors are caught around SDK calls. If InitSdk throws one, errCode stays 0, which falls
    // to the unknown-code branch, and onSupport is not called.
    try {
      errCode = MdidSdkHelper.InitSdk(cxt, isSDKLogOn, isGetOAID, isGetVAID, isGetAAID, this);
    } catch (Error error) {
      error.printStackTrace();
    }

    // Five codes hand this new supplier straight to onSupport so the updater is still called. The
    // two codes whose result arrives through the SDK's own onSupport call do not, and neither does
    // any unlisted code.
    IdSupplierImpl _supplier = new IdSupplierImpl();
    if (errCode == 1008616) {
      logw("OAIDHelper cert not init or check not pass");
      onSupport(_supplier);
    }
    else if (errCode == 1008612) {
      logw("OAIDHelper device not supported");
      onSupport(_supplier);
    }
    else if (errCode == 1008613) {
      logw("OAIDHelper failed to load config file");
      onSupport(_supplier);
    }
    else if (errCode == 1008611) {
      logw("OAIDHelper manufacturer not supported");
      onSupport(_supplier);
    }
    else if (errCode == 1008615) {
      logw("OAIDHelper sdk call error");
      onSupport(_supplier);
    }
    else if (errCode == 1008614) {
      logw("OAIDHelper result delay (async)");
      // 通过OnSupport回调返回oaid
    }
    else if (errCode == 1008610) {
      logw("OAIDHelper result ok (sync)");
      // 通过OnSupport回调返回oaid
    }
    else {
      logw("OAIDHelper getDeviceIds: unknown code: " + errCode);
    }
  }

  @Override
  public void onSupport(IdSupplier supplier) {
    // A null supplier or a null updater drops the result, and the updater is not called.
    if (supplier == null) {
      logw("OAIDHelper onSupport: supplier is null");
      return;
    }

    if (appIdsUpdater == null) {
      logw("OAIDHelper onSupport: callbackListener is null");
      return;
    }
    boolean isSupported = supplier.isSupported();
    boolean isLimit = supplier.isLimited();
    String oaid = supplier.getOAID();
    String vaid = supplier.getVAID();
    String aaid = supplier.getAAID();
    StringBuilder sb = new StringBuilder();
    sb.append("support: ").append(isSupported ? "true" : "false").append("\n");
    sb.append("limit: ").append(isLimit ? "true" : "false").append("\n");
    sb.append("OAID: ").append(oaid).append("\n");
    sb.append("VAID: ").append(vaid).append("\n");
    sb.append("AAID: ").append(aaid).append("\n");
    // A newline-separated text of the five values, not JSON, although it fills the idsJson
    // parameter.
    String idsStr = sb.toString();

    logw("OAIDHelper onSupport: ids: \n" + idsStr);
    appIdsUpdater.onIdsValid(oaid, vaid, aaid, isSupported, idsStr);
  }

  /**
   * Reads the asset line by line and rejoins the lines with a newline, so the result ends with
   * one. On IOException it logs and returns an empty string.
   */
  public static String loadPemFromAssetFile(Context context, String assetName) {
    try {
      InputStream is = context.getAssets().open(assetName);
      BufferedReader bf = new BufferedReader(new InputStreamReader(is));
      StringBuilder content = new StringBuilder();
      while (true) {
        String line = bf.readLine();
        if (line == null) {
          break;
        }
        content.append(line);
        content.append('\n');
      }
      is.close();
      bf.close();
      return content.toString();
    } catch (IOException ex) {
      logd("OAIDHelper loadPemFromAssetFile failed");
    }
    return "";
  }

  public interface AppIdsUpdater {
    void onIdsValid(String oaid, String vaid, String aaid, boolean isSupport, String idsJson);
  }

  // log
  private static void logi(String msg) {
    // All three log helpers write at debug level under the same tag.
    LogUtil.d("OAID_MANAGER", msg);
  }
  private static void logd(String msg) {
    LogUtil.d("OAID_MANAGER", msg);
  }
  private static void logw(String msg) {
    LogUtil.d("OAID_MANAGER", msg);
  }
}
