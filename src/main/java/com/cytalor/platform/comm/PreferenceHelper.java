/*
 * Reads and writes a few keys in the "cytalor_platform" preferences file, which LanguageUtil also
 * writes. String getters return an empty string for an unset key, and each setter uses commit,
 * which writes to disk before returning.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings in shared preferences: the navigation's version, JSON and title frame, and
 * the floating button's last position.
 */
public class PreferenceHelper {
	private static SharedPreferences prefs(Context context) {
		// Fetched on each call; Android caches the preferences object per file name.
		return context.getSharedPreferences("cytalor_platform", Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	private static void set(Context context, String key, String value) {
		// commit blocks until written; its success flag is ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String getVersionCode(Context context) {
		return get(context, "version_code");
	}

	public static void setVersionCode(Context context, String versionCode) {
		set(context, "version_code", versionCode);
	}

	public static String getNavJson(Context context) {
		return get(context, "nav_json");
	}

	public static void setNavJson(Context context, String json) {
		set(context, "nav_json", json);
	}

	public static String getTitleFrame(Context context) {
		return get(context, "title_frame");
	}

	public static void setTitleFrame(Context context, String json) {
		set(context, "title_frame", json);
	}

	/** -1 when the button was never placed. */
	public static int getNavX(Context context) {
		return prefs(context).getInt("nav_x", -1);
	}

	public static void setNavX(Context context, int x) {
		prefs(context).edit().putInt("nav_x", x).commit();
	}

	public static int getNavY(Context context) {
		// Like nav_x, -1 means the button has no saved position.
		return prefs(context).getInt("nav_y", -1);
	}

	public static void setNavY(Context context, int y) {
		prefs(context).edit().putInt("nav_y", y).commit();
	}
}
