package com.cytalor.platform.comm;

import android.util.Log;

/**
 * The SDK's log; a null message is logged as "null".
 */
public class LogHelp {
	private static final String TAG = "CytalorSDK";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
