/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib), which is not served by any
 * registry. It holds only what the game's activity calls: the running activity, a game view as the
 * first child of the content view, and a "GL thread" that is the main looper here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;
	private GLSurfaceView mGLSurfaceView;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		FrameLayout frame = new FrameLayout(this);
		mGLSurfaceView = new GLSurfaceView(this);
		frame.addView(mGLSurfaceView);
		setContentView(frame);
	}

	public GLSurfaceView getGLSurfaceView() {
		return mGLSurfaceView;
	}

	/** The engine runs this on its GL thread; the stand-in has no renderer and uses the main looper. */
	public void runOnGLThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
