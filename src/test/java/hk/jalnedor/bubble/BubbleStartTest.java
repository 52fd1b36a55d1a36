/*
 * Starts the platform server, then takes Bubble through setup. It checks that Bubble becomes the
 * Cocos2dx context and that its content holds one view whose first child is a GLSurfaceView. It
 * also checks that GCM registration was started. After `Cytalor.init()` the activity is torn down
 * in lifecycle order.
 */
package hk.jalnedor.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import net.jalnedor.dev.plugins.Cytalor;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BubbleStartTest {
	@Test
	public void gameStartsThroughItsLifecycle() throws Exception {
		PlatformServer.start();
		ActivityController<Bubble> game = Robolectric.buildActivity(Bubble.class).setup();
		Bubble bubble = game.get();
		assertSame(bubble, Cocos2dxActivity.getContext());
		ViewGroup content = bubble.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GLSurfaceView);
		assertEquals("com.google.android.c2dm.intent.REGISTER",
				shadowOf(bubble.getApplication()).getNextStartedService().getAction());
		Cytalor.init();
		// The steps go pause, stop, destroy, in the order the lifecycle requires.
		game.pause().stop().destroy();
	}
}
