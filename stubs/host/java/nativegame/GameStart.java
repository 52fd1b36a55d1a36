/*
 * The start: runs the game in Robolectric, its host here, with the platform-server stand-in on this
 * machine. It plays the native game's part as the game does once it has started (Cytalor.init(),
 * then Cytalor.login()) and prints what the game was told back and what shows. The README's start
 * command runs it; it is not part of the test run.
 */
package nativegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cytalor.platform.service.NavService;

import hk.jalnedor.bubble.Bubble;

import net.jalnedor.dev.plugins.Cytalor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() throws Exception {
		PlatformServer.start();
		Bubble game = Robolectric.buildActivity(Bubble.class).create().start().resume().visible().get();
		System.out.println("game started: " + game.getClass().getName());
		Cytalor.init();
		run();
		Cytalor.login();
		run();
		System.out.println("native calls from the Java layer:");
		for (String call : NativeGame.calls) {
			System.out.println("  " + call);
		}
		System.out.println("windows on screen (the game's, then the SDK's floating ones):");
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			print(v, "  ");
		}
		PlatformServer.stop();
	}

	/** Lets the main looper, the SDK's tasks and the services Android would start run for a while. */
	static void run() throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (NavService.class.getName().equals(service.getComponent() == null ? null : service.getComponent().getClassName())) {
					Robolectric.buildService(NavService.class, service).create().startCommand(0, i);
				}
			}
			Thread.sleep(50);
		}
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
