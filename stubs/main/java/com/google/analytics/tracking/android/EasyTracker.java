/*
 * Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), which no
 * registry serves. It sends nothing: each hit it is given is kept in sent, in order, for tests.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	/** Every hit sent, oldest first. */
	public static final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static EasyTracker sInstance;

	public static EasyTracker getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void send(Map<String, String> params) {
		sent.add(params);
	}

	/** Sends the activity's screen view, as the real tracker does when an activity starts. */
	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set("&cd", activity.getClass().getCanonicalName()).build());
	}

	public void activityStop(Activity activity) {
	}
}
