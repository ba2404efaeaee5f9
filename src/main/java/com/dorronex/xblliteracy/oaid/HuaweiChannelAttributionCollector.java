/*
 * Reads an attribution record for a package from an app-market content provider and caches it in
 * the app's SharedPreferences. getTrackIdJson queries the provider and returns the string in
 * column index 4 of the first row, or null. saveTrackIdToLocal and getTrackIdFromLocal write and
 * read that string under OAIDManager's preference file and key, so the cache shares storage with
 * the OAID values.
 */
package com.dorronex.xblliteracy.oaid;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dorronex.xblliteracy.util.LogUtil;

import org.json.JSONObject;

/**
 * 华为应用商店归因日志收集及存储
 */
public class HuaweiChannelAttributionCollector {

	/**
	 * Fixed provider address. The query passes the package name as its only selection argument,
	 * with a null selection, projection and sort order.
	 */
	private static final String PROVIDER_URI = "content://com.huawei.appmarket.commondata/item/5";

	//华为预装渠道信息
	private static final int INDEX_TRACKID = 4;// TRACKID所在字段索引

	//归因信息来源
	private static final int INDEX_ENTER_AG_TIME = 1;
	private static final int INDEX_INSTALLED_FINISH_TIME = 2;
	private static final int INDEX_START_DOWNLOAD_TIME = 3;

	/**
	 * 通过ContentProvider获取query归因信息
	 * @param context
	 * @param pkgName 包名
	 * @return json字符串
	 */
	public static String getTrackIdJson(Context context, String pkgName) {
		// A missing context or empty package name gives null, the same result as a failed or empty
		// query.
		if (context == null || TextUtils.isEmpty(pkgName)) {
			return null;
		}
		Cursor cursor = null;
		String trackIdJson = null;
		try {
			Uri uri = Uri.parse(PROVIDER_URI);
			ContentResolver resolver = context.getContentResolver();

			// 构造查询条件
			String selection = null;
			String[] selectionArgs = new String[]{pkgName};
			String[] projection = null;
			String sortOrder = null;

			// 执行查询
			cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

			if (cursor != null) {

				// On an empty cursor moveToFirst returns false, getString then throws, and the
				// catch below leaves the result null.
				cursor.moveToFirst();

				logi("归因日志 - packageName= " + pkgName);

				// 解析字段
				if (cursor.getColumnCount() > INDEX_TRACKID) {
					trackIdJson = cursor.getString(INDEX_TRACKID);
				}else{
					// The cursor needs at least five columns for index 4 to exist; with fewer, the
					// result stays null.
					logi("归因日志 - AppGallery not support");
				}

			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return trackIdJson;
	}

	/**
	 * 华为TRACKID，本地存储
	 *
	 * @param trackIdJson
	 */
	public static void saveTrackIdToLocal(Context context, String trackIdJson) {
		if (context == null) return;
		logi("OAID日志 - 存储华为TRACKID到本地 ---> trackIdJson:" + trackIdJson);
		SharedPreferences sharedPreferences = context.getSharedPreferences(OAIDManager.SHARE_LOGIN_TAG, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(OAIDManager.KEY_HUAWEI_TRACKIDJSON, trackIdJson);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		}
	}

	/**
	 * 华为TRACKID，从本地获取
	 *
	 */
	public static String getTrackIdFromLocal(Context context) {
		if (context == null) return null;
		String trackIdJson = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences(OAIDManager.SHARE_LOGIN_TAG, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Returns an empty string when nothing is stored, and null only when context is null.
			trackIdJson = sharedPreferences.getString(OAIDManager.KEY_HUAWEI_TRACKIDJSON, "");
		}
		logi("OAID日志 - 从本地获取华为TRACKID ---> trackIdJson:" + trackIdJson);
		return trackIdJson;
	}

	/**
	 * 上报服务器
	 */
	public void sendToService(JSONObject trackIdJsonObject) {
		// 暂未实现
	}

	//日志
	private static void logi(String msg) {
		LogUtil.i("OAID_MANAGER", msg);
	}
}
