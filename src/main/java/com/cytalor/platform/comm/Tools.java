/*
 * Builds the parameters that go with each request to the platform server and turns them into a
 * query string through HttpTools.encode. The values come from the login and SDK singletons, the
 * system settings, telephony and the build, and are read at each call. It also converts dp to
 * pixels and checks that every navigation image is in the on-disk cache.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.http.HttpTools;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class Tools {
	/**
	 * Sent as sdkVersion by appendParams.
	 */
	public static final String SDK_VERSION = "1.0";

	/** Adds the parameters every request to the platform server carries and returns the map. */
	public static HashMap<String, String> appendParams(HashMap<String, String> map, Context context) {
		// Each key is put even when its value is missing; a logged-out user (null uid) is sent as
		// an empty uid.
		String uid = LoginUtil.getInstance().getUid(context);
		map.put("uid", uid == null ? "" : uid);
		map.put("app_id", getAppId(context));
		map.put("type", String.valueOf(CytalorGameSDK.getInstance().getType()));
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		map.put("device_id", deviceId == null ? "" : deviceId);
		// These stay empty if telephony throws, including a null manager on a device without
		// telephony.
		String imei = "";
		String msisdn = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			msisdn = tm.getLine1Number();
		} catch (Exception e) {
			// no phone, or no permission to read it
		}
		// Either getter may return null; null becomes an empty value.
		map.put("imei", imei == null ? "" : imei);
		map.put("msisdn", msisdn == null ? "" : msisdn);
		// Only the language code, e.g. "en", with no country.
		map.put("language", Locale.getDefault().getLanguage());
		map.put("os_version", Build.VERSION.RELEASE);
		map.put("manufacturer", Build.MANUFACTURER);
		map.put("sdkVersion", SDK_VERSION);
		// The caller's own map is filled and returned, so existing entries under these keys are
		// overwritten.
		return map;
	}

	/** The URL with the common parameters as its query. */
	public static String Paramet(String url, Context context) {
		// A '?' is always appended, then the freshly built pairs in HashMap iteration order, which
		// is unspecified.
		return url + "?" + HttpTools.encode(appendParams(new HashMap<String, String>(), context));
	}

	public static String getAppId(Context context) {
		// The id comes from the SDK singleton, not from the context.
		return CytalorGameSDK.getInstance().getAppId();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to nearest: 62 dp at density 2.75 gives 170.5 + 0.5 =
		// 171.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** True when every item's image is in ImageLoaderTask's cache (files/tb_nav/<last segment>). */
	public static boolean checkFile(Context context, Navigation info) {
		// Stops at the first missing file; an empty navigation list gives true.
		for (NavItemInfo item : info.getNavigation()) {
			// Relative paths are resolved first, so "/img/news.png" is looked for as
			// tb_nav/news.png.
			String url = UrlManager.getFullUrl(item.getImageUrl());
			// With a null url the name is empty and the check falls on the tb_nav directory
			// itself.
			String name = url == null ? "" : url.substring(url.lastIndexOf("/") + 1);
			if (!new File(context.getFilesDir(), "tb_nav" + File.separator + name).exists()) {
				return false;
			}
		}
		return true;
	}
}
