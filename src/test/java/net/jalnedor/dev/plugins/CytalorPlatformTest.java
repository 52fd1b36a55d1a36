/*
 * Tests the Cytalor platform SDK against the local `PlatformServer`, whose `requests` list records
 * every call and its parameters. The game's callbacks are read from `NativeGame.calls`. Setup runs
 * AsyncTasks inline, resets the server and login state, builds Bubble and calls `Cytalor.init()`.
 * `settle()` then pumps the looper and runs each NavService intent by hand, since Robolectric does
 * not run started services. The tests cover the init fetches, login success and failure, user
 * change, the behaviour on resume and pause, and the floating navigation bar.
 */
package net.jalnedor.dev.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;
import com.cytalor.platform.view.NavigationView;

import hk.jalnedor.bubble.Bubble;
import nativegame.NativeGame;
import net.jalnedor.dev.Util;
import platformserver.PlatformServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CytalorPlatformTest {
	private Application app;
	private ActivityController<Bubble> game;
	/**
	 * Every NavService intent `settle()` has run, in order. The first one is the fetch made at
	 * init.
	 */
	private final List<Intent> started = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run on the calling thread, so their results are in place when `settle()`
		// idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PlatformServer.start();
		// Clears the recorded requests and flags left by earlier tests.
		PlatformServer.reset();
		PlatformServer.payType = "1";
		NativeGame.reset();
		app = RuntimeEnvironment.getApplication();
		LoginUtil.getInstance().logout(app);
		// The login state is kept in a static field, so it is reset here.
		Cytalor.smLoginState = Cytalor.LOGIN_STATE.NONE;
		game = Robolectric.buildActivity(Bubble.class).setup();
		Cytalor.init(); // as the game does once started
		settle();
	}

	@After
	public void tearDown() throws Exception {
		// A test may have stopped the server, so it is restarted first.
		PlatformServer.start();
		// Teardown is skipped for tests that already destroyed the game.
		if (!game.get().isDestroyed()) {
			game.pause().stop().destroy();
			settle();
		}
	}

	/** Runs posted work, finished tasks and the started NavService intents (GCM's are dropped). */
	private void settle() {
		// Six fixed rounds are run, because handling one intent or task can post more work or
		// start further services.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(NavService.class.getName())) {
					started.add(intent);
					// `handleIntent` runs the service's work synchronously on this thread.
					Robolectric.buildIntentService(NavService.class, intent).create().handleIntent();
				}
			}
		}
	}

	private List<PlatformServer.Request> requests(String path) {
		List<PlatformServer.Request> list = new ArrayList<PlatformServer.Request>();
		// The server thread appends to the list concurrently, so it is read under its lock.
		synchronized (PlatformServer.requests) {
			for (PlatformServer.Request r : PlatformServer.requests) {
				if (r.path.equals(path)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	private String loginSuccess() {
		String uid = LoginUtil.getInstance().getUid(app);
		// The expected callback carries the uid, 1 and `IdHash` of "jalnedor" + uid.
		return "loginSuccess(" + uid + ", 1, " + Util.IdHash("jalnedor" + uid) + ")";
	}

	@Test
	public void initFetchesLanguagePayTypeAndNavigationWithCommonParams() throws Exception {
		assertEquals("com.bsss.gemshooterapken", Tools.getAppId(app));
		assertTrue(NativeGame.calls.contains("getPaymentAddress"));
		// The game server is the address the game stub returns from `getPaymentAddress`.
		assertEquals(NativeGame.paymentAddress, CytalorGameSDK.getInstance().getGameServer(app));
		assertEquals("Purchase Succeed!", new JSONObject(app.getSharedPreferences("cytalor_platform", 0)
				.getString("language_json", null)).getString("purchase_succeed"));
		assertEquals("1", LoginUtil.getInstance().getPayType());

		// the navigation is fetched at start and cached, not shown
		assertTrue(started.get(0).getBooleanExtra("initialize", false));
		// The cached navigation version is "2", along with its JSON and title frame.
		assertEquals("2", PreferenceHelper.getVersionCode(app));
		assertTrue(PreferenceHelper.getNavJson(app).contains("\"Home\""));
		assertTrue(PreferenceHelper.getTitleFrame(app).contains("Cytalor"));
		assertNull(MyWindowManager.getInstance(app).getNavBtnView());

		// the common parameters reach the server in a form body (POST) and a query (GET)
		for (String path : new String[] { "/sdk/language", "/sdk/paytype", "/sdk/nav" }) {
			// Only the first request to each path is checked.
			PlatformServer.Request r = requests(path).get(0);
			for (String key : new String[] { "uid", "app_id", "type", "device_id", "imei", "msisdn", "language",
					"os_version", "manufacturer", "sdkVersion" }) {
				assertTrue(path + " " + key, r.params.containsKey(key));
			}
			assertEquals("com.bsss.gemshooterapken", r.params.get("app_id"));
			assertEquals("1", r.params.get("type"));
			assertEquals(Build.VERSION.RELEASE, r.params.get("os_version"));
			assertEquals(Tools.SDK_VERSION, r.params.get("sdkVersion"));
		}
	}

	@Test
	public void loginLogsInOnceThenReportsTheHeldLogin() {
		Cytalor.login();
		settle();
		assertTrue(LoginUtil.getInstance().isLogin());
		assertTrue(NativeGame.calls.contains(loginSuccess()));
		assertEquals(1, requests("/sdk/login").size());
		// The second nav request, made after login, carries the new uid, and the floating button
		// then exists.
		assertEquals(LoginUtil.getInstance().getUid(app), requests("/sdk/nav").get(1).params.get("uid"));
		assertTrue(MyWindowManager.getInstance(app).getNavBtnView() != null);

		NativeGame.reset();
		// A second login reports success again without a new server request.
		Cytalor.login();
		settle();
		assertTrue(NativeGame.calls.contains(loginSuccess()));
		assertEquals(1, requests("/sdk/login").size());
	}

	@Test
	public void loginFailsWhenTheServerRefusesOrIsUnreachable() {
		NativeGame.reset();
		// A refused login and an unreachable server both end the same way: one `loginFailed` call
		// and no login.
		PlatformServer.refuseLogin = true;
		Cytalor.login();
		settle();
		assertEquals(1, requests("/sdk/login").size());
		assertEquals("[loginFailed]", NativeGame.calls.toString());
		assertFalse(LoginUtil.getInstance().isLogin());

		NativeGame.reset();
		PlatformServer.stop();
		Cytalor.login();
		settle();
		assertEquals("[loginFailed]", NativeGame.calls.toString());
		assertFalse(LoginUtil.getInstance().isLogin());
	}

	@Test
	public void changeUserEndsTheLoginAndStartsANewOne() {
		Cytalor.login();
		settle();
		String token = LoginUtil.getInstance().getToken(app);
		NativeGame.reset();

		// `changeUser` logs out and removes the button before anything is settled. Settling then
		// sends a second login that receives a new token.
		Cytalor.changeUser();
		assertFalse(LoginUtil.getInstance().isLogin());
		assertNull(MyWindowManager.getInstance(app).getNavBtnView());
		settle();
		assertEquals(2, requests("/sdk/login").size());
		assertNotEquals(token, LoginUtil.getInstance().getToken(app));
		assertTrue(NativeGame.calls.contains(loginSuccess()));
	}

	@Test
	public void resumeLogsInOutsideTheStartStagePauseHidesDestroyEnds() {
		// In the start stage, resume does not log in.
		NativeGame.startStage = true;
		game.pause().resume();
		settle();
		assertEquals(0, requests("/sdk/login").size());

		NativeGame.startStage = false;
		game.pause().resume();
		settle();
		assertTrue(NativeGame.calls.contains(loginSuccess()));
		View button = MyWindowManager.getInstance(app).getNavBtnView();
		assertTrue(CytalorGameSDK.getInstance().isInMyApp(app));

		// Pausing leaves the app and hides the button; resuming shows it again.
		game.pause();
		settle();
		assertFalse(CytalorGameSDK.getInstance().isInMyApp(app));
		assertEquals(View.GONE, button.getVisibility());
		game.resume();
		settle();
		assertEquals(View.VISIBLE, button.getVisibility());

		// After destroy the button is gone, and notices no longer reach the game.
		game.pause().stop().destroy();
		settle();
		assertNull(MyWindowManager.getInstance(app).getNavBtnView());
		NativeGame.reset();
		NoticeReceiver.sendNotice(app, 0);
		settle();
		assertTrue(NativeGame.calls.isEmpty());
	}

	/** The user's tap on the floating button; returns the bar's items. */
	private ViewGroup tapButtonForBar() {
		View button = MyWindowManager.getInstance(app).getNavBtnView();
		assertEquals(View.VISIBLE, button.getVisibility());
		// A down and an up on the button's first child make a tap that opens the NavigationView in
		// the window manager.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			((ViewGroup) button).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		}
		for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v instanceof NavigationView) {
				// The bar items are the second child of the NavigationView's first child.
				return (ViewGroup) ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(1);
			}
		}
		return null;
	}

	@Test
	public void barOpensFromTheButtonItsPageShowsBelowTheTitleAndLogoutReachesTheGame() {
		Cytalor.login();
		settle();
		ViewGroup items = tapButtonForBar();
		assertEquals(4, items.getChildCount());
		assertEquals("Forum", ((TextView) ((ViewGroup) items.getChildAt(1)).getChildAt(1)).getText().toString());

		items.getChildAt(1).performClick();
		Intent forum = shadowOf(app).getNextStartedActivity();
		assertEquals(PlatformMainActivity.class.getName(), forum.getComponent().getClassName());
		PlatformMainActivity page = Robolectric.buildActivity(PlatformMainActivity.class, forum).setup().get();
		settle();
		ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The title row is positive but less than half the root's height, and the page below it is
		// measured to take the rest.
		int title = root.getChildAt(0).getHeight();
		assertTrue(title > 0 && title < root.getHeight() / 2);
		assertEquals(root.getHeight() - title, root.getChildAt(1).getMeasuredHeight());

		game.pause().resume();
		settle();
		// The fourth item logs out once its dialog is confirmed. The button is removed, and the
		// next resume logs in again.
		tapButtonForBar().getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertNull(MyWindowManager.getInstance(app).getNavBtnView());
		NativeGame.reset();
		game.pause().resume();
		settle();
		assertTrue(NativeGame.calls.contains(loginSuccess()));
	}
}
