package com.cytalor.platform.billing;

import android.app.Activity;

import com.cytalor.platform.CytalorGameSDK;

/**
 * Ends the SDK when the game closes: the game is no longer in front and the navigation windows
 * are removed.
 */
public class ExitHandler {
	private static ExitHandler instance;

	public static ExitHandler getInstance() {
		if (instance == null) {
			instance = new ExitHandler();
		}
		return instance;
	}

	public void onDestory(Activity activity) {
		CytalorGameSDK.getInstance().invisibleNavigationbar(activity);
		CytalorGameSDK.getInstance().onDestoryNavigationbar(activity);
	}
}
