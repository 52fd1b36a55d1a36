/*
 * Exercises Bubble together with its SDK stubs. Facebook sharing either starts login or shows a
 * feed dialog. WeChat presence is checked through the package manager before web and image shares.
 * At start, Bubble runs tracking, GCM registration and campaign reporting parsed from the launch
 * URI. Results are read from the started intents, dialogs, toasts and the stubs' recorded lists.
 */
package hk.jalnedor.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.avazu.tracking.AvazuTracking;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.jalnedor.dev.plugins.Cytalor;
import net.jalnedor.dev.plugins.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BubbleSdkTest {
	/**
	 * Runs every task that is due on the main looper.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A non-null URI is passed as a VIEW intent so Bubble can read campaign parameters from it;
	 * null uses Robolectric's default intent.
	 */
	static Bubble start(String uri) {
		return Robolectric.buildActivity(Bubble.class, uri == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
				.setup().get();
	}

	/**
	 * Searches depth-first for the first WebView, since the dialog's web view is nested inside its
	 * decor view.
	 */
	static WebView findWeb(View v) {
		if (v instanceof WebView) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = findWeb(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	@Test
	public void facebookShareWithoutSessionStartsLoginAndLifecycleRuns() {
		ActivityController<Bubble> c = Robolectric.buildActivity(Bubble.class).setup();
		// With no open session, sharing starts Facebook's `LoginActivity` for a result.
		Bubble.shareFacebook("n", "c", "d", "http://l/", "http://p/", "ok", "no");
		idle();
		ShadowActivity.IntentForResult r = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), r.intent.getComponent().getClassName());
		shadowOf(c.get()).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		// A cancelled login followed by a full lifecycle round must complete without throwing;
		// nothing more is asserted.
		c.pause().saveInstanceState(new Bundle()).stop().start().resume();
		idle();
	}

	@Test
	public void facebookFeedDialogWithOpenSessionAndCancel() {
		Bubble b = start(null);
		// An open session with a test token makes sharing show the feed dialog instead of login.
		Session.openActiveSessionWithAccessToken(b, AccessToken.createFromExistingAccessToken("tok", null, null,
				AccessTokenSource.TEST_USER, null), null);
		idle();
		Bubble.shareFacebook("Gems", "Cap", "Desc", "http://l/", "http://p/", "ok", "no");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		String url = shadowOf(findWeb(d.getWindow().getDecorView())).getLastLoadedUrl();
		for (String f : new String[] { "dialog/feed", "name=Gems", "caption=Cap", "description=Desc", "link=http" })
			assertTrue(url, url.contains(f));
		d.cancel();
		idle();
		// Cancelling shows the last argument as a toast and closes the session.
		assertEquals("no", ShadowToast.getTextOfLatestToast());
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void weChatPresentAndAbsent() throws Exception {
		Field api = SdkManager.class.getDeclaredField("api");
		api.setAccessible(true);
		// Clears the static `api` so the checks start without one.
		api.set(null, null);
		Bubble b = start(null);
		assertFalse(Cytalor.isWXAppInstalled());
		assertFalse(Cytalor.isWXAppSupportApi());
		PackageInfo p = new PackageInfo();
		p.packageName = "com.tencent.mm";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		p.applicationInfo.metaData = new Bundle();
		// The version in the metadata passes the support check.
		p.applicationInfo.metaData.putInt(IWXAPI.SDK_VERSION_KEY, 0x21020001);
		shadowOf(b.getPackageManager()).installPackage(p);
		assertTrue(Cytalor.isWXAppInstalled());
		assertTrue(Cytalor.isWXAppSupportApi());

		Cytalor.shareWebToWX("T", "D", "http://u/", 1);
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals("com.tencent.mm", i.getComponent().getPackageName());
		assertEquals("T D http://u/ 1", i.getStringExtra("title") + " " + i.getStringExtra("description") + " "
				+ i.getStringExtra("webpageUrl") + " " + i.getIntExtra("scene", -1));
		byte[] t = i.getByteArrayExtra("thumbData");
		// The web share carries its thumbnail as image bytes that decode to 150x150.
		Bitmap thumb = BitmapFactory.decodeByteArray(t, 0, t.length);
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());

		File img = new File(b.getCacheDir(), "shot.png");
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(img));
		SdkManager.getInstance().sendImgToWx("t", img.getPath(), 0);
		i = shadowOf(b).getNextStartedActivity();
		// The image share passes the file path rather than image bytes.
		assertEquals(img.getPath(), i.getStringExtra("imagePath"));
		assertEquals(0, i.getIntExtra("scene", -1));
	}

	@Test
	public void trackingAtStartCampaignAndEvents() {
		// The stubs' counters are reset so only this start is counted.
		AppsFlyerLib.trackings = 0;
		AvazuTracking.goals.clear();
		Bubble b = start("http://ad.example.com/x?utm_source=news&utm_medium=mail&utm_campaign=spring");
		assertEquals(1, AppsFlyerLib.trackings);
		// Avazu records one goal, `com.bsss.gemshooterapken:-1`.
		assertEquals(Arrays.asList("com.bsss.gemshooterapken:-1"), AvazuTracking.goals);
		assertEquals("com.google.android.c2dm.intent.REGISTER",
				shadowOf(b.getApplication()).getNextStartedService().getAction());
		Map<String, String> m = new HashMap<String, String>();
		// The utm_source, utm_medium and utm_campaign values are sent as &cs, &cm and &cn.
		m.put("&t", "appview");
		m.put("&cs", "news");
		m.put("&cm", "mail");
		m.put("&cn", "spring");
		assertEquals(m, EasyTracker.sent.get(EasyTracker.sent.size() - 1));
		start("http://ad.example.com/x?a=1");
		// Without utm parameters, the source is the host, the medium is "referral", and no
		// campaign is sent.
		m.remove("&cn");
		m.put("&cs", "ad.example.com");
		m.put("&cm", "referral");
		assertEquals(m, EasyTracker.sent.get(EasyTracker.sent.size() - 1));
		start(null);
		// With no URI, only the hit type is sent.
		assertEquals("{&t=appview}", EasyTracker.sent.get(EasyTracker.sent.size() - 1).toString());

		// One event goes to both trackers: as an event hit, and as "category=action".
		Cytalor.eventTrack("cat", "act", "lbl");
		m = EasyTracker.sent.get(EasyTracker.sent.size() - 1);
		assertEquals("event cat act lbl", m.get("&t") + " " + m.get("&ec") + " " + m.get("&ea") + " " + m.get("&el"));
		assertEquals("cat=act", AppsFlyerLib.sent.get(AppsFlyerLib.sent.size() - 1));
	}
}
