package com.cytalor.platform.comm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the texts the platform server sends (its "pay" texts).
 */
public class LanguageUtil {
	private static final String KEY = "language_json";

	public static void setLanguageJson(Context context, JSONObject json) {
		context.getSharedPreferences("cytalor_platform", Context.MODE_PRIVATE).edit()
				.putString(KEY, json.toString()).commit();
	}

	/** null when no texts were kept. */
	public static JSONObject getLanguageJson(Context context) {
		String json = context.getSharedPreferences("cytalor_platform", Context.MODE_PRIVATE).getString(KEY, null);
		try {
			return json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}
}
