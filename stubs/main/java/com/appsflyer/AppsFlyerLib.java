/*
 * Stand-in for the old static AppsFlyer SDK (com.appsflyer.AppsFlyerLib); Maven Central only has
 * the later instance-based API. It sends nothing: the settings are kept in its fields, the count of
 * sendTracking calls in trackings and each event in sent as "<event>=<value>".
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {
	public static int trackings;
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	public static String key;
	public static boolean useHttpFallback;
	public static String appUserId;
	public static String currencyCode;

	public static void setAppsFlyerKey(String k) {
		key = k;
	}

	public static void setUseHTTPFalback(boolean b) {
		useHttpFallback = b;
	}

	public static void setAppUserId(String id) {
		appUserId = id;
	}

	public static void setCurrencyCode(String code) {
		currencyCode = code;
	}

	public static void sendTracking(Context ctx) {
		trackings++;
	}

	public static void sendTrackingWithEvent(Context ctx, String event, String value) {
		sent.add(event + "=" + value);
	}
}
