/*
 * Tests DeviceService's identity readers (UUID, android_id, phone id, WLAN MAC, serial), its
 * clipboard and orientation helpers, notch and tablet detection, and app launching. It also tests
 * AppStoreService's store intent. The device state each reader sees is set first through
 * Robolectric: settings, Build fields, Wi-Fi and telephony shadows, qualifiers and installed
 * packages. DeviceService.uuid is a static cache and Build.SERIAL is static, so both are reset
 * around every test.
 */
package com.dorronex.xblliteracy.service;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorronex.xblliteracy.AppTest;
import com.dorronex.xblliteracy.MyUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DeviceService identity, clipboard, screen and apps; AppStoreService store page. */
public class DeviceServiceTest extends AppTest {
    /**
     * A valid-looking android_id whose UTF-8 bytes seed the expected UUID.
     */
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /**
     * Runs both before and after each test, because the cached uuid and the patched serial would
     * otherwise leak into the next test in the same JVM.
     */
    @Before
    @After
    public void forgetUuidAndSerial() {
        DeviceService.uuid = null;
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
    }

    @Test
    public void identityClipboardAndOrientation() {
        // The android_id is written before launch so DeviceService reads it on first use.
        setAndroidId(ANDROID_ID);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN-0042");
        // The MAC reaches DeviceService only through the connection info of the shadowed
        // WifiManager.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MyUnityPlayerActivity activity = launch(null).get();

        // The UUID is the name-based UUID of the android_id bytes. For "a1b2c3d4e5f60718" that is
        // UUID.nameUUIDFromBytes of those 16 bytes, and a second call returns the same cached
        // value.
        String uuid = DeviceService.getDeviceUuid();
        assertEquals(UUID.nameUUIDFromBytes(ANDROID_ID.getBytes(StandardCharsets.UTF_8)).toString(), uuid);
        assertEquals(uuid, DeviceService.getDeviceUuid());
        assertEquals(ANDROID_ID, DeviceService.getAndroidId());
        // READ_PHONE_STATE is not granted here, so the phone id comes back as "0".
        assertEquals("0", DeviceService.getDeviceId());
        assertEquals("aa:bb:cc:dd:ee:ff", DeviceService.getWlanMAC());
        assertEquals("SN-0042", DeviceService.getSerialNumber());

        // An empty clipboard gives "", not null. Text set afterwards, Chinese characters included,
        // reads back unchanged.
        assertEquals("", DeviceService.getClipboard());
        DeviceService.setClipboard("识字 lesson 3");
        assertEquals("识字 lesson 3", DeviceService.getClipboard());

        // The orientation is applied to the launched host activity.
        DeviceService.forceToOrientationLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void brokenAndroidIdFallsBackToStoredUuidAndPhoneId() {
        // This android_id must not be used as the UUID seed: the UUID produced differs from its
        // name-based UUID.
        setAndroidId("9774d56d682e549c");
        // A "udid" of "0" is stored beforehand. Clearing the static cache and asking again returns
        // the same UUID, so the first UUID must have been kept outside that cache.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("udid", "0").commit();
        launch(null);
        assertEquals("9774d56d682e549c", DeviceService.getAndroidId());

        String uuid = DeviceService.getDeviceUuid();
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes(StandardCharsets.UTF_8)).toString(), uuid);
        DeviceService.uuid = null;
        assertEquals(uuid, DeviceService.getDeviceUuid());

        // With the permission granted and a telephony device id set, getDeviceId returns that id
        // instead of "0".
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        assertEquals("861234567890123", DeviceService.getDeviceId());
    }

    @Test
    public void notchAndPad() {
        launch(null);
        // By default Robolectric reports neither notch nor large screen.
        assertFalse(DeviceService.hasNotch());
        assertFalse(DeviceService.isPad());

        // The notch answer follows this system feature, and the pad answer follows the large
        // screen qualifier. The activity is launched again after the qualifier change.
        shadowOf(app().getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        RuntimeEnvironment.setQualifiers("+large");
        launch(null);
        assertTrue(DeviceService.hasNotch());
        assertTrue(DeviceService.isPad());
    }

    @Test
    public void launchInstalledAppsAndOpenStore() throws Exception {
        MyUnityPlayerActivity activity = launch(null).get();
        installLaunchable("com.example.game");

        // Installation is checked by package name; only the package made launchable above counts.
        assertTrue(DeviceService.isAppInstalled("com.example.game"));
        assertFalse(DeviceService.isAppInstalled("com.example.missing"));
        // Launching a package that is not installed starts nothing.
        DeviceService.launchApp("com.example.missing");
        assertNull(shadowOf(activity).getNextStartedActivity());
        DeviceService.launchApp("com.example.game");
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // With this manufacturer set but its store not installed, openAppInAppStore returns false
        // and starts no activity.
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(AppStoreService.openAppInAppStore("com.example.reader", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        installLaunchable("com.xiaomi.market");
        assertTrue(AppStoreService.openAppInAppStore("com.example.reader", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.reader"), store.getData());
        assertEquals("com.xiaomi.market", store.getPackage());
    }

    /** A phone answers android_id through Settings.System too (moved to Secure); Robolectric keeps them apart. */
    private static void setAndroidId(String id) {
        // Both tables are written with the same key, so the id is found whichever table
        // DeviceService reads.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        Settings.System.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }
}
