package com.cytalor.platform.comm;

import android.content.Context;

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
}
