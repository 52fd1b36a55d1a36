/*
 * Stand-in for Google Analytics v3's logger (com.google.analytics.tracking.android.Log): writes to
 * the Android log under the tag "GAV3".
 */
package com.google.analytics.tracking.android;

public class Log {
	public static void e(String msg) {
		android.util.Log.e("GAV3", msg);
	}
}
