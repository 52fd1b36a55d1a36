/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): the writable path, package name,
 * device model and the background music's position, the members the game's Java layer calls.
 */
package org.cocos2dx.lib;

import android.os.Build;

public class Cocos2dxHelper {
	private static final Cocos2dxMusic sMusic = new Cocos2dxMusic();

	public static String getCocos2dxWritablePath() {
		return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
	}

	public static String getCocos2dxPackageName() {
		return Cocos2dxActivity.getContext().getPackageName();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static Cocos2dxMusic getCocos2dMusic() {
		return sMusic;
	}
}
