/*
 * Tests the static entry points the game calls on a running Bubble. Web views are placed, resized,
 * loaded with cookies, and closed by icon, back or client callback. Calls back to the game are
 * recorded in `NativeGame.calls` and compared in order. Other tests cover the quit toast, the SMS
 * share intent, the delayed reminder notification and the device id from `getUUId`.
 */
package hk.jalnedor.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.bsss.gemshooterapken.R;

import java.time.Duration;
import java.util.Arrays;

import nativegame.NativeGame;
import net.jalnedor.dev.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The game's entry points on a running Bubble: the web view, shares, reminder, device id. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BubbleEntryTest {
	Bubble b;

	@Before
	public void setUp() {
		NativeGame.reset();
		NativeGame.startStage = true; // no login on resume: only the calls of the job are recorded
		b = Robolectric.buildActivity(Bubble.class).setup().get();
	}

	WebView web() {
		// Returns null once the web view has been removed, which `assertClosed` relies on.
		return b.findViewById(R.id.web);
	}

	String lp() {
		// Formats the layout as "x,y,width,height".
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) web().getLayoutParams();
		return p.x + "," + p.y + "," + p.width + "," + p.height;
	}

	void assertClosed(String... calls) {
		// Idling first lets posted removal run. Afterwards only the game's one content child is
		// left, and the recorded calls must match exactly, in order.
		ShadowLooper.idleMainLooper();
		assertNull(web());
		assertEquals(1, ((ViewGroup) b.findViewById(android.R.id.content)).getChildCount());
		assertEquals(Arrays.asList(calls), NativeGame.calls);
	}

	@Test
	public void displayWebViewPlacesPageSetsCookiesAndSendsWidthInDp() {
		// The cookie text is in Netscape format: tab-separated lines among a header, a blank line
		// and a comment line. Both cookie lines take effect.
		Bubble.displayWebView(10, 20, 720, 400, "http://h.example.com/p?a=1",
				"# Netscape HTTP Cookie File\n\nh.example.com\tFALSE\t/\tFALSE\t0\tsid\tabc\n#x\nh.example.com\tFALSE\t/\tFALSE\t0\tu\t7\n");
		assertEquals("10,20,720,400", lp());
		// 720 px at xhdpi (density 2) is 360 dp. It is appended with '&' because the URL already
		// has a query.
		assertEquals("http://h.example.com/p?a=1&w=360.0", shadowOf(web()).getLastLoadedUrl());
		String c = CookieManager.getInstance().getCookie("http://h.example.com/p");
		assertTrue(c, c.contains("sid=abc") && c.contains("u=7"));
		Bubble.loadUrl("http://h.example.com/q?b=2");
		assertEquals("http://h.example.com/q?b=2&w=360.0", shadowOf(web()).getLastLoadedUrl());
		// The arguments are taken as width, height, x, y, so 300, 200, 5, 6 lay out as
		// "5,6,300,200".
		Bubble.updateWebViewSize(300, 200, 5, 6);
		assertEquals("5,6,300,200", lp());
	}

	@Test
	public void closeIconShowsAfterHalfSecondAndClosesTellingGame() {
		Bubble.displayWebViewWithCloseIcon(100, 100, 800, 600, "http://x/", "");
		// The close-icon variant loads the URL without the width parameter.
		assertEquals("http://x/", shadowOf(web()).getLastLoadedUrl());
		ViewGroup parent = (ViewGroup) web().getParent();
		View close = parent.getChildAt(parent.getChildCount() - 1);
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) close.getLayoutParams();
		// The 60 px icon is centred on the view's corner: 100 − 60 / 2 = 70.
		assertEquals("70,70,60", p.x + "," + p.y + "," + p.width);
		assertEquals(View.GONE, close.getVisibility());
		// The icon stays GONE until 500 ms of looper time have passed.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertClosed("webViewClosed");
	}

	@Test
	public void backGoesBackInHistoryElseCloses() {
		// With no web view open, back leaves the activity running.
		b.onBackPressed();
		assertFalse(b.isFinishing());
		Bubble.displayWebView(0, 0, 100, 100, "http://x/?a", "");
		shadowOf(web()).setCanGoBack(true);
		b.onBackPressed();
		// When there is history, back calls `goBack` once instead of closing.
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		shadowOf(web()).setCanGoBack(false);
		Bubble.webBack();
		assertClosed("webViewClosed");
	}

	@Test
	public void webClientShowsProgressAndClosesOnRefusalOrError() {
		Bubble.displayWebView(0, 0, 100, 100, "http://x/?a", "");
		WebView w = web();
		WebViewClient c = shadowOf(w).getWebViewClient();
		View bar = b.findViewById(R.id.progressbar);
		c.onPageStarted(w, "http://x/", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.INVISIBLE, w.getVisibility());
		c.onPageFinished(w, "http://x/");
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, w.getVisibility());
		// The stub refuses this URL. Loading it is intercepted, the game is asked about it, and
		// the view closes.
		NativeGame.refusedUrls.add("http://bad/");
		NativeGame.calls.clear();
		assertTrue(c.shouldOverrideUrlLoading(w, "http://bad/"));
		assertClosed("webViewshouldStartLoadWithRequest(http://bad/)", "webViewClosed");

		Bubble.displayWebView(0, 0, 100, 100, "http://x/?a", "");
		NativeGame.calls.clear();
		// Error −2 is `WebViewClient.ERROR_HOST_LOOKUP`. The view closes with only
		// `webViewdidFailLoadWithError` reported; no `webViewClosed` follows.
		shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "lookup", "http://x/");
		assertClosed("webViewdidFailLoadWithError");
	}

	@Test
	public void quitToastSmsReminderAndUuid() throws Exception {
		Bubble.quitConfirm("Bye?");
		assertEquals("Bye?", ShadowToast.getTextOfLatestToast());

		Bubble.SmsShare("Join me");
		Intent i = null;
		// The SMS intent is started off the main thread, so the test polls up to 200 × 10 ms.
		for (int n = 0; i == null && n < 200; n++, Thread.sleep(10))
			i = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " vnd.android-dir/mms-sms Join me",
				i.getAction() + " " + i.getType() + " " + i.getStringExtra("sms_body"));

		// The reminder is not delivered at once: the first idle records nothing, and the test then
		// polls for up to about 3 s.
		Bubble.scheduleReminder("pvp", "Fight!", 1);
		ShadowLooper.idleMainLooper();
		assertTrue(NativeGame.calls.isEmpty());
		for (int n = 0; NativeGame.calls.isEmpty() && n < 300; n++, Thread.sleep(10))
			ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("presentPvpReminder"), NativeGame.calls);
		Notification no = shadowOf(b.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Smash Stone Fight!", no.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
				+ no.extras.getCharSequence(Notification.EXTRA_TEXT));

		shadowOf(b.getSystemService(TelephonyManager.class)).setDeviceId("35");
		Settings.Secure.putString(b.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
		long t0 = System.currentTimeMillis();
		// The id is a 22-character `IdHash` of "v" + device id + Android id, followed by the
		// current time in milliseconds.
		String u = Bubble.getUUId();
		long t = Long.parseLong(u.substring(22));
		assertEquals(Util.IdHash("v35a1"), u.substring(0, 22));
		assertTrue(t >= t0 && t <= System.currentTimeMillis());
	}
}
