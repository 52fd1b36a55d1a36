/*
 * Tests the navigation features under Robolectric against PlatformServer. These cover NavService
 * fetching and caching, the floating button's drag and snap, the bar's auto-hide and item actions,
 * item dialogs, titled web pages and the image cache. setUp points UrlManager at the server named
 * in R.string.cytalor_server and removes any bar left over. It then logs in as uid "7" and tells
 * the SDK the bar may be shown, two conditions NavService checks before it shows a button.
 */
package com.cytalor.platform.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bsss.gemshooterapken.R;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.service.NavService;
import com.cytalor.platform.view.CytalorImageView;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationView;
import com.cytalor.platform.view.WebViewTitleBar;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private Application app;
	private MyWindowManager wm;
	private String base;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run inline, so fetches and image loads finish before the next statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PlatformServer.start();
		PlatformServer.reset();
		app = RuntimeEnvironment.getApplication();
		base = app.getString(R.string.cytalor_server);
		UrlManager.setServer(base);
		// MyWindowManager is kept per application and can outlive a test, so a leftover bar is
		// destroyed.
		wm = MyWindowManager.getInstance(app);
		wm.destoryNavigationBar();
		// Logging out and in again gives every test the same logged-in state.
		LoginUtil.getInstance().logout(app);
		LoginUtil.getInstance().setLogin("7", "token", 1);
		CytalorGameSDK.getInstance().showNavigationbar(Robolectric.buildActivity(Activity.class).get());
	}

	@After
	public void tearDown() throws Exception {
		// Restarts a server a test may have stopped.
		PlatformServer.start();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runNavService(boolean initialize) {
		Intent intent = new Intent(app, NavService.class).putExtra("initialize", initialize);
		// Runs the service's handler on this thread. With "initialize" true it fetches and caches
		// without showing a button, while false also shows the button when allowed.
		Robolectric.buildIntentService(NavService.class, intent).create().handleIntent();
		idle();
	}

	private Navigation fetched() throws Exception {
		runNavService(true);
		// Parses the JSON the service stored, which is the same data the button is given.
		return new Navigation(new JSONObject(PreferenceHelper.getNavJson(app)));
	}

	private NavigationView bar() {
		// Scans the windows now added and returns the first bar, or null when none is shown.
		for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v instanceof NavigationView) {
				return (NavigationView) v;
			}
		}
		return null;
	}

	private ViewGroup items(NavigationView bar) {
		// Reaches the item row as the second child of the bar's first child; any change to the
		// bar's layout breaks this lookup.
		return (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, and the coordinates are given directly to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void assertOpened(Class<?> activity, String path) {
		// Takes the next started activity and checks its class and its url extra.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		assertEquals(base + path, intent.getStringExtra("url"));
	}

	@Test
	public void navServiceCachesAndShowsButtonInFrontAndLoggedIn() throws Exception {
		runNavService(true);
		// The server's version_code "2" is cached along with the navigation and the title frame.
		assertEquals("2", PreferenceHelper.getVersionCode(app));
		assertTrue(PreferenceHelper.getNavJson(app).contains("\"Forum\""));
		assertTrue(PreferenceHelper.getTitleFrame(app).contains("\"Cytalor\""));
		// A fetch with initialize set shows no button.
		assertNull(wm.getNavBtnView());

		// Once the SDK is told to hide the bar, a fetch shows no button.
		CytalorGameSDK.getInstance().invisibleNavigationbar(Robolectric.buildActivity(Activity.class).get());
		runNavService(false);
		assertNull(wm.getNavBtnView());
		CytalorGameSDK.getInstance().showNavigationbar(Robolectric.buildActivity(Activity.class).get());
		// Being logged out also blocks the button.
		LoginUtil.getInstance().logout(app);
		runNavService(false);
		assertNull(wm.getNavBtnView());

		LoginUtil.getInstance().setLogin("7", "token", 1);
		runNavService(false);
		// The button appears only when the bar is allowed and the user is logged in.
		assertNotNull(wm.getNavBtnView());
		// The last nav request carried the cached version, "2".
		String sent = null;
		for (PlatformServer.Request r : PlatformServer.requests) {
			sent = r.path.equals("/sdk/nav") ? r.params.get("version_code") : sent;
		}
		assertEquals("2", sent);
	}

	@Test
	public void failedOrRefusedFetchFallsBackToCache() throws Exception {
		// With the server down and nothing cached there is no button and no version.
		PlatformServer.stop();
		runNavService(false);
		assertNull(wm.getNavBtnView());
		assertEquals("", PreferenceHelper.getVersionCode(app));

		PlatformServer.start();
		// The server refuses, so the cached JSON with version "9" and no items is used.
		PlatformServer.refuseNav = true;
		PreferenceHelper.setNavJson(app, "{\"version_code\":\"9\",\"navigation\":[]}");
		runNavService(true);
		assertEquals("9", PreferenceHelper.getVersionCode(app));
		assertNull(wm.getNavBtnView());
		runNavService(false);
		// A cached navigation with no items still shows the button.
		assertNotNull(wm.getNavBtnView());
	}

	@Test
	public void buttonDragsSnapsToEdgeAndTapOpensBarOrRefetches() throws Exception {
		Navigation nav = fetched();
		wm.showTbButton(app, nav);
		NavButtonView btn = wm.getNavBtnView();
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) btn.getLayoutParams();
		// Nothing is stored yet, so the button starts at the right edge.
		assertEquals(wm.screenWidth, p.x);
		// The status bar height is taken off y during a drag.
		int top = btn.getStatusBarHeight(app);
		View icon = btn.getChildAt(0);

		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		// The window follows the touch minus the down point: x = 100 − 10 = 90 and y = 210 − 10 −
		// top.
		touch(icon, MotionEvent.ACTION_MOVE, 100, 210);
		assertEquals(90, p.x);
		assertEquals(200 - top, p.y);
		touch(icon, MotionEvent.ACTION_UP, 100, 210);
		// Released here, the button snaps to the left edge; the next release at x=250 snaps it to
		// the right edge.
		assertEquals(0, p.x);
		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		touch(icon, MotionEvent.ACTION_MOVE, 250, 110);
		touch(icon, MotionEvent.ACTION_UP, 250, 110);
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, p.x);
		// The stored y after the second drag is 110 − 10 − top.
		assertEquals(100 - top, PreferenceHelper.getNavY(app));

		wm.showTbButton(app, nav);
		btn = wm.getNavBtnView();
		p = (WindowManager.LayoutParams) btn.getLayoutParams();
		// Showing the button again uses the stored x and y.
		assertEquals(PreferenceHelper.getNavX(app), p.x);
		assertEquals(100 - top, p.y);

		// a tap with an item's image gone from the cache fetches the navigation again, which loads it
		new File(app.getFilesDir(), "tb_nav/news.png").delete();
		icon = btn.getChildAt(0);
		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		touch(icon, MotionEvent.ACTION_UP, 10, 10);
		Intent refetch = shadowOf(app).getNextStartedService();
		assertEquals(NavService.class.getName(), refetch.getComponent().getClassName());
		assertNull(bar());
		// The refetch loads the image and replaces the button, so it is looked up again.
		Robolectric.buildIntentService(NavService.class, refetch).create().handleIntent();
		idle();
		btn = wm.getNavBtnView();
		icon = btn.getChildAt(0);
		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		touch(icon, MotionEvent.ACTION_UP, 10, 10);
		assertNotNull(bar());
		// Opening the bar hides the button.
		assertEquals(View.GONE, btn.getVisibility());
	}

	@Test
	public void barHidesAfterFiveSecondsAndItemsOpenPagesOrLogOut() throws Exception {
		Navigation nav = fetched();
		wm.showTbButton(app, nav);
		wm.showNavigationBar(app, nav);
		NavigationView bar = bar();
		// The bar's content is animating as it comes in.
		assertNotNull(bar.getChildAt(0).getAnimation());
		assertEquals(Tools.dip2px(app, 62), bar.getViewHeight());
		// A bar built from a layout, without a Navigation, has no items.
		assertEquals(0, items(new NavigationView(app, (AttributeSet) null)).getChildCount());	// as from a layout
		// 5.5 s passes the bar's five-second hide, which removes it and shows the button again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertNull(bar());
		assertEquals(View.VISIBLE, wm.getNavBtnView().getVisibility());

		wm.showNavigationBar(app, nav);
		ViewGroup items = items(bar());
		items.getChildAt(1).performClick();
		assertOpened(PlatformMainActivity.class, "/web/forum");
		items.getChildAt(2).performClick();
		// This item asks first: its positive button is "Later", and the negative one opens the
		// news page in TabActivity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Read the news?", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertOpened(TabActivity.class, "/web/news");

		items.getChildAt(3).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Logout?", shadowOf(dialog).getMessage());
		// The button is hidden first, so that declining is seen to show it again.
		wm.setInvisibleTBIcon();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, wm.getNavBtnView().getVisibility());
		assertTrue(LoginUtil.getInstance().isLogin());
		items.getChildAt(3).performClick();
		// Confirming logs out and removes the button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(LoginUtil.getInstance().isLogin());
		assertNull(wm.getNavBtnView());
	}

	/**
	 * Builds an item whose dialog has the given number of buttons; only the button at index 3 has
	 * a url.
	 */
	private static String item(int position, int buttons) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < buttons; i++) {
			b.append(i == 0 ? "" : ",").append("{\"button_title\":\"B" + i + "\",\"type\":\"2\",\"button_url\":\""
					+ (i == 3 ? "/web/b3" : "") + "\"}");
		}
		return "{\"name\":\"I\",\"position\":" + position + ",\"image_url\":\"/img/i.png\",\"type\":\"0\",\"web_url\":\"\","
				+ "\"dialog\":{\"title\":\"T\",\"message\":\"M\",\"button\":[" + b + "]}}";
	}

	@Test
	public void itemDialogsLayOutOneThreeOrMoreButtons() throws Exception {
		// Items with 1, 3 and 5 buttons, then one of type "5" at position 4.
		Navigation nav = new Navigation(new JSONObject("{\"navigation_bg\":{\"pic_url\":\"/img/nav_bg.png\"},\"navigation\":[" + item(1, 1) + ","
				+ item(2, 3) + "," + item(3, 5) + ",{\"position\":4,\"type\":\"5\",\"web_url\":\"/web/x\"}]}"));
		wm.showTbButton(app, nav);
		wm.showNavigationBar(app, nav);
		ViewGroup items = items(bar());

		items.getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A single button goes in the neutral slot.
		assertEquals("B0", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		wm.setInvisibleTBIcon();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(View.VISIBLE, wm.getNavBtnView().getVisibility());

		items.getChildAt(1).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Three buttons fill negative, neutral and positive in order.
		assertEquals("B0", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("B1", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		assertEquals("B2", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

		items.getChildAt(2).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// More than three become a list, titled with the title and message joined as "T: M".
		assertEquals("T: M", list.getTitle().toString());
		assertEquals(5, list.getItems().length);
		// Index 3 is the button with a url.
		list.clickOnItem(3);
		idle();
		assertOpened(PlatformMainActivity.class, "/web/b3");

		// Starting an activity that nothing resolves now throws, so any start would fail the test.
		shadowOf(app).checkActivities(true);
		wm.setInvisibleTBIcon();
		items.getChildAt(3).performClick();	// a type the SDK does not know opens nothing
		assertNull(shadowOf(app).getNextStartedActivity());
		// The button is shown again even though nothing opened.
		assertEquals(View.VISIBLE, wm.getNavBtnView().getVisibility());
	}

	@Test
	public void webPagesShowUnderTitleBarFromStoredFrame() throws Exception {
		Intent intent = new Intent().putExtra("url", base + "/web/home");
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
		// With no stored frame, the title bar is GONE and the page still loads its url.
		assertEquals(View.GONE, root.getChildAt(0).getVisibility());
		((WebViewTitleBar) root.getChildAt(0)).setFrameOutside(new Frame(new JSONObject("{\"title\":\"Forum\"}")));
		assertEquals(base + "/web/home", shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());

		// A stored frame gives a visible title bar with the title, the text color and a back
		// image.
		PreferenceHelper.setTitleFrame(app, "{\"title\":\"Forum\",\"font_color\":\"#FF0000\",\"back\":\"/img/back.png\"}");
		PlatformMainActivity page = Robolectric.buildActivity(PlatformMainActivity.class, intent).setup().get();
		idle();
		root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		WebViewTitleBar titleBar = (WebViewTitleBar) root.getChildAt(0);
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		// These child indexes follow the title bar's layout.
		TextView title = (TextView) ((ViewGroup) titleBar.getChildAt(2)).getChildAt(1);
		assertEquals("Forum", title.getText().toString());
		// "#FF0000" parses to opaque red, 0xFFFF0000.
		assertEquals(0xFFFF0000, title.getCurrentTextColor());
		ViewGroup back = (ViewGroup) titleBar.getChildAt(1);
		assertNotNull(((CytalorImageView) back.getChildAt(0)).getDrawable());
		// The back button finishes the page.
		back.performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void imageViewLoadsCachesAndUsesCacheOffline() {
		CytalorImageView view = new CytalorImageView(app);
		// A relative url is resolved against the server, and the download is saved as
		// tb_nav/home.png.
		view.setImageUrl("/img/home.png");
		idle();
		assertNotNull(view.getDrawable());
		assertTrue(new File(app.getFilesDir(), "tb_nav/home.png").exists());

		// Offline, the cached home.png still loads, but the uncached forum.png gives no drawable.
		PlatformServer.stop();
		view = new CytalorImageView(app);
		view.setImageUrl("/img/home.png");
		idle();
		assertNotNull(view.getDrawable());
		view = new CytalorImageView(app);
		view.setImageUrl("/img/forum.png");
		idle();
		assertNull(view.getDrawable());
	}
}
