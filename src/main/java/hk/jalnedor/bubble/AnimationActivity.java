/*
 * Plays a full-screen video with card-effect images, animations and sounds laid over it, then
 * hands the background music position back to the caller. onCreate reads the intent extras, starts
 * looping music, picks one CardAnimation subclass by the "type" extra and points the VideoView at
 * the file. When the video is prepared, skipping is enabled and the animation starts. A 33 ms
 * timer then asks the animation, with the current video position, whether to run its next() on the
 * UI thread, while taps, back presses and pause/resume are passed on to it. Images are placed in
 * design units scaled from a 320-wide layout into the screen rectangle given in the extras.
 */
package hk.jalnedor.bubble;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bsss.gemshooterapken.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.jalnedor.dev.Util;

public class AnimationActivity extends Activity {
	public static final int ANIMATION_REQUEST_CODE = 54321;
	
	private final float DESIGN_WIDTH = 320.f;	//scale the animations based on this design width

	/**
	 * Pixels per design unit, set in onCreate as mScreenWidth / 320; for example, a 640-pixel-wide
	 * area gives 2.0.
	 */
	private float mScale;
	/**
	 * Rectangle in pixels, read from the extras, into which the video and every overlay view are
	 * placed with absolute layout parameters.
	 */
	private int mScreenWidth, mScreenHeight, mScreenX, mScreenY;
	
	private CardAnimation mCardAnimation = null;
	
	/**
	 * Video position in ms saved by onPause and restored by onResume; it stays 0 until the first
	 * pause, so a resume before any pause does not restart the video.
	 */
	private int mStopPosition = 0;
	/**
	 * Created anew by each startTimer call, because a cancelled Timer cannot be scheduled again.
	 */
	private Timer mTimer = null;
	
	/**
	 * mVideoEnd is set by the completion listener and cleared when a skip restarts a finished
	 * video; mVideoStart lets onPrepared lay out the video and start the animation only the first
	 * time, even if the low-quality retry prepares the player again.
	 */
	private boolean mVideoEnd = false, mVideoStart = false;
	private VideoView mVideo = null;
	private boolean mCanSkip = false;	//block users from tapping too quickly
	
	/**
	 * Background music player; null when the "music" extra is empty or the player could not be
	 * prepared.
	 */
	private MediaPlayer mMusicPlayer = null;
	
