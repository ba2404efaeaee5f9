/*
 * Verifies MyUnityPlayerActivity.initSDK, which sends Unity a 74 message built as "74$", then the
 * device OAID, then "^", then the AppGallery trackId JSON, and passes any OAID it finds to
 * StatService. OAIDManager keeps both values in static fields, so each run clears them first.
 * AppGalleryProvider, registered under its authority, supplies the trackId row and records the
 * selection arguments of the query. The test ends with setUid, which CrashReport must see as a
 * decimal string, and reportError, which only has to return without throwing.
 */
package com.dorronex.xblliteracy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.baidu.mobstat.StatService;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.dorronex.xblliteracy.oaid.OAIDManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InitSdkTest extends AppTest {
    /**
     * A JSON trackId that the provider returns verbatim in its last column and that must appear
     * verbatim after the "^" separator.
     */
    static final String TRACK_ID = "{\"trackId\":\"hw-77\",\"channel\":\"AppGallery\"}";

    /** AppGallery's attribution provider: one row, the trackId JSON in column 4. */
    public static class AppGalleryProvider extends ContentProvider {
        /**
         * Static so the test can read the arguments after the resolver has created and queried its
         * own instance; the test expects only the app's package name.
         */
        static String[] lastSelectionArgs;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastSelectionArgs = args;
            // The column order matters: the trackId sits at index 4, after the id and the three
            // time columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{"id", "enterAgTime", "installedTime", "downloadTime", "trackId"});
            cursor.addRow(new Object[]{5, 1L, 2L, 3L, TRACK_ID});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clears OAIDManager's static values so that a result from an earlier initSDK call cannot leak
     * into the next assertion.
     */
    private static void resetOaidManager() {
        OAIDManager.oaid = "";
        OAIDManager.trackIdJson = "";
    }

    @Test
    public void initSdkSendsOaidAndTrackIdThenBuglyTakesUidAndErrors() {
        launch(null);

        // No device OAID (the stand-in answers "not supported") and no AppGallery.
        resetOaidManager();
        MyUnityPlayerActivity.initSDK();
        // With no OAID and no provider both slots are empty, which gives "74$^", and no setOaid
        // call is made.
        assertEquals(Arrays.asList("74$^"), unity());
        assertFalse(String.valueOf(StatService.CALLS), StatService.CALLS.stream().anyMatch(c -> c.startsWith("setOaid")));

        resetOaidManager();
        UnityPlayer.MESSAGES.clear();
        MdidSdkHelper.setDeviceOaid("oaid-1234");
        // From here on, any query to this authority reaches AppGalleryProvider.
        Robolectric.setupContentProvider(AppGalleryProvider.class, "com.huawei.appmarket.commondata");
        MyUnityPlayerActivity.initSDK();
        assertEquals(Arrays.asList("74$oaid-1234^" + TRACK_ID), unity());
        assertEquals(Arrays.asList(app().getPackageName()), Arrays.asList(AppGalleryProvider.lastSelectionArgs));
        assertTrue(StatService.CALLS.contains("setOaid oaid-1234"));

        MyUnityPlayerActivity.setUid(4242L);
        assertEquals("4242", CrashReport.getUserId());
        MyUnityPlayerActivity.reportError("brief", "detail");
    }

}
