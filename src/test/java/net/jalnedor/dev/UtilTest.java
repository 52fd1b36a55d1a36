/*
 * Tests the helpers in `Util` and a few plugin utilities on a running Bubble at xhdpi (320 dpi).
 * They cover the id hash encoding, clipboard and audio state, URL opening with browser preference,
 * model checks, software layers, storage choice by free space, the dialog background, toasts, and
 * the tags and levels used by L's logging overloads.
 */
package net.jalnedor.dev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.bsss.gemshooterapken.R;
import com.cytalor.platform.drawable.DrawableCreater;

import hk.jalnedor.bubble.Bubble;

import java.io.File;
import java.math.BigInteger;

import net.jalnedor.dev.plugins.L;
import net.jalnedor.dev.plugins.SdkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UtilTest {
	Bubble b;

	@Before
	public void setUp() {
		b = Robolectric.buildActivity(Bubble.class).setup().get();
	}

	@Test
	public void idHashEncodesMd5SixBitsPerCharacter() {
		// MD5("abc"), padded with 4 zero bits to 132 bits, read as 22 groups of 6 bits.
		BigInteger n = new BigInteger("900150983cd24fb0d6963f7d28e17f72", 16).shiftLeft(4);
		// Each 6-bit group is an index into this 64-character alphabet.
		String digits = "abcdefghijklmnopqrstuvwxyz0123456789-_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < 22; k++)
			s.append(digits.charAt(n.shiftRight(126 - 6 * k).intValue() & 63));
		assertEquals(s.toString(), Util.IdHash("abc"));
	}

	@Test
	public void deviceUtilities() throws Exception {
		Util.copyToClipboard("code7");
		assertEquals("code7", ((ClipboardManager) b.getSystemService(ClipboardManager.class)).getText().toString());
		// The result is an int, 0 or 1, that follows `AudioManager.isMusicActive`.
		assertEquals(0, Util.isAudioPlaying());
		shadowOf(b.getSystemService(AudioManager.class)).setIsMusicActive(true);
		assertEquals(1, Util.isAudioPlaying());
		// A missing file gives a duration of 0.
		assertEquals(0, Util.getSoundDuration("/no/such.mp3"));
		assertEquals(320, Util.getDensityDpi());

		// With no activity able to handle the intent, starting one fails, so `openUrl` reports
		// false.
		shadowOf(b.getApplication()).checkActivities(true);
		assertFalse(Util.openUrl("http://x/"));
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("http");
		for (String browser : new String[] { "org.example.browser", "com.android.browser" }) {	// another, then the stock one
			ComponentName c = new ComponentName(browser, browser + ".BrowserActivity");
			shadowOf(b.getPackageManager()).addActivityIfNotPresent(c);
			shadowOf(b.getPackageManager()).addIntentFilterForActivity(c, f);
			assertTrue(Util.openUrl("http://x/"));
			// The started intent resolves to the browser just added. Once the stock browser
			// exists, it is chosen over the other one.
			assertEquals(c, shadowOf(b).getNextStartedActivity().resolveActivity(b.getPackageManager()));
		}

		ShadowBuild.setModel("Pixel");
		assertFalse(Util.hasVideoProblem());
		ShadowBuild.setModel("GT-I9100");
		assertTrue(Util.hasVideoProblem());

		View v = new View(b);
		// Returns true after setting a software layer, and false when `setLayerType` throws.
		assertTrue(Util.disableHardwareAcceleration(v));
		assertEquals(View.LAYER_TYPE_SOFTWARE, v.getLayerType());
		assertFalse(Util.disableHardwareAcceleration(new View(b) {
			public void setLayerType(int type, Paint p) {
				throw new IllegalStateException();
			}
		}));
	}

	@Test
	public void chooseStorageLocation() {
		File ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		// 256 blocks of 4 KiB are 1 MB: internal 30 MB free, external 100 MB.
		ShadowStatFs.registerStats(b.getFilesDir(), 100000, 7680, 7680);
		ShadowStatFs.registerStats(ext, 100000, 25600, 25600);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 20 MB fits in the internal 30 MB. The empty string stands for that choice.
		assertEquals("", Util.chooseStorageLocation(20));
		// 50 MB exceeds the internal 30 MB, and external storage has 100 MB, so the external path
		// is returned.
		assertEquals(ext.getPath(), Util.chooseStorageLocation(50));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// When external storage is unmounted the empty string comes back, even though internal
		// storage lacks the space.
		assertEquals("", Util.chooseStorageLocation(50));
	}

	@Test
	public void dialogBackgroundAndToasts() {
		GradientDrawable d = (GradientDrawable) DrawableCreater.createDialogBackground(b);
		assertEquals(Color.WHITE, d.getColor().getDefaultColor());
		assertEquals(16f, d.getCornerRadius(), 0.5f);
		SdkManager.getInstance().toastShow("hey", b);
		assertEquals("hey", ShadowToast.getTextOfLatestToast());
		SdkManager.getInstance().toastShow(R.string.app_name, b);
		assertEquals(b.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lLogsEachOverloadAtItsLevel() {
		L.setDebug(true);
		ShadowLog.clear();
		L.i("m"); L.d("m"); L.e("m"); L.v("m");
		L.i(L.class, "m"); L.d(L.class, "m"); L.e(L.class, "m"); L.v(L.class, "m");
		L.i("t", "m"); L.d("t", "m"); L.e("t", "m"); L.v("t", "m");
		// Calls with no tag log under "ucube ", class calls append ":" and the class name, and tag
		// calls append ":" and the tag.
		String tags[] = { "ucube ", "ucube :" + L.class.getName(), "ucube :t" };
		int[] levels = { Log.INFO, Log.DEBUG, Log.ERROR, Log.VERBOSE };
		for (String tag : tags)
			for (int k = 0; k < 4; k++)
				assertEquals(tag, levels[k], ShadowLog.getLogsForTag(tag).get(k).type);
	}
}