	/**
	 * A tap while skipping is allowed is consumed by the skip: mCanSkip is cleared first so a
	 * quick second tap does nothing, the animation jumps ahead and returns the video time to seek
	 * to, a video that had already completed is started again, and polling stops. Only when both
	 * the video and the animation report their end does a tap close the activity, pausing the
	 * sounds before releasing them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mCanSkip) {
			mCanSkip = false;
			int skipTo = mCardAnimation.skip();
			mVideo.seekTo(skipTo);
			if(mVideoEnd) {
				mVideoEnd = false;
				mVideo.start();
			}
			stopTimer();
			return true;
		}
		if(mVideoEnd && mCardAnimation.isEnd()) {
			mVideo.stopPlayback();
			mCardAnimation.stopSounds();
			mCardAnimation.endSounds();
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Back closes the activity only under the same condition as the closing tap; otherwise it is
	 * ignored, because super is not called.
	 */
	@Override
	public void onBackPressed() {
		if(mVideoEnd && mCardAnimation.isEnd()) {
			mVideo.stopPlayback();
			mCardAnimation.stopSounds();
			mCardAnimation.endSounds();
			finish();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        mVideo = (VideoView)findViewById(R.id.vv);
        
        // All of these keys must be present in the starting intent's extras.
        Bundle extras = getIntent().getExtras();
        String filename = extras.getString("file");
        mScreenWidth = extras.getInt("width");
        mScreenHeight = extras.getInt("height");
        mScreenX = extras.getInt("x");
        mScreenY = extras.getInt("y");
        String[] imageRes = extras.getStringArray("resources");
        String[] soundRes = extras.getStringArray("sounds");
        mScale = mScreenWidth / DESIGN_WIDTH;
        
        String bgm = extras.getString("music");
        // An empty "music" extra means no background music; music is also left off when
        // Util.hasVideoProblem() returns true.
        if(bgm.length() > 0 && !Util.hasVideoProblem()) {
	        mMusicPlayer = createMediaplayer(bgm);
	        if (mMusicPlayer != null) {
	        	mMusicPlayer.setLooping(true);
	        	// A failure to seek or start is ignored; the player is still kept, so finish()
	        	// releases it and reports its position.
	        	try {
	        		mMusicPlayer.seekTo(extras.getInt("musicPosition"));
	        		mMusicPlayer.start();
	        	}
	        	catch(Exception e) {}
	        }
        }
        
        // Each type selects one subclass; "bossAppear" is matched as a suffix, the others exactly.
        String type = extras.getString("type");
        if(type.equals("gacha")) {
        	mCardAnimation = new GachaAnimation(imageRes, soundRes);
        } else if(type.equals("evolve")) {
        	mCardAnimation = new EvolveAnimation(imageRes, soundRes);
        } else if(type.equals("strengthen")) {
        	mCardAnimation = new StrengthenAnimation(imageRes, soundRes, extras.getInt("from"), extras.getInt("to"), extras.getInt("repeat"));
        } else if(type.equals("compose")) {
        	mCardAnimation = new ComposeAnimation(imageRes, soundRes);
        } else if(type.endsWith("bossAppear")) {
        	mCardAnimation = new BossAppearAnimation(imageRes);
        }
        
        // A false "playEffect" mutes the video's own sound once it is prepared; a file that is
        // neither an existing absolute path nor an .mp4 name closes the activity at once.
        if(!setupVideo(filename, extras.getBoolean("playEffect", true)))
        	finish();
	}
	
	@Override
	public void finish() {
		// The music position is read before release and returned with result code 0 under
		// "musicPosition", so the caller can continue the track from there; the calling thread
		// then blocks for 200 ms before the activity finishes.
		if(mMusicPlayer != null) {
			int position = mMusicPlayer.getCurrentPosition();
			mMusicPlayer.release();
			mMusicPlayer = null;
			Intent ret = new Intent();
			ret.putExtra("musicPosition", position);
			setResult(0, ret);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
		super.finish();
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// After completion the full duration is saved instead of the current position, so a resume
		// lands at the end again. The video is paused only while it is still playing, and polling
		// stops so no next() fires while paused.
		if(mMusicPlayer != null)
			mMusicPlayer.pause();
		if(mVideoEnd)
			mStopPosition = mVideo.getDuration();
		else {
			mStopPosition = mVideo.getCurrentPosition();
			mVideo.pause();
		}
		mCardAnimation.pause();
		stopTimer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only a position saved by an earlier pause is restored, by starting and then seeking.
		// Polling resumes only if the video has not ended, and the music restarts only if it is
		// not already playing.
		if(mStopPosition > 0) {
			mVideo.start();
			mVideo.seekTo(mStopPosition);
		}
		if(!mVideoEnd)
			startTimer();
		mCardAnimation.resume();
		if(mMusicPlayer != null && !mMusicPlayer.isPlaying())
			mMusicPlayer.start();
	}

	/**
	 * Scales uniformly about the view's centre from scale1 to scale2 after offset ms. Inside a
	 * set, scales that have run multiply with the later ones, so a chain of these gives the
	 * product of their end values.
	 */
	private Animation createScaleAnimation(float scale1, float scale2, int duration, int offset) {
		Animation scale = new ScaleAnimation(scale1, scale2, scale1, scale2,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(duration);
		scale.setStartOffset(offset);
		return scale;
	}
	
	/**
	 * The interpolator given here is replaced, because the sets are built to share their own
	 * interpolator with their children.
	 */
	private void setupAnimation(Animation ani, int duration, int offset, AnimationSet set) {
		ani.setDuration(duration);
		ani.setStartOffset(offset);
		set.addAnimation(ani);
	}
	
	/**
	 * An "assets/" prefix is stripped and the rest is opened from the APK assets; any other string
	 * is decoded as a file path. The view is added beside the video, so it draws above it. Null is
	 * returned, and nothing is added, when the asset cannot be opened or no bitmap is decoded;
	 * callers that chain on the result must handle that.
	 */
	private ImageView setupImage(String filename, float width, float height, float x, float y) {
		ViewGroup root = (ViewGroup) findViewById(R.id.vv).getParent();
		BitmapDrawable card;
		if(filename.startsWith("assets/")) {
			String assetsName = filename.substring(7);
			AssetManager assets = getAssets();
			try {
				InputStream istream = assets.open(assetsName);
				card = new BitmapDrawable(null, istream);
				istream.close();
			} catch (IOException e) {
				return null;
			}
		}
		else
			card = new BitmapDrawable(null, filename);
		Bitmap bm = card.getBitmap();
		if(bm == null)
			return null;
		
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageDrawable(card);
		root.addView(image);
		setImageLayout(image, width, height, x, y);
		return image;
	}
	
	/**
	 * Accepts an absolute path or an "assets/" path; any other string leaves the player without a
	 * data source, so prepare() throws. The result is a prepared, looping player at half volume,
	 * or null after the player has been released on any exception.
	 */
	private MediaPlayer createMediaplayer(String pPath)
	{
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if(pPath.startsWith("/")){
				FileInputStream fis = new FileInputStream(pPath);
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
			}
			else if(pPath.startsWith("assets/")) {
				AssetFileDescriptor assetFileDescritor;
				assetFileDescritor = getAssets().openFd(pPath.substring("assets/".length()));
				
				mediaPlayer.setDataSource(
						assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
				assetFileDescritor.close();
			}
		
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(0.5f, 0.5f);
		}catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		return mediaPlayer;
	}
	
	/**
	 * Width and height are in design units, or -1 to use half the bitmap's pixel size in design
	 * units. x and y offset the image's centre from the centre of the screen rectangle. For
	 * example, with mScale 2, mScreenX 0, mScreenHeight 1136 and a 256x384 image at (0,20): the
	 * size is 512x768, left = (160+0)*2 - 256 = 64, and top = (1136/2/2 + 20)*2 - 384 = 224.
	 */
	private void setImageLayout(ImageView v, float width, float height, float x, float y) {
		Bitmap bm = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int screenWidth = (int) (width == -1.f ? bm.getWidth() * mScale / 2.f : mScale * width);
		int screenHeight = (int) (height == -1.f ? bm.getHeight() * mScale / 2.f : mScale * height);
		v.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight,
				(int)(mScreenX + (160 + x) * mScale - screenWidth / 2),		//center, in DESIGN_WIDTH
				(int)(mScreenY + (mScreenHeight / mScale / 2 + y) * mScale - screenHeight / 2)));		//center, in DESIGN_WIDTH
	}
	
	/**
	 * The button is 2000 px wide and centred on the screen rectangle (x = centre - 1000), so its
	 * centred text sits in the middle. It is placed 60 design units above the bottom, has a text
	 * size of 24 design units, and blinks with an alpha from 0 to 1 that reverses every 500 ms
	 * without end.
	 */
	private void setupSkipButton(String text) {
		Button	skip = (Button)findViewById(R.id.skip);
		skip.setText(text);
		skip.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * mScale);
		int x = mScreenX + mScreenWidth / 2 - 1000;
		int y = (int) (mScreenY + mScreenHeight - 60 * mScale);
		skip.setLayoutParams(new AbsoluteLayout.LayoutParams(2000, ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
		skip.setVisibility(View.VISIBLE);
		
		AlphaAnimation ani = new AlphaAnimation(0, 1);
		ani.setInterpolator(new AccelerateInterpolator());
		ani.setDuration(500);
		ani.setRepeatCount(Animation.INFINITE);
		ani.setRepeatMode(Animation.REVERSE);
		skip.startAnimation(ani);
	}
	
	/**
	 * Stops the blinking before hiding the button; calling it again repeats the same hide.
	 */
	private void removeSkipButton() {
		View skip = findViewById(R.id.skip);
		if(skip != null) {
			skip.clearAnimation();
			skip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An existing absolute file is played directly; otherwise an .mp4 name is mapped to a raw
	 * resource by dropping its directories and extension, for example "/a/b/intro.mp4" becomes
	 * raw/intro. Any other name returns false and sets nothing.
	 */
	private boolean setVideoFile(String filename) {
		if(filename.startsWith("/") && new File(filename).exists())
			mVideo.setVideoPath(filename);
		else if(filename.endsWith(".mp4")) {
			String name = filename.replaceAll("^.*\\/|\\.mp4$", "");
			mVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + name));
		}
		else
			return false;
		return true;
	}
	
	private boolean setupVideo(String filename, boolean effect) {
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // The video fills the screen width and keeps its aspect ratio, centred vertically so
            // that any extra height is cropped equally at the top and bottom. For example, a
            // 640x960 screen with a 640x1136 video gives actualHeight 1136 and actualY = mScreenY
            // - 88. A reported width of 0 falls back to that 640x1136 ratio.
            @Override
            public void onPrepared(MediaPlayer mp) {
            	if(!mVideoStart) {
	            	mVideoStart = true;
	                int vw = mp.getVideoWidth();
	                int vh = mp.getVideoHeight();
	                if(vw == 0) {
	                	vw = 640;
	                	vh = 1136;
	                }
	                int actualHeight = (int)((double)mScreenWidth / vw * vh);
	                int actualY = mScreenY - (actualHeight - mScreenHeight) / 2;
	                mVideo.setLayoutParams(new AbsoluteLayout.LayoutParams(mScreenWidth, actualHeight, mScreenX, actualY));
	        		// Skipping is allowed before start(), so an animation's start() can forbid it.
	        		mCanSkip = true;
	        		mCardAnimation.start();
	        		if(!effect)
	        			mp.setVolume(0, 0);
	        		mVideo.start();
            	}
            }
        });
		// Completion only sets the flag; the activity stays open until a tap or back press closes
		// it.
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mVideoEnd = true;
			}
		});
		mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Kept per listener, so after one retry the path ends in "low.mp4" and a second error
			// returns false, leaving it to the VideoView's default error handling.
			private String mVideoPath = filename;
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				//retry once with the low quality video
				if(!mVideoPath.endsWith("low.mp4")) {
					// Every ".mp4" in the path is replaced, so "intro.mp4" becomes
					// "intro_low.mp4"; the result of setVideoFile is not checked.
					mVideoPath = mVideoPath.replace(".mp4", "_low.mp4");
					setVideoFile(mVideoPath);
					return true;
				}
				return false;
			}
		});
		return setVideoFile(filename);
	}

	/**
	 * Polls from the Timer's background thread, at once and then every 33 ms. shouldPlayNext runs
	 * on that thread, and only next() is posted to the UI thread. A return of -1 cancels polling,
	 * and 0 waits.
	 */
	private void startTimer() {
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				int action = mCardAnimation.shouldPlayNext(mVideo.getCurrentPosition());
				if(action == -1)
					stopTimer();
				else if(action == 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCardAnimation.next();
						}
					});
				}
			}
		};
		mTimer.schedule(task, 0, 33);
	}
	
	/**
	 * mTimer is not cleared, so a later call cancels the same timer again, which Timer permits.
	 */
	private void stopTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}
	
	/**
	 * Base of the card animations. The activity calls start() once the video is prepared, next()
	 * when shouldPlayNext() says so, skip() on a tap, and pause()/resume() with its own.
	 */
	private abstract class CardAnimation {
		/**
		 * Filled only by createAnimationSet, which is why pause() and resume() can cast every
		 * entry to PausableAnimationSet.
		 */
		protected List<AnimationSet> mAnimations = new ArrayList<AnimationSet>();
		/**
		 * Indexed in the order of the "sounds" extra. It is empty until loadSound runs, so
		 * playSound does nothing before then.
		 */
		private MediaPlayer[] mSounds = new MediaPlayer[0];
		/**
		 * Only the sounds that were playing at pause time, so resume() does not restart sounds
		 * that had already finished.
		 */
		private List<MediaPlayer> mPausedSounds = new ArrayList<MediaPlayer>();
		
		public abstract void start();
		public abstract void next();
		/**
		 * 1: call next() now, 0: not yet, -1: stop polling.
		 */
		public abstract int shouldPlayNext(long time);
		/**
		 * Returns the video position in ms to seek to.
		 */
		public abstract int skip();
		public abstract boolean isEnd();
		
		/**
		 * Holds every animation set and playing sound where it is, until resume().
		 */
		public void pause() {
			for(AnimationSet set : mAnimations)
				((PausableAnimationSet) set).pause();
			for(MediaPlayer mp : mSounds) {
				if(mp != null && mp.isPlaying()) {
					mp.pause();
					mPausedSounds.add(mp);
				}
			}
		}
		
		public void resume() {
			for(AnimationSet set : mAnimations)
				((PausableAnimationSet) set).resume();
			for(MediaPlayer mp : mPausedSounds)
				mp.start();
			mPausedSounds.clear();
		}
		
		/**
		 * Paths as createMediaplayer reads them. An empty path, or one that cannot be played,
		 * leaves that sound silent.
		 */
		protected void loadSound(String[] paths) {
			// Entries for empty or unplayable paths stay null, and playSound skips them.
			mSounds = new MediaPlayer[paths.length];
			for(int i = 0; i < paths.length; i++) {
				if(paths[i].length() == 0)
					continue;
				mSounds[i] = createMediaplayer(paths[i]);
				// createMediaplayer loops, as music does. A sound plays once.
				if(mSounds[i] != null)
					mSounds[i].setLooping(false);
			}
		}
		
		/**
		 * Plays the sound once from its start. An index past the list or a silent entry plays
		 * nothing.
		 */
		protected void playSound(int index) {
			if(index < mSounds.length && mSounds[index] != null) {
				mSounds[index].seekTo(0);
				mSounds[index].start();
			}
		}
		
		/**
		 * Pauses rather than releases, so the players stay usable by playSound, which seeks to 0
		 * before starting; after endSounds every entry is null and playSound plays nothing.
		 */
		protected void stopSounds() {
			for(MediaPlayer mp : mSounds)
				if(mp != null && mp.isPlaying())
					mp.pause();
		}
		
		protected void endSounds() {
			for(int i = 0; i < mSounds.length; i++) {
				if(mSounds[i] != null) {
					mSounds[i].release();
					mSounds[i] = null;
				}
			}
		}
		
		/**
		 * Sets must come from here to be reached by pause() and resume().
		 */
		protected PausableAnimationSet createAnimationSet() {
			PausableAnimationSet set = new PausableAnimationSet();
			mAnimations.add(set);
			return set;
		}
	}
	
	/**
	 * Keeps its end state. While paused, frames hold the time of the pause; after resume the set
	 * runs late by the time spent paused. cancel() stops it where it is without calling its
	 * listener, so a cancelled chain goes no further.
	 */
	private class PausableAnimationSet extends AnimationSet {
		/**
		 * mPauseTime is -1 while running; mPausedFor adds up every paused span. For example, a
		 * pause at 1000 ms resumed at 1400 adds 400, and a later frame at 2000 is drawn as 1600.
		 */
		private long mPauseTime = -1, mPausedFor = 0;
		private boolean mCanceled = false;
		
		public PausableAnimationSet() {
			// true shares this set's interpolator with its children.
			super(true);
			setFillAfter(true);
		}
		
		public void pause() {
			// A second pause keeps the first pause time.
			if(mPauseTime < 0)
				mPauseTime = AnimationUtils.currentAnimationTimeMillis();
		}
		
		/**
		 * Without an earlier pause this does nothing.
		 */
		public void resume() {
			if(mPauseTime >= 0) {
				mPausedFor += AnimationUtils.currentAnimationTimeMillis() - mPauseTime;
				mPauseTime = -1;
			}
		}
		
		@Override
		public void cancel() {
			mCanceled = true;
		}
		
		@Override
		public boolean getTransformation(long currentTime, Transformation t) {
			if(mCanceled) {
				t.clear();
				return false;
			}
			// While paused, every frame is drawn at the pause time, so the view holds still.
			if(mPauseTime >= 0)
				currentTime = Math.min(currentTime, mPauseTime);
			return super.getTransformation(currentTime - mPausedFor, t);
		}
	}
	
	/**
	 * Subclasses override only onAnimationEnd.
	 */
	private abstract class CardAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
	}
	
	/**
	 * Added to a set with a start offset: plays the sound of the running card animation once when
	 * the set reaches that offset. It changes nothing on the view.
	 */
	private class SoundAnimation extends Animation {
		private int mSoundIndex;
		private boolean mPlayed = false;
		
		public SoundAnimation(int soundIndex) {
			mSoundIndex = soundIndex;
		}
		
		@Override
		public boolean getTransformation(long currentTime, Transformation t) {
			boolean more = super.getTransformation(currentTime, t);
			// The start time is set when the set draws its first frame, so the sound plays at the
			// set's offset, delayed by any pause; mPlayed keeps it to a single play, however many
			// frames follow.
			if(!mPlayed && currentTime >= getStartTime() + getStartOffset()) {
				mPlayed = true;
				mCardAnimation.playSound(mSoundIndex);
			}
			return more;
		}
	}
	
	/**
	 * mRes holds the skip text at 0, then a card and rarity path pair for each card (the card at
	 * 1+2k, the rarity at 2+2k), so there are (length-1)/2 cards. Sounds 0 and 1 mark the first
	 * two steps, sound 2 each reveal, sound 3 the start, and sound 4+k the voice of card k.
	 */
	private class GachaAnimation extends CardAnimation {
		private ImageView mCard = null, mRare = null;
		private final int VOICE_START = 4;
		
		private boolean mEnd = false;
		private int mStep = 0;
		/**
		 * Video times in ms. Crossing the first two plays sounds 0 and 1; crossing the last
		 * reveals the first card, and later cards come only from taps.
		 */
		private int[] mSteps = new int[] {1900, 3000, 5500};
		
		private String[] mRes;
		
		private final int kSKIP = 0, kCARD = 1, kRARE = 2;
		
		public GachaAnimation(String[] res, String[] sounds) {
			mRes = res;
			loadSound(sounds);
		}
		
		/**
		 * Before the first reveal this jumps mStep to 3 and reveals card 0; afterwards each tap
		 * raises mStep to reveal the next card. Either way the video is sent to 5500 ms.
		 */
		public int skip() {
			stopSounds();
			if(mStep < mSteps.length)
				mStep = mSteps.length;
			else
				mStep++;
			next();
			return mSteps[mSteps.length - 1];
		}

		public void next() {
			if(mStep < mSteps.length) {
				playSound(mStep - 1);
				return;
			}
			
			mCanSkip = false;
			playSound(2);
			
			// Index of the card being revealed: mStep 3 gives card 0, and mStep 4 gives card 1.
			final int idOffset = mStep - mSteps.length;
			playSound(idOffset + VOICE_START);
			
			if(idOffset == 0)
				removeSkipButton();
			// The previous card is removed from the layout before the next one is added.
			if(mCard != null) {
				mCard.clearAnimation();
				mCard.setAlpha(0);
				mCard.setVisibility(View.GONE);
				ViewGroup p = (ViewGroup) mCard.getParent();
				p.removeView(mCard);
			}
			mCard = setupImage(mRes[1 + idOffset * 2], 256, 384, 0, 20);
			PausableAnimationSet set = createAnimationSet();
			int stepOne = 300, stepTwo = 150, stepThree = 50;

			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(stepOne);
			set.addAnimation(ani);
			// The scales multiply to 1.0 at the end: 0.3125 to 1.1875 over 300 ms, times 0.7894737
			// gives 0.9375, and times 1.0666667 gives 1.0 by 500 ms.
			ani = createScaleAnimation(0.3125F, 1.1875F, stepOne, 0);
			set.addAnimation(ani);
			ani = createScaleAnimation(1f, 0.7894737F, stepTwo, stepOne);
			set.addAnimation(ani);
			ani = createScaleAnimation(1f, 1.0666667F, stepThree, stepOne + stepTwo);
			ani.setAnimationListener(new CardAnimationListener() {
				@Override
				public void onAnimationEnd(Animation ani) {
					// A tap is allowed again only while cards remain. With mRes of length 7 there
					// are 3 cards: the reveals of cards 0 and 1 allow a tap, and the reveal of
					// card 2 sets the end.
					if(mStep - mSteps.length < (mRes.length-1) / 2 - 1)
						mCanSkip = true;
					else {
						mCanSkip = false;
						mEnd = true;
					}
				}
			});
			set.addAnimation(ani);
			mCard.startAnimation(set);
			
			if(mRare != null) {
				mRare.clearAnimation();
				mRare.setAlpha(0);
				mRare.setVisibility(View.GONE);
				ViewGroup p = (ViewGroup) mRare.getParent();
				p.removeView(mRare);
			}
			
			// An empty rarity path shows none; any rarity from the previous card was already
			// removed above.
			if(mRes[idOffset * 2 + 2].length() > 0) {
				mRare = setupImage(mRes[idOffset * 2 + 2], -1, -1, 0, -200);
				set = createAnimationSet();
				Animation ani1 = new AlphaAnimation(0, 1);
				setupAnimation(ani1, stepTwo, stepOne, set);
				mRare.startAnimation(set);
			}
		}

		/**
		 * Called from the timer thread; it advances mStep before returning 1, so next() sees 1 or
		 * 2 for the first two sounds and 3 for the reveal.
		 */
		public int shouldPlayNext(long time) {
			if(mStep >= mSteps.length)
				return -1;	//no more
			if(time >= mSteps[mStep]) {
				mStep++;
				return 1;
			}
			return 0;
		}
		
		public void start() {
			setupSkipButton(mRes[kSKIP]);
			playSound(3);
		}

		public boolean isEnd() {
			return mEnd;
		}
	};
	
	/**
	 * mRes holds the skip text at 0, the old card at 1, the new card at 2, the rarity at 3, and up
	 * to five material images from 4. The video runs to 5100 ms, where next() swaps the old card
	 * for the new one, whether reached by the timer or by a skip.
	 */
	private class EvolveAnimation extends CardAnimation {
		private ImageView mCard = null;
		private List<ImageView> mMaterials = new ArrayList<ImageView>();
		private ImageView mRare = null;
		private boolean mHasMore = true;
		private final int ENDTIME = 5100;
		
		private String[] mRes;
		
		private final int kSKIP = 0, kOLD_CARD = 1, kNEW_CARD = 2, kRARE = 3, kMATERIAL = 4;
		
		public EvolveAnimation(String[] resources, String[] sounds) {
			mRes = resources;
			loadSound(sounds);
		}
		
		/**
		 * Clears mHasMore so the timer does not call next() a second time, and seeks to the swap
		 * time.
		 */
		public int skip() {
			stopSounds();
			mHasMore = false;
			next();
			return ENDTIME;
		}
		
		public void next() {
			mCanSkip = false;
			removeSkipButton();
			// Cancelled sets never call their listeners, so nothing from the material phase fires
			// after the swap.
			for(AnimationSet ani : mAnimations)
				ani.cancel();
			mAnimations.clear();
			for(ImageView i : mMaterials) {
				i.setAlpha(0);
				i.setVisibility(View.INVISIBLE);
			}
			// If the new card image cannot load, neither the card nor the rarity is shown.
			if((mCard = setupImage(mRes[kNEW_CARD], 256, 384, 0, 20)) == null)
				return;
			PausableAnimationSet set = createAnimationSet();
			int stepOne = 300, stepTwo = 150, stepThree = 50;
			
			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(stepOne);
			set.addAnimation(ani);
			ani = createScaleAnimation(29f / 64, 1.1875F, stepOne, 0);
			set.addAnimation(ani);
			ani = createScaleAnimation(1, 12f/17, stepTwo, stepOne);
			set.addAnimation(ani);
			ani = createScaleAnimation(1, 1.0666667F, stepThree, stepOne + stepTwo);
			set.addAnimation(ani);
			mCard.startAnimation(set);
			
			if(mRes[kRARE].length() > 0)
				mRare = setupImage(mRes[kRARE], -1, -1, 0, -200);
			if(mRare != null) {
				set = createAnimationSet();
				ani = new AlphaAnimation(0, 1);
				ani.setDuration(stepTwo);
				ani.setStartOffset(stepOne);
				set.addAnimation(ani);
				mRare.startAnimation(set);
			}
		}

		/**
		 * Returns 1 once at 5100 ms, then -1 to stop polling.
		 */
		public int shouldPlayNext(long time) {
			if(time >= ENDTIME) {
				if(mHasMore) {
					mHasMore = false;
					return 1;
				}
				return -1;	//no more
			}
			return 0;
		}
		
		public void start() {
			// The old card is entry 0 of mMaterials, and the materials follow. If any image fails
			// to load, no animation, skip button or sound starts.
			ImageView card = setupImage(mRes[kOLD_CARD], 74, 111, 0, -5);
			if(card != null) {
				mMaterials.add(card);
				for(int i = kMATERIAL; i < mRes.length; i++) {
					if(mRes[i].length() == 0) continue;
					switch(i - kMATERIAL){
					case 0:
						card = setupImage(mRes[i], 60, 60, -85, 41);
						break;
					case 1:
						card = setupImage(mRes[i], 60, 60, 100, -29);
						break;
					case 2:
						card = setupImage(mRes[i], 60, 60, -100, -29);
						break;
					case 3:
						card = setupImage(mRes[i], 60, 60, 88, 41);
						break;
					case 4:
						card = setupImage(mRes[i], 60, 60, 0, -79);
						break;
					}
					if(card == null)
						return;
					mMaterials.add(card);
				}
				
				PausableAnimationSet set = createAnimationSet();
				// Old card timeline: it drops 15 units over 0-300 ms, grows by 1.5675676 and drops
				// 18 more over 2100-2600 ms, then fades over 2600-2800 ms.
				int	step = 300, offset = 0;
				Animation ani = new TranslateAnimation(0, 0, 0, 15 * mScale);
				ani.setDuration(step);
				set.addAnimation(ani);
				offset += 2100;
				step = 500;
				ani = createScaleAnimation(1, 1.5675676F, step, offset);
				set.addAnimation(ani);
				ani = new TranslateAnimation(0, 0, 0, 18 * mScale);
				ani.setStartOffset(offset);
				ani.setDuration(step);
				set.addAnimation(ani);
				offset += step;
				step = 200;
				ani = new AlphaAnimation(1, 0);
				ani.setDuration(step);
				ani.setStartOffset(offset);
				set.addAnimation(ani);
				mMaterials.get(0).startAnimation(set);	//old card
				
				// Material i appears at i*150 ms, scaling and fading in over 100 ms with sound 0,
				// then settles to 0.85 over 50 ms, and at i*150+2050 ms fades and shrinks over 300
				// ms with sound 1. For i=1 that is 150, 250 and 2200 ms.
				for(int i = 1; i < mMaterials.size(); i++) {	//materials
					step = 100;
					offset = i * 150;
					set = createAnimationSet();
					ani = new AlphaAnimation(0, 1);
					ani.setDuration(step);
					ani.setStartOffset(offset);
					set.addAnimation(ani);
					ani = createScaleAnimation(0, 1, step, offset);
					set.addAnimation(ani);
					ani = new SoundAnimation(0);
					ani.setStartOffset(offset);
					set.addAnimation(ani);
					offset += step;
					step = 50;
					ani = createScaleAnimation(1, 17f/20, step, offset);
					set.addAnimation(ani);
					offset += 1950;
					step = 300;
					ani = new AlphaAnimation(1, 0);
					ani.setDuration(step);
					ani.setStartOffset(offset);
					set.addAnimation(ani);
					ani = createScaleAnimation(1, 20f/51, step, offset);
					set.addAnimation(ani);
					ani = new SoundAnimation(1);
					ani.setStartOffset(offset);
					set.addAnimation(ani);
					mMaterials.get(i).startAnimation(set);
				}
				
				setupSkipButton(mRes[kSKIP]);
				playSound(2);
			}
		}

		/**
		 * Closing depends only on the video having completed.
		 */
		public boolean isEnd() {
			return mVideoEnd;
		}
	};
	
	/**
	 * Runs as a chain of animation-end listeners instead of timer steps, since shouldPlayNext
	 * returns -1 at the first poll. The old card drops, grows and pulses, then hides; the new card
	 * and a success banner appear; the new card's end starts the experience bar and info, and the
	 * banner's end starts the skill level-up. Each link checks isEnd(), so a skip stops the chain.
	 */
	private class StrengthenAnimation extends CardAnimation {
		/**
		 * Design-unit (x, y) pairs for material slots 0-4, which are mRes indexes 4-8.
		 */
		private final int[] SmallCardPositions = {-100, 116, 100, 116, -50, 156, 50, 156, 0, 116};
		private List<ImageView> mMaterials = new ArrayList<ImageView>();
		private ImageView mCard = null, mBlink = null, mInfo = null, mExpBar = null, mExpBarBg = null;
		/**
		 * Two views used in turn, so a new level-up can start while the previous one is still
		 * fading.
		 */
		private ImageView[] mLevelup = new ImageView[2];
		private int mLevelupAnimation = 0;
		private boolean mEnded = false;
		
		private String[] mRes;
		/**
		 * mExpTimes counts the bar fills still to run; it reaches -1 when the bar is done or after
		 * a skip.
		 */
		private int mExpFrom, mExpTo, mExpRepeat, mExpTimes;
		
		private final int kSKIP = 0, kOLD_CARD = 1, kBLINK = 2, kNEW_CARD = 3, kMATERIAL = 4, kINFO = 9;
		private final int kEXP_BAR = 10, kEXP_BAR_BG = 11, kSKILL = 12, kLEVEL = 13, kSUCCESS = 14, kSUCCESS_EXP = 15;
		
		public StrengthenAnimation(String[] resources, String[] sounds, int from, int to, int repeat) {
			mRes = resources;
			mExpFrom = from;
			mExpTo = to;
			mExpRepeat = repeat;
			loadSound(sounds);
		}
		
		public void next() {}
		public int shouldPlayNext(long time) {
			return -1;
		}
		
		public void start() {
			startSmallCardsAnimation();
			startOldCardAnimation();
			setupSkipButton(mRes[kSKIP]);
			playSound(1);
		}
		
		public boolean isEnd() {
			return mEnded;
		}
		
		@Override
		public int skip() {
			stopSounds();
			removeSkipButton();
			// -1 and mEnded make every pending listener in the chain stop.
			mExpTimes = -1;
			mEnded = true;
			for(AnimationSet ani : mAnimations)
				ani.cancel();
			for(ImageView v : mMaterials) {
				v.clearAnimation();
				v.setVisibility(View.GONE);
				v.setAlpha(0);
			}
			for(ImageView v : mLevelup){
				if(v == null) continue;
				v.clearAnimation();
				v.setVisibility(View.GONE);
				v.setAlpha(0);
			}
			if(mBlink != null){
				mBlink.clearAnimation();
				mBlink.setVisibility(View.GONE);
				mBlink.setAlpha(0);
			}
			// Every view ends in its final layout: the card at 192x288, the info at 200 units
			// wide, and the bar mExpTo units wide. The bar is shifted by (mExpTo-100)/2 so its
			// left edge matches the background's; for example, mExpTo 40 gives x -30, spanning -50
			// to -10. The video is then sent to 6058 ms.
			if(mCard == null)
				mCard = setupImage(mRes[kNEW_CARD], 192, 288, 0, -90);
			else {
				mCard.clearAnimation();
				setImageLayout(mCard, 192, 288, 0, -90);
			}
			if(mInfo == null)
				mInfo = setupImage(mRes[kINFO], 200, -1, 0, 160);
			else {
				mInfo.clearAnimation();
				setImageLayout(mInfo, 200, -1, 0, 160);
			}
			if(mExpBarBg == null)
				mExpBarBg = setupImage(mRes[kEXP_BAR_BG], 100, 12, 0, 70);
			if(mExpBar == null)
				mExpBar = setupImage(mRes[kEXP_BAR], mExpTo, 12, (mExpTo - 100) / 2.f, 70);
			else {
				mExpBar.clearAnimation();
				setImageLayout(mExpBar, mExpTo, 12, (mExpTo - 100) / 2.f, 70);
			}
			return 6058;
		}
		
		private void startInfoAnimation() {
			PausableAnimationSet set = createAnimationSet();
			int step = 10, offset = 0;
			mInfo = setupImage(mRes[kINFO], -1, -1, 0, 160);
			// Half the bitmap width is the width in design units that setImageLayout gives it. The
			// horizontal scale ends at 200/width, so the info ends 200 units wide; for example, a
			// 500-pixel bitmap gives width 250 and scales from 0.72 to 0.8.
			float width = ((BitmapDrawable) mInfo.getDrawable()).getBitmap().getWidth() / 2.f;
			Animation ani = new ScaleAnimation((width - 70) / width, 200 / width, 1, 1,
	                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			setupAnimation(ani, step, offset, set);
			mInfo.startAnimation(set);
			
			// Brought to the front so the newly added images do not cover the skip button.
			View skip = findViewById(R.id.skip);
			if(skip != null)
				skip.bringToFront();
		}
		
		private void startExpAnimation() {
			mExpBarBg = setupImage(mRes[kEXP_BAR_BG], 100, 12, 0, 70);
			mExpBar = setupImage(mRes[kEXP_BAR], 100, 12, 0, 70);
			// Each fill ends in a level-up and then the next fill. For example, from 30, to 50 and
			// repeat 2 give fills of 30 to 100 (700 ms), 0 to 100 (1000 ms) and 0 to 50 (500 ms),
			// with level-ups after the first two.
			mExpTimes = mExpRepeat;
			startExpAnimationOnce();
		}
		
		private void startExpAnimationOnce() {
			if(mExpTimes < 0) {
				mCanSkip = false;
				removeSkipButton();
				mEnded = true;
				return;
			}
			PausableAnimationSet set = createAnimationSet();
			// Only the last fill stops at mExpTo, and only the first starts at mExpFrom; with
			// repeat 0 a single fill runs from mExpFrom to mExpTo.
			int to = mExpTimes == 0 ? mExpTo : 100;
			int from = mExpTimes == mExpRepeat ? mExpFrom : 0;
			mExpTimes--;
			// 10 ms per bar unit; the scale pivots on the left edge, so the bar grows to the right
			// from its 100-unit layout.
			int step = (to - from) * 10;
			Animation ani = new ScaleAnimation((from / 100.f), (to / 100.f), 1, 1,
	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			ani.setFillBefore(false);
			setupAnimation(ani, step, 0, set);
			ani.setAnimationListener(new CardAnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					if(!isEnd()){
						startLevelupAnimation();
						startExpAnimationOnce();
					}
				}
			});
			
			Animation ani1 = new SoundAnimation(4);
			set.addAnimation(ani1);
			
			mExpBar.startAnimation(set);
		}
		
		private void startLevelupAnimation() {
			// After the last fill mExpTimes is -1, so no level-up follows it.
			if(mExpTimes < 0) return;
			startLevelupBlinkAnimation();
			if(mLevelup[mLevelupAnimation] == null)
				mLevelup[mLevelupAnimation] = setupImage(mRes[kLEVEL], 628, 430, 0, 0);
			ImageView l = mLevelup[mLevelupAnimation];
			mLevelupAnimation = (mLevelupAnimation+1) % mLevelup.length;
			
			setImageLayout(l, 628, 430, 0, 0);
			l.setAlpha(255);
			
			// Fades in over 200 ms with sound 3 while shrinking from 628x430 to 0.225 (about
			// 141x97 units), grows to 0.25 over 1100 ms, then fades over 200 ms.
			PausableAnimationSet set = createAnimationSet();
			int step = 200, offset = 0;
			Animation ani = new AlphaAnimation(0, 1);
			setupAnimation(ani, step, offset, set);
			
			Animation ani1 = new SoundAnimation(3);
			set.addAnimation(ani1);
			
			ani1 = createScaleAnimation(1.f, 0.22500001F, step, offset);
			set.addAnimation(ani1);
			offset += step;
			step = 1100;
			ani1 = createScaleAnimation(1, 1.111111F, step, offset);
			set.addAnimation(ani1);

			offset += step;
			step = 200;
			ani = new AlphaAnimation(1, 0);
			setupAnimation(ani, step, offset, set);
			l.startAnimation(set);
		}
	
		private void startLevelupBlinkAnimation() {
			if(mBlink == null)
				mBlink = setupImage(mRes[kBLINK], 240, 360, 0, -90);
			mBlink.setAlpha(255);
			setImageLayout(mBlink, 240, 360, 0, -90);
			// The blink glow is 240x360 behind the 192x288 card. The card dips to 91/96 and
			// returns by 96/91, and the glow grows by 25/24 and returns by 24/25, so both end at
			// scale 1.
			setImageLayout(mCard, 192, 288, 0, -90);
			PausableAnimationSet set = createAnimationSet();
			PausableAnimationSet set2 = createAnimationSet();
			int step = 200, offset = 0;
			Animation ani = new AlphaAnimation(0, 1);
			setupAnimation(ani, step, offset, set);
			ani = createScaleAnimation(1, 25f/24, step, offset);
			set.addAnimation(ani);
			ani = createScaleAnimation(1, 91f/96, step, offset);
			set2.addAnimation(ani);
			offset += step;
			step = 400;
			ani = new AlphaAnimation(1, 0);
			setupAnimation(ani, step, offset, set);
			ani = createScaleAnimation(1, 24f/25, step, offset);
			set.addAnimation(ani);
			ani = createScaleAnimation(1, 96f/91, step, offset);
			set2.addAnimation(ani);
			
			mBlink.startAnimation(set);
			mCard.startAnimation(set2);
		}
	
		private void startSuccessAnimation() {
			int step = 100, offset = 0;
			ImageView s;
			PausableAnimationSet set;
			Animation ani2, ani3, ani4;

			s = setupImage(mRes[kSUCCESS], -1, -1, 0, -167);
			mMaterials.add(s);
			ani2 = new AlphaAnimation(0, 0.5f);
			setupAnimation(ani2, step, offset, set = createAnimationSet());
			
			// Scale trace: x goes from 3 to 0.6, then times 4/3 gives 0.8; y goes from 0 to 0.1,
			// then times 8 gives 0.8; times 5/4 then gives 1.0 at 1200 ms, when the skill level-up
			// starts, before a 200 ms fade.
			ani4 = new ScaleAnimation(3, 0.6f, 0, 0.1f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			setupAnimation(ani4, step, offset, set);
			offset += step;
			
			ani2 = new AlphaAnimation(0.5f, 1);
			setupAnimation(ani2, step, offset, set);
			ani3 = new ScaleAnimation(1, 1.3333333F, 1, 8,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			setupAnimation(ani3, step, offset, set);
			offset += step;
			step = 1000;
			ani3 = createScaleAnimation(1, 5f/4, step, offset);
			set.addAnimation(ani3);
			ani3.setAnimationListener(new CardAnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					if(!isEnd())
						startSkillLevelupAnimation();
				}
			});
			offset += step;
			step = 200;
			ani2 = new AlphaAnimation(1, 0);
			setupAnimation(ani2, step, offset, set);
			s.startAnimation(set);
			if(mRes[kSUCCESS_EXP].length() > 0){
				s = setupImage(mRes[kSUCCESS_EXP], 135, 42, 0, -120);
				// The same set drives both the banner and this optional image.
				s.startAnimation(set);
				mMaterials.add(s);
			}
		}
		
		private void startSkillLevelupAnimation() {
			if(mRes[kSKILL].length() == 0)
				return;
			// Fades in with sound 2 while shrinking from 1200x184 to 45/200, grows to 0.25 (300x46
			// units) over 1100 ms, then fades.
			ImageView skill = setupImage(mRes[kSKILL], 1200, 184, 0, 0);
			mMaterials.add(skill);
			int step = 200, offset = 0;
			
			PausableAnimationSet set = createAnimationSet();
			Animation ani = new AlphaAnimation(0, 1);
			setupAnimation(ani, step, offset, set);
			
			Animation ani1 = new SoundAnimation(2);
			set.addAnimation(ani1);
			
			ani1 = createScaleAnimation(1.f, 45f/200, step, offset);
			set.addAnimation(ani1);
			offset += step;
			step = 1100;
			ani1 = createScaleAnimation(1, 50f/45, step, offset);
			set.addAnimation(ani1);
			offset += step;
			step = 200;
			ani = new AlphaAnimation(1, 0);
			setupAnimation(ani, step, offset, set);
			
			skill.startAnimation(set);
		}
		
		private void startNewCardAnimation() {
			PausableAnimationSet set = createAnimationSet();
			int step = 1000;
			int offset = 0;
			
			// Grows by 33/29 over 1000 ms, then by 16/11 while moving up 103 units. 116x174 times
			// 528/319 gives 192x288 centred at 13-103 = -90, the layout that skip() and the blink
			// use.
			Animation ani = createScaleAnimation(1, 33f/29, step, offset);
			set.addAnimation(ani);
			offset += step;
			step = 500;
			ani = createScaleAnimation(1, 16f/11, step, offset);
			set.addAnimation(ani);
			ani = new TranslateAnimation(0, 0, 0, -103 * mScale);
			setupAnimation(ani, step, offset, set);
			set.setAnimationListener(new CardAnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					if(!isEnd()) {
						startExpAnimation();
						startInfoAnimation();
					}
				}
			});
			
			mCard = setupImage(mRes[kNEW_CARD], 116, 174, 0, 13);
			mCard.startAnimation(set);
		}
		
		private void startOldCardAnimation() {
			// Starts 15 units above its resting spot; oldCardAnimation2 lays it out at -5, where
			// the drop ended.
			ImageView card = setupImage(mRes[kOLD_CARD], 74, 111, 0, -20);
			if(card == null) return;
			mMaterials.add(card);
			
			PausableAnimationSet set = createAnimationSet();
			Animation ani = new TranslateAnimation(0, 0, 0, 15 * mScale);
			setupAnimation(ani, 300, 0, set);
			set.setAnimationListener(new CardAnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					oldCardAnimation2(card);
				}
			});
			card.startAnimation(set);
		}
		
		private void oldCardAnimation2(final ImageView card) {
			setImageLayout(card, 74, 111, 0, -5);
			// After 1800 ms the card grows by 1.5675676 and drops 18 units over 450 ms, so 74x111
			// at -5 becomes 116x174 at 13, the layout oldCardAnimation3 sets.
			int step, offset = 1800;
			PausableAnimationSet set;
			
			set = createAnimationSet();
			
			step = 450;
			Animation ani = createScaleAnimation(1, 1.5675676F, step, offset);
			set.addAnimation(ani);
			ani = new TranslateAnimation(0, 0, 0, 18 * mScale);
			setupAnimation(ani, step, offset, set);
			set.setAnimationListener(new CardAnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					oldCardAnimation3(card);
				}
			});
			card.startAnimation(set);
		}
		
		private void oldCardAnimation3(final ImageView card) {
			setImageLayout(card, 116, 174, 0, 13);
			int offset = 0, step = 100;
			PausableAnimationSet set = createAnimationSet();
			// A short pulse of 31/29 followed by 29/31 that returns to scale 1 before the new card
			// takes its place.
			Animation ani = createScaleAnimation(1, 31f/29, step, offset);
			set.addAnimation(ani);
			offset += step;
			step = 100;
			ani = createScaleAnimation(1, 29f/31, step, offset);
			set.addAnimation(ani);
			set.setAnimationListener(new CardAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					card.setAlpha(0);
					card.setVisibility(View.GONE);
					if(!isEnd()) {
						startNewCardAnimation();
						startSuccessAnimation();
					}
				}
			});
			card.startAnimation(set);
		}
		
		private void startSmallCardsAnimation() {
			for(int i = 4; i < 9; i++) {
				if(mRes[i].length() == 0)
					continue;
				ImageView card = setupImage(mRes[i], 54, 54,
						SmallCardPositions[(i - 4) * 2], SmallCardPositions[(i - 4) * 2 + 1]);
				if(card == null)
					return;
				
				mMaterials.add(card);
				
				PausableAnimationSet set = createAnimationSet();
				int step, offset;
				// Slot k = i-4 appears at (k+1)*150 ms with sound 0 and settles to 5/6 (45 units).
				// At +2050 ms it flies to (0,12) while shrinking by 4/9 and fading, with sound 5;
				// for example, slot 0 at (-100,116) moves by (100,-104).
				offset = (i - 4 + 1) * 150;
				step = 100;
				Animation ani = createScaleAnimation(0, 1, step, offset);
				set.addAnimation(ani);
				
				ani = new AlphaAnimation(0, 1);
				setupAnimation(ani, step, offset, set);
				
				ani = new SoundAnimation(0);
				ani.setStartOffset(offset);
				set.addAnimation(ani);
				
				offset += step;
				step = 50;
				ani = createScaleAnimation(1, 5f/6, step, offset);
				set.addAnimation(ani);
				offset += 1950;
				step = 300;
				ani = createScaleAnimation(1, 4f/9, step, offset);
				set.addAnimation(ani);
				ani = new AlphaAnimation(1, 0);
				setupAnimation(ani, step, offset, set);
				
				ani = new TranslateAnimation(
						0, -SmallCardPositions[(i - 4) * 2] * mScale,
						0, (12 - SmallCardPositions[(i - 4) * 2 + 1]) * mScale);
				setupAnimation(ani, step, offset, set);
				
				ani = new SoundAnimation(5);
				ani.setStartOffset(offset);
				set.addAnimation(ani);
				
				card.startAnimation(set);
			}
		}
	};
	
	/**
	 * Shows one card. At 2800 ms, reached by the timer or by a skip, it plays sounds 0 and 1 and
	 * reveals the card with the same scale sequence as the gacha reveal; the end of that reveal
	 * allows closing.
	 */
	private class ComposeAnimation extends CardAnimation {
		private ImageView mCard = null, mRare = null;
		private boolean mEnd = false;
		private boolean mHasMore = true;
		private int ENDTIME = 2800;
		
		private String[] mRes;
		
		private final int kSKIP = 0, kCARD = 1, kRARE = 2;
		
		public ComposeAnimation(String[] res, String[] sounds) {
			mRes = res;
			loadSound(sounds);
		}
		
		public int skip() {
			stopSounds();
			// Clears mHasMore so the timer does not reveal the card a second time.
			mHasMore = false;
			next();
			return ENDTIME;
		}

		public void next() {
			mCanSkip = false;
			playSound(0);
			playSound(1);

			removeSkipButton();
			mCard = setupImage(mRes[kCARD], 256, 384, 0, 20);
			PausableAnimationSet set = createAnimationSet();
			int stepOne = 300, stepTwo = 150, stepThree = 50;

			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(stepOne);
			set.addAnimation(ani);
			ani = createScaleAnimation(0.3125F, 1.1875F, stepOne, 0);
			set.addAnimation(ani);
			ani = createScaleAnimation(1f, 0.7894737F, stepTwo, stepOne);
			set.addAnimation(ani);
			// As in the gacha reveal, the card ends at scale 1.0.
			ani = createScaleAnimation(1f, 1.0666667F, stepThree, stepOne + stepTwo);
			ani.setAnimationListener(new CardAnimationListener() {
				@Override
				public void onAnimationEnd(Animation ani) {
					mEnd = true;
				}
			});
			set.addAnimation(ani);
			mCard.startAnimation(set);
			
			if(mRes[kRARE].length() > 0) {
				mRare = setupImage(mRes[kRARE], -1, -1, 0, -200);
				set = createAnimationSet();
				Animation ani1 = new AlphaAnimation(0, 1);
				setupAnimation(ani1, stepTwo, stepOne, set);
				mRare.startAnimation(set);
			}
		}
		
		/**
		 * Returns 1 once at 2800 ms, then -1 to stop polling.
		 */
		public int shouldPlayNext(long time) {
			if(time >= ENDTIME) {
				if(mHasMore) {
					mHasMore = false;
					return 1;
				}
				return -1;	//no more
			}
			return 0;
		}
		
		public void start() {
			setupSkipButton(mRes[kSKIP]);
		}
		
		public boolean isEnd() {
			return mEnd;
		}
	};
	
	/**
	 * Has no card images and no sounds; it closes the activity itself at 3900 ms of video or on a
	 * skip, and isEnd() is always true, so a tap also closes it once the video has completed.
	 */
	private class BossAppearAnimation extends CardAnimation {
		/**
		 * 1 until finish has been requested, then -1, so next() finishes only once and the timer
		 * stops.
		 */
		private int mShouldPlayNext = 1;
		private final int ENDTIME = 3900;
		private final int kSKIP = 0;
		private String[] mRes;
		
		public BossAppearAnimation(String[] res) {
			mRes = res;
			loadSound(new String[]{});
		}
		
		@Override
		public void next() {
			Log.v("StartAnimation", "next()");
			if(mShouldPlayNext == 1) {
				mShouldPlayNext = -1;
				finish();
				Log.v("StartAnimation", "finish()");
			}
		}
		
		@Override
		public int shouldPlayNext(long time) {
			// Called on the timer thread; next() sets the field to -1 before returning, so this
			// returns -1 and polling stops.
			if(time >= ENDTIME) {
				next();
				return mShouldPlayNext;
			}
			return 0;
		}
		
		@Override
		public void start() {
			setupSkipButton(mRes[kSKIP]);
			// mCanSkip is set before start(), so an empty skip text turns skipping off here,
			// although the empty button is still shown.
			if(mRes[kSKIP].equals("")) {
				mCanSkip = false;
			}
		}
		
		@Override
		public boolean isEnd() {
			return true;
		}
		
		@Override
		public int skip() {
			Button btn = (Button)findViewById(R.id.skip);
			// With an empty button text, the current position is returned, so the seek does not
			// move the video.
			if(btn.getText().equals("")) {
				return mVideo.getCurrentPosition();
			}else{
				stopSounds();
				next();
				return ENDTIME;
			}
		}
	};
}
