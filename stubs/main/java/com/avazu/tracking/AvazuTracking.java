/*
 * Stand-in for Avazu's tracking SDK (com.avazu.tracking.AvazuTracking), which no registry serves.
 * It sends nothing: each goal reported is kept in goals as "<package>:<goal>".
 */
package com.avazu.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvazuTracking {
	public static final List<String> goals = Collections.synchronizedList(new ArrayList<String>());
	private static AvazuTracking sInstance;

	public static AvazuTracking getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new AvazuTracking();
		}
		return sInstance;
	}

	public void reportAppDownloadGoal(String packageName, int goal) {
		goals.add(packageName + ":" + goal);
	}
}
