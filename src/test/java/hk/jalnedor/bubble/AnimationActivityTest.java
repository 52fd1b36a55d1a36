/*
 * Tests the card animations that Bubble's static start calls open in AnimationActivity. Each test
 * issues a start call, then `open()` takes the started-for-result intent and builds the activity
 * from it. From there the test drives the activity through the video's prepared and completion
 * listeners, seeks, taps and lifecycle steps. The shared `mp` list and `playing()` turn the sound
 * state into a digit string, and `images()` counts the visible card views. The Choreographer is
 * paused, so view animations advance only through `frames()`. The video timer reports back from
 * another thread, so `at()` polls until its effect shows.
 */
package hk.jalnedor.bubble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bsss.gemshooterapken.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativegame.NativeGame;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Card animations opened from Bubble, driven by video time, taps and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AnimationActivityTest {
	List<MediaPlayer> mp = new ArrayList<>();	// in creation order: music, each non-empty sound, the video's
	Bubble b;
	Intent req;
	ActivityController<AnimationActivity> c;
	AnimationActivity a;
	VideoView v;
	String img, snd, video;

	@Before
	public void setUp() throws Exception {
		NativeGame.reset();
		ReflectionHelpers.setStaticField(net.jalnedor.dev.Util.class, "sIsProblemModel", -1);	// music plays on this model
		ShadowChoreographer.setPaused(true);	// frames only as the clock moves, see frames()
		// Every player reports a 60-second duration and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each player is appended as it is created, which gives every digit of `playing()` a fixed
		// slot.
		ShadowMediaPlayer.setCreateListener((p, s) -> mp.add(p));
		b = Robolectric.buildActivity(Bubble.class).setup().get();
		// A real 20x30 PNG is written so that the image paths passed to the start calls decode to
		// a bitmap.
		img = new File(b.getFilesDir(), "c.png").getPath();
		try (FileOutputStream o = new FileOutputStream(img)) {
			Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		snd = new File(b.getFilesDir(), "s.ogg").getPath();
		video = new File(b.getFilesDir(), "v.mp4").getPath();
		// The sound and video files are left empty; only their paths are used.
		new FileOutputStream(snd).close();
		new FileOutputStream(video).close();
	}

	void open() {
		// Players from an earlier run are dropped, so slot 0 is the first player the new activity
		// creates.
		mp.clear();
		// With 15 ms steps, 100 ms is seven steps (105 ms), which lets Bubble's start call run on
		// the main looper before the started activity is read.
		frames(100);
		ShadowActivity.IntentForResult r = shadowOf(b).getNextStartedActivityForResult();
		assertEquals(54321, r.requestCode);
		req = r.intent;
		a = (c = Robolectric.buildActivity(AnimationActivity.class, req).setup()).get();
		v = a.findViewById(R.id.vv);
	}

	/** Video prepared: sized to the width, centred, started, skip text shown. */
	void prepare(String skip) {
		// The shadow never prepares by itself, so the test fires the listener. The MediaPlayer
		// made here is also recorded by the create listener, which makes it the last slot, "the
		// video's player".
		shadowOf(v).getOnPreparedListener().onPrepared(new MediaPlayer());
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
		// The video fills the 320 width, and the resulting 568 height is centred on the 480-high
		// area given to the start call: (480 − 568) / 2 = −44.
		assertEquals("0,-44,320,568", p.x + "," + p.y + "," + p.width + "," + p.height);
		assertTrue(v.isPlaying());
		assertEquals(skip, ((android.widget.Button) a.findViewById(R.id.skip)).getText().toString());
	}

	/** Draws a frame each 15 ms for ms. */
	void frames(int ms) {
		// The time is rounded up to whole 15 ms steps. For example, 100 gives 7 idles.
		for (int t = 0; t < ms; t += 15)
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(15));
	}

	/** Video time ms; waits until the timer's step shows. */
	void at(int ms) throws InterruptedException {
		// Before the seek, the player digits plus the visible image count are captured as a
		// snapshot. The loop ends when that string changes, or after 300 tries of about 10 ms
		// each. A timeout returns silently, and the next assertion reports it.
		String s = playing() + images().size();
		v.seekTo(ms);
		for (int i = 0; i < 300 && s.equals(playing() + images().size()); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));	// another thread's post runs once the clock moves
		}
	}

	void tap() {
		// The down event lands at (0,0), away from the skip label. It goes straight to
		// `onTouchEvent`, so only the activity's general tap handling sees it.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	void videoEnds() {
		shadowOf(v).getOnCompletionListener().onCompletion(null);
	}

	/**
	 * Each player yields one character, in creation order: 1 while playing, 0 otherwise.
	 */
	String playing() {
		String s = "";
		for (MediaPlayer p : mp)
			s += p.isPlaying() ? 1 : 0;
		return s;
	}

	/**
	 * Only visible ImageViews that share the video's parent are counted, so hidden card views are
	 * skipped.
	 */
	List<ImageView> images() {
		List<ImageView> l = new ArrayList<>();
		ViewGroup root = (ViewGroup) v.getParent();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof ImageView && root.getChildAt(i).getVisibility() == View.VISIBLE)
				l.add((ImageView) root.getChildAt(i));
		return l;
	}

	@Test
	public void gachaFollowsVideoTimeHaltsWhilePausedAndHandsMusicBack() throws Exception {
		// The music position set here is sent to the activity as the `musicPosition` extra.
		Cocos2dxHelper.getCocos2dMusic().setCurrentPosition(1234);
		// The ';'-separated lists are split into the resources and sounds arrays. A trailing ';'
		// adds an empty last entry, as the "" items asserted below show.
		Bubble.startGachaAnimation(0, 0, 320, 480, true, video, snd, "Skip", img + ";" + img, img + ";", snd + ";",
				snd, snd, snd, snd);
		open();
		assertEquals("gacha", req.getStringExtra("type"));
		assertEquals(Arrays.asList("Skip", img, img, img, ""), Arrays.asList(req.getStringArrayExtra("resources")));
		assertEquals(Arrays.asList(snd, snd, snd, snd, snd, ""), Arrays.asList(req.getStringArrayExtra("sounds")));
		assertEquals(1234, req.getIntExtra("musicPosition", 0));
		prepare("Skip");
		// music, cues 0-1, reveal 2, start 3, voice 0 (voice 1 empty), the video's player
		assertEquals("1000100", playing());
		at(1900);
		assertEquals("1100100", playing());
		at(3000);
		assertEquals("1110100", playing());
		// At 3000 ms cue 2 has started, but no card is shown yet.
		assertEquals(0, images().size());
		at(5500);
		assertEquals("1111110", playing());
		ImageView card = images().get(0);
		assertEquals(2, images().size());	// card and rare badge
		// A back press during the reveal is ignored just as the tap is, so the same card stays.
		a.onBackPressed();
		tap();	// skipping is allowed again only once the reveal ends
		assertFalse(a.isFinishing());
		assertSame(card, images().get(0));

		// Pausing stops every player, including the music. Then 2000 ms of frames still leaves the
		// card animation unfinished.
		c.pause();
		assertEquals("0000000", playing());
		frames(2000);
		assertFalse(card.getAnimation().hasEnded());
		c.resume();
		assertEquals("1111110", playing());
		frames(1000);
		// After resume, 1000 more ms finish the animation, so the time spent paused did not count
		// toward it.
		assertTrue(card.getAnimation().hasEnded());

		tap();	// the second card; its voice is empty
		assertEquals("1001000", playing());
		assertEquals(1, images().size());
		assertNotSame(card, images().get(0));
		// Moving to the second card leaves the video position unchanged.
		assertEquals(5500, v.getCurrentPosition());
		frames(1000);
		tap();
		assertFalse(a.isFinishing());	// the video plays on
		videoEnds();
		tap();
		assertTrue(a.isFinishing());
		Intent ret = shadowOf(a).getResultIntent();
		int pos = ret.getIntExtra("musicPosition", 0);
		// The position handed back is past the 1234 sent, because the music played during the
		// animation.
		assertTrue(pos > 1234);
		// Delivering the result to Bubble sets its music to the returned position and reports
		// `animationFinished` to the game.
		shadowOf(b).receiveResult(req, 0, ret);
		shadowOf(getMainLooper()).idle();
		assertEquals(pos, Cocos2dxHelper.getCocos2dMusic().getCurrentPosition());
		assertTrue(NativeGame.calls.contains("animationFinished"));
	}

	@Test
	public void gachaTapSkipsToFirstCardThenOneATapAndBackEndsWithoutMusic() throws Exception {
		Cocos2dxHelper.getCocos2dMusic().setCurrentPosition(777);
		// With the music flag false and an empty sound, no `musicPosition` extra is sent and no
		// music player is created, which leaves five slots.
		Bubble.startGachaAnimation(0, 0, 320, 480, false, video, "", "Skip", img + ";" + img, ";", "", snd, snd, snd, snd);
		open();
		assertFalse(req.hasExtra("musicPosition"));
		prepare("Skip");
		at(1900);
		assertEquals("10010", playing());	// cue 0, start sound 3
		View skip = a.findViewById(R.id.skip);
		int[] place = new int[2];
		skip.getLocationInWindow(place);
		// The tap is aimed at the centre of the skip label in window coordinates and goes through
		// `dispatchTouchEvent`, so the label receives it rather than the activity.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, place[0] + skip.getWidth() / 2,
				place[1] + skip.getHeight() / 2, 0));	// a tap on the skip label
		assertEquals("00100", playing());	// cues stopped, the reveal sound
		assertEquals(1, images().size());	// no badge
		// Skipping jumps the video to 5500 ms, the same time the first test reaches with
		// `at(5500)`.
		assertEquals(5500, v.getCurrentPosition());
		frames(1000);
		tap();
		frames(1000);
		// Back is ignored until the video has ended.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		videoEnds();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getResultIntent());
		shadowOf(b).receiveResult(req, 0, null);
		shadowOf(getMainLooper()).idle();
		// With no result intent, Bubble keeps the 777 position it had.
		assertEquals(777, Cocos2dxHelper.getCocos2dMusic().getCurrentPosition());
		assertTrue(NativeGame.calls.contains("animationFinished"));
	}

	@Test
	public void composeAndEvolveRevealAtTheirVideoTimes() throws Exception {
		Bubble.startComposeAnimation(0, 0, 320, 480, true, video, "", "Skip", img, img, snd, snd);
		open();
		assertEquals("compose", req.getStringExtra("type"));
		prepare("Skip");
		assertEquals(0, images().size());
		// The composed card and its badge appear at 2800 ms of video time.
		at(2800);
		assertEquals("110", playing());	// effect and voice
		assertEquals(2, images().size());
		frames(1000);
		videoEnds();
		tap();
		assertTrue(a.isFinishing());

		Bubble.startEvolveAnimation(0, 0, 320, 480, video, "", "Skip", img, img, img, img, img, "", "", "", snd, snd, snd);
		open();
		prepare("Skip");
		// Evolve shows its pieces as soon as the video is prepared, with no seek.
		assertEquals(3, images().size());	// old card and two materials
		assertEquals("0010", playing());
		// The material sounds follow frame time, not video time: one starts after 200 ms, and
		// another after 2200 ms more.
		frames(200);
		assertEquals("1010", playing());	// a material pops in
		frames(2200);
		assertEquals("1110", playing());	// a material shrinks away
		at(5100);
		assertEquals(2, images().size());	// new card and badge
	}

	@Test
	public void strengthenChainsItsStepsAndSkipJumpsToTheEnd() throws Exception {
		// The first run lets the steps play through; the second taps to skip.
		for (int run = 0; run < 2; run++) {
			Bubble.startStrengthenAnimation(0, 0, 320, 480, 40, 30, 1, video, "", "Skip", img, img, img, img, img, "",
					"", "", img, img, img, img, img, img, img, snd, snd, snd, snd, snd, snd);
			open();
			assertEquals(1, req.getIntExtra("repeat", 0));
			prepare("Skip");
			assertEquals(3, images().size());	// two materials and the old card
			assertEquals("0100000", playing());
			frames(200);
			assertEquals("1100000", playing());
			if (run == 0) {
				frames(8000);
				assertEquals("1111110", playing());	// skill, level-up, bar and shrink sounds
				// Once the steps end, the skip label is no longer visible.
				assertTrue(a.findViewById(R.id.skip).getVisibility() != View.VISIBLE);
			} else {
				// A skip goes straight to the end state: every player stops and the four end views
				// are shown.
				tap();
				assertEquals("0000000", playing());
				assertEquals(4, images().size());	// card, info, bar and its background
				frames(8000);
				// No step sounds start later, even after 8 s of frames.
				assertEquals("0000000", playing());
			}
			videoEnds();
			tap();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void bossAppearEndsAtItsTimeAndMissingVideoEndsAtOnce() throws Exception {
		// The skip text is empty.
		Bubble.startSpecialBossApearAnimation(0, 0, 320, 480, video, snd, "");
		open();
		assertEquals("bossAppear", req.getStringExtra("type"));
		prepare("");
		tap();	// with no skip text, a tap skips nothing and the timer goes on
		// The test seeks without `at()` and polls `isFinishing()` for up to 100 × 20 ms, because
		// the timer finishes the activity by itself at this time.
		v.seekTo(3900);
		for (int i = 0; i < 100 && !a.isFinishing(); i++)
			Thread.sleep(20);
		assertTrue(a.isFinishing());
		// Ending by timer still returns the music position.
		assertTrue(shadowOf(a).getResultIntent().hasExtra("musicPosition"));

		// The video path points to no file, so the activity finishes during setup.
		Bubble.startSpecialBossApearAnimation(0, 0, 320, 480, "/nowhere/boss.webm", "", "");
		open();
		assertTrue(a.isFinishing());
		c.pause();	// ends its timer
	}
}
