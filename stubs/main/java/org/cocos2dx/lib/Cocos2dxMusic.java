/*
 * Stand-in for the Cocos2d-x engine's background music player: it keeps the playing position in
 * milliseconds, the one thing the game's Java layer reads and sets.
 */
package org.cocos2dx.lib;

public class Cocos2dxMusic {
	private int mPosition = 0;

	public int getCurrentPosition() {
		return mPosition;
	}

	public void setCurrentPosition(int position) {
		mPosition = position;
	}
}
