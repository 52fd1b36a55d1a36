/*
 * Runs the game's purchase flow under Robolectric against PlatformServer. It records what reaches
 * the game in NativeGame.calls, the analytics hits in EasyTracker.sent and AppsFlyerLib.sent, and
 * the consumed tokens in PlayBillingService.consumed. Each test starts the game and logs in, buys
 * a product, feeds back a result and then checks the server requests and those records. The tests
 * cover a paid purchase, an unpaid or refused one with its resend, a device without the billing
 * service, and the third-party pay page.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.google.analytics.tracking.android.EasyTracker;
import com.bsss.gemshooterapken.R;

import googleplay.PlayBillingService;
import hk.jalnedor.bubble.Bubble;
import nativegame.NativeGame;
import net.jalnedor.dev.Util;
import net.jalnedor.dev.plugins.Cytalor;
import platformserver.PlatformServer;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private Application app;
	private Bubble bubble;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run on the calling thread, so each request has finished before the next
		// statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PlatformServer.start();
		// Clears what earlier tests left on the server and in the recorders.
		PlatformServer.reset();
		NativeGame.reset();
		AppsFlyerLib.sent.clear();
		EasyTracker.sent.clear();
		PlayBillingService.consumed.clear();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the game (with or without Google Play's billing service), the SDK and the login. */
	private void start(boolean billing) {
		if (billing) {
			// Without this the billing service is absent, as in the no-billing test.
			PlayBillingService.install(app);
		}
		bubble = Robolectric.buildActivity(Bubble.class).setup().get();
		Cytalor.init();
		Cytalor.login();
		// Lets the posted login results run before the game's call list is cleared.
		idle();
		NativeGame.calls.clear();
		// The empty loop drains every activity the start opened, so purchase sees only the one it
		// opens.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Buys the product; returns Google Play's purchase screen intent the SDK opened. */
	private Intent purchase(String productId) {
		Cytalor.purchase(productId);
		idle();
		// Null when no activity was started.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The test's own answer from Google Play: the purchase screen's order paid. */
	private void pay(Intent screen, String token) {
		// The order id is the screen's developerPayload and productId its sku, so the reply
		// matches the order the SDK made.
		String json = "{\"orderId\":\"" + screen.getStringExtra("developerPayload")
				+ "\",\"packageName\":\"com.bsss.gemshooterapken\",\"productId\":\""
				+ screen.getStringExtra("sku") + "\",\"purchaseToken\":\"" + token + "\"}";
		// Returned under request code 10001 with RESPONSE_CODE 0, which means OK, and a signature
		// derived from the token, e.g. "sig-tok1".
		shadowOf(bubble).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig-" + token));
		idle();
	}

	private PlatformServer.Request last(String path) {
		PlatformServer.Request found = null;
		for (PlatformServer.Request r : PlatformServer.requests) {
			// Keeps the last match; null if the path was never requested.
			found = r.path.equals(path) ? r : found;
		}
		return found;
	}

	@Test
	public void paidPurchaseIsPostedReportedAndConsumed() {
		start(true);
		Intent screen = purchase("gems_100");
		// The order is posted before the screen opens, with the product as pay_id.
		assertEquals("gems_100", last("/sdk/order").params.get("pay_id"));
		pay(screen, "tok1");
		Map<String, String> post = last("/sdk/payment").params;
		assertEquals(screen.getStringExtra("developerPayload"), post.get("order_id"));
		assertEquals("sig-tok1", post.get("signture"));
		// The game hears the price, then the payment, then the dialog, in this order.
		assertEquals(Arrays.asList("setCurrentPaidPrice(0.99)", "onPay", "setPurchaseDialog(Purchase Succeed!)"),
				NativeGame.calls);
		// The newest hit is the item hit for this order.
		Map<String, String> item = EasyTracker.sent.get(EasyTracker.sent.size() - 1);
		assertEquals("item", item.get("&t"));
		assertEquals(post.get("order_id"), item.get("&ti"));
		assertEquals("gems_100 pack", item.get("&in"));
		assertEquals("0.99", item.get("&ip"));
		assertEquals("USD", AppsFlyerLib.currencyCode);
		assertEquals(Arrays.asList("purchase=0.99"), AppsFlyerLib.sent);
		// The token is consumed only once the platform has taken the payment.
		assertEquals(Arrays.asList("tok1"), PlayBillingService.consumed);
	}

	@Test
	public void unpaidOrRefusedPurchaseFailsAndRefusedPostIsResent() {
		start(true);
		// Google Play's own purchase screen answers: nothing paid, nothing posted.
		Intent screen = purchase("gems_100");
		// The purchase screen's own activity answers, and its result is passed back unchanged.
		Activity play = Robolectric.buildActivity(PlayBillingService.PurchaseActivity.class, screen).setup().get();
		shadowOf(bubble).callOnActivityResult(10001, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		idle();
		assertEquals(Arrays.asList("setPurchaseDialog(Purchase Failed!)"), NativeGame.calls);
		// An unpaid result posts nothing.
		assertEquals(null, last("/sdk/payment"));

		// Paid, but the platform refuses the post: failed, saved, resent at once and kept.
		NativeGame.calls.clear();
		PlatformServer.refusePayment = true;
		pay(purchase("gems_100"), "tok2");
		assertEquals(Arrays.asList("setPurchaseDialog(Purchase Failed!)"), NativeGame.calls);
		// A refused post leaves the purchase unconsumed.
		assertTrue(PlayBillingService.consumed.isEmpty());
		// The record is stored in tbg_payment in the app's data directory, next to files.
		File dir = new File(bubble.getFilesDir().getParent(), "tbg_payment");
		assertEquals(1, dir.list().length);
		// Cleared so the check below sees only requests from the next init.
		PlatformServer.requests.clear();

		// The SDK's next start resends it; the platform takes it now and the record goes.
		PlatformServer.refusePayment = false;
		// A fresh init resends each saved record.
		Cytalor.init();
		idle();
		assertEquals("sig-tok2", last("/sdk/payment").params.get("signture"));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void purchaseWithoutBillingServiceFails() {
		start(false);
		assertFalse(Util.isBillingAvailable());
		// Without billing no screen opens and the game hears a failure.
		assertEquals(null, purchase("gems_100"));
		assertEquals(Arrays.asList("setPurchaseDialog(Purchase Failed!)"), NativeGame.calls);
		PlayBillingService.install(app);
		// Availability follows the service installed after start.
		assertTrue(Util.isBillingAvailable());
	}

	@Test
	public void thirdPartyPayPageReportsAndCloses() throws Exception {
		// With this pay type, purchase opens PlatformMainActivity on the pay page instead of the
		// purchase screen.
		PlatformServer.payType = "1";
		start(true);
		Intent intent = purchase("gems_100");
		assertEquals(PlatformMainActivity.class.getName(), intent.getComponent().getClassName());
		String url = intent.getStringExtra("url");
		// The page is the server's /pay/3rd with a query.
		assertTrue(url, url.startsWith(app.getString(R.string.cytalor_server) + "/pay/3rd?"));
		PlatformMainActivity page = Robolectric.buildActivity(PlatformMainActivity.class, intent).setup().get();
		// The user follows the pay page's link; the page reaches the result.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(new URL(url).openStream().readAllBytes()));
		assertTrue(m.find());
		String done = app.getString(R.string.cytalor_server) + m.group(1);
		assertTrue(done, done.contains("product_id=gems_100"));
		// Reports the result URL as loaded in the page's WebView.
		shadowOf(page.mWebView).getWebViewClient().onPageFinished(page.mWebView, done);
		idle();
		assertTrue(page.isFinishing());
		// This path reports the price and payment but shows no purchase dialog.
		assertEquals(Arrays.asList("setCurrentPaidPrice(0.99)", "onPay"), NativeGame.calls);
		assertEquals(Arrays.asList("purchase=0.99"), AppsFlyerLib.sent);
		assertEquals("USD", AppsFlyerLib.currencyCode);
	}
}
