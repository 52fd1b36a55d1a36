/*
 * Runs the game's Cocos2d-x activity and bridges it to Android services: analytics and install
 * tracking, Facebook sharing, billing results, SMS sharing, timed notifications and pop-up web
 * views. Static methods reach the running activity through getContext() or mThis and post their
 * work to the UI thread, and any native callback goes to the GL thread. Animation requests are
 * packed into a Bundle and sent through MyHandler, which starts AnimationActivity for a result;
 * onActivityResult then restores music and notifies native code. Web views are inflated over the
 * game view, driven by BubbleClient, and closed by removing every content child except the saved
 * Cocos2d view.
 */
package hk.jalnedor.bubble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.avazu.tracking.AvazuTracking;
import com.bsss.gemshooterapken.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.jalnedor.dev.GCM;
import net.jalnedor.dev.Util;
import net.jalnedor.dev.editbox.EditBoxDialog;
import net.jalnedor.dev.plugins.SdkManager;
import net.jalnedor.dev.plugins.Cytalor;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Bubble extends Cocos2dxActivity {
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	
	/**
	 * Set in onCreate so that static helpers such as scheduleReminder and showNotification can
	 * reach the activity without a context argument.
	 */
	private static Bubble mThis = null;
	
	/**
	 * The game's own view, the first child of the content frame; removeOtherViews keeps only this
	 * child.
	 */
	private static View smCocos2dView = null;
	/**
	 * Created in onCreate on the UI thread, so its messages are handled on the main looper.
	 */
	private static MyHandler smHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		smHandler = new MyHandler();
		mThis = this;
		// Read after super.onCreate, which builds the content views, so child 0 is already the
		// game view.
		smCocos2dView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		EditBoxDialog.setActivity(this);
		Util.setActivity(this);
		
		GCM.register();
		AvazuTracking.getInstance(this).reportAppDownloadGoal("com.bsss.gemshooterapken", -1);

		//facebook
		SdkManager.getInstance().setDebug(false);
		SdkManager.getInstance().fbSetup(savedInstanceState, this);

		
		
		//AppsFlyer
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.setUseHTTPFalback(false);
		AppsFlyerLib.sendTracking(mThis);
		AppsFlyerLib.setAppUserId("com.bsss.gemshooterapken.avazu.android");
	}
	
	Map<String, String> getReferrerMapFromUri(Uri uri) {
		MapBuilder paramMap = new MapBuilder();

		// If no URI, return an empty Map.
		if (uri == null) {
			return paramMap.build();
		}

		// Source is the only required campaign field. No need to continue if not
		// present.
		if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {

			// MapBuilder.setCampaignParamsFromUrl parses Google Analytics campaign
			// ("UTM") parameters from a string URL into a Map that can be set on
			// the Tracker.
			paramMap.setCampaignParamsFromUrl(uri.toString());

			// If no source parameter, set authority to source and medium to
			// "referral".
		} else if (uri.getAuthority() != null) {
			// These are the Google Analytics campaign medium and source keys; an intent URI with
			// authority a.b and no utm_source gives medium referral and source a.b.
			paramMap.set("&cm", "referral");
			paramMap.set("&cs", uri.getAuthority());
		}

		return paramMap.build();
	}

	@Override
	public void onStart() {
		super.onStart();
		// activityStart here is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Sends one app view carrying any campaign fields found in the data URI of the launching
		// intent.
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(uri)).build());
	}
	 
	@Override
	public void onPause() {
		Cytalor.onPause();
		super.onPause();

		SdkManager.getInstance().fbOnPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		SdkManager.getInstance().fbOnSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		EasyTracker.getInstance(this).activityStop(this);

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Cytalor.onResume();
		
		SdkManager.getInstance().fbOnResume();
	}

	@Override
	protected void onDestroy() {
		SdkManager.getInstance().fbOnDestroy();
		
		Cytalor.onDestory();
		super.onDestroy();
	}

	public static void shareFacebook(final String name, final String caption, final String desc, final String link,
			final String pictureUrl, final String successTip, final String failTip) {
		((Bubble)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				
				SdkManager.getInstance().setBundle(name, caption, desc, link, pictureUrl, successTip, failTip);
				SdkManager.getInstance().fbShare();
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// MyHandler starts AnimationActivity with this request code. The work is moved to the GL
		// thread because it resumes music and calls into native code.
		if (requestCode == AnimationActivity.ANIMATION_REQUEST_CODE) {
			runOnGLThread(new Runnable() {
				public void run() {
					if (data != null && data.hasExtra("musicPosition")) {
						Cocos2dxHelper.getCocos2dMusic().setCurrentPosition(data.getIntExtra("musicPosition", 0));
					}
					animationFinished();
				}
			});
		} else {
			// Request code 10001 goes to the billing helper only while Cytalor holds one; every
			// non-animation result still reaches super and the Facebook SDK.
			if (requestCode == 10001 && Cytalor.billingUtils != null) {
				Cytalor.billingUtils.IabHelper().handleActivityResult(requestCode, resultCode, data);
			}
			super.onActivityResult(requestCode, resultCode, data);

			SdkManager.getInstance().fbOnActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled only while a web view is shown: it steps back in web history or closes
		// the view, and otherwise nothing happens.
		View web = findViewById(R.id.web);
		if (web != null) {
			Bubble.webBack();
		}
	}

	private void removeOtherViews() {
		FrameLayout view = (FrameLayout)findViewById(android.R.id.content);
		int count = view.getChildCount();
		// Walks from the last index down, so removing child i never shifts a child still to be
		// visited.
		for (int i = count - 1; i >= 0; i--) {
			View v = view.getChildAt(i);
			if (v != smCocos2dView) {
				view.removeViewAt(i);
			}
		}
		// Gives input focus back to the game surface once the overlays are gone.
		getGLSurfaceView().requestFocus();
	}

	public static void quitConfirm(final String msg) {
		((Bubble)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void startGachaAnimation(int x, int y, int width, int height, boolean playEffect, String file,
			String music,
			String firstTouchImage, String cardImage, String rankImage, String voice, String soundEffect1,
			String soundEffect2,
			String soundEffect3, String soundEffect4) {
		Bundle b = new Bundle();
		b.putString("type", "gacha");
		b.putString("file", file);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putInt("x", x);
		b.putInt("y", y);
		b.putBoolean("playEffect", playEffect);
		
		// The -1 limit keeps trailing empty parts, so "a;" gives two entries, not one.
		String[] cardImages = cardImage.split(";",-1);
		String[] rankImages = rankImage.split(";",-1);
		// Holds the first-touch image, then card and rank images interleaved; rankImage must split
		// into at least as many parts as cardImage. Example: "a;b" and "x;y" give [first, a, x, b,
		// y].
		String[] resources = new String[1 + cardImages.length + rankImages.length];
		resources[0] = firstTouchImage;
		for (int i = 0; i < cardImages.length; i++) {
			resources[i * 2 + 1] = cardImages[i];
			resources[i * 2 + 2] = rankImages[i];
		}
		
		String[] voices = voice.split(";",-1);
		// The four fixed effects come first and the voices follow; voice "v1;v2" gives six
		// entries, with v1 at index 4.
		String[] sounds = new String[4 + voices.length];
		sounds[0] = soundEffect1;
		sounds[1] = soundEffect2;
		sounds[2] = soundEffect3;
		sounds[3] = soundEffect4;
		for (int i = 0; i < voices.length; i++) {
			sounds[i + 4] = voices[i];
		}
		
		b.putStringArray("resources", resources);
		b.putStringArray("sounds", sounds);
		b.putString("music", music);
	
		smHandler.delayStartAnimation(b);
	}

	public static void startComposeAnimation(int x, int y, int width, int height, boolean playEffect, String file,
			String music, String firstTouchImage,
			String cardImage, String rankImage, String voice, String soundEffect) {
		Bundle b = new Bundle();
		b.putString("type", "compose");
		b.putString("file", file);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putInt("x", x);
		b.putInt("y", y);
		b.putBoolean("playEffect", playEffect);
		
		// Uses the same bundle keys as the gacha request, with one card, one rank and one voice in
		// fixed slots.
		String[] resources = { firstTouchImage, cardImage, rankImage };
		String[] sounds = { soundEffect, voice };
		b.putStringArray("resources", resources);
		b.putStringArray("sounds", sounds);
		b.putString("music", music);
		smHandler.delayStartAnimation(b);
	}

	public static void startEvolveAnimation(int x, int y, int width, int height, String file, String music,
			String skipImage, String cardImage, String newCardImage, String rankImage,
			String expImage1, String expImage2, String expImage3, String expImage4, String expImage5,
			String soundEffect1, String soundEffect2, String soundEffect3) {
		Bundle b = new Bundle();
		b.putString("type", "evolve");
		b.putString("file", file);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putInt("x", x);
		b.putInt("y", y);
		
		// Unlike gacha and compose, no playEffect flag is stored for this type.
		String[] resources = { skipImage, cardImage, newCardImage, rankImage, expImage1, expImage2, expImage3,
				expImage4, expImage5 };
		String[] sounds = { soundEffect1, soundEffect2, soundEffect3 };
		b.putStringArray("resources", resources);
		b.putStringArray("sounds", sounds);
		b.putString("music", music);
		smHandler.delayStartAnimation(b);
	}

	public static void startStrengthenAnimation(int x, int y, int width, int height, int from, int to, int repeat,
			String file, String music, String skipImage,
			String cardImage, String blinkImage, String newCardImage, String expImage1, String expImage2,
			String expImage3, String expImage4,
			String expImage5, String infoImage, String expbarImage, String expbarBgImage, String skillImage,
			String levelImage, String successImage, String successExpImage, String soundEffect1, String soundEffect2,
			String soundEffect3, String soundEffect4, String soundEffect5, String soundEffect6) {
		Bundle b = new Bundle();
		b.putString("type", "strengthen");
		b.putString("file", file);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putInt("x", x);
		b.putInt("y", y);
		// from, to and repeat are extra ints that only the strengthen type carries.
		b.putInt("from", from);
		b.putInt("to", to);
		b.putInt("repeat", repeat);
		
		String[] resources = { skipImage, cardImage, blinkImage, newCardImage, expImage1, expImage2, expImage3,
				expImage4, expImage5, infoImage, expbarImage, expbarBgImage, skillImage, levelImage, successImage,
				successExpImage };
		String[] sounds = { soundEffect1, soundEffect2, soundEffect3, soundEffect4, soundEffect5, soundEffect6 };
		b.putStringArray("resources", resources);
		b.putStringArray("sounds", sounds);
		b.putString("music", music);
		smHandler.delayStartAnimation(b);
	}

	public static void startSpecialBossApearAnimation(int x, int y, int width, int height, String file, String music,
			String firstTouchImage) {
		Bundle b = new Bundle();
		b.putString("type", "bossAppear");
		b.putString("file", file);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putInt("x", x);
		b.putInt("y", y);
		
		// This type stores no sounds array and no playEffect flag, only one image and the music.
		String[] resources = { firstTouchImage};
		b.putStringArray("resources", resources);
		b.putString("music", music);
		smHandler.delayStartAnimation(b);
	}

	private static class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			Intent intent = new Intent(getContext(), AnimationActivity.class);
			Bundle b = msg.getData();
			// music must be non-null; when it is non-empty the current music position is saved
			// into the same Bundle, so the intent extras below carry it and onActivityResult can
			// seek back to it.
			if (b.getString("music").length() > 0) {
				b.putInt("musicPosition", Cocos2dxHelper.getCocos2dMusic().getCurrentPosition());
			}
			intent.putExtras(msg.getData());

			((Bubble)getContext()).startActivityForResult(intent, AnimationActivity.ANIMATION_REQUEST_CODE);
		}

		/**
		 * Posts the request 100 ms later so that handleMessage, not the caller, starts the
		 * activity on the main thread.
		 */
		public void delayStartAnimation(Bundle b) {
			Message msg = new Message();
			msg.setData(b);
			sendMessageDelayed(msg, 100);
		}
	}

	public static void displayWebView(final int x, final int y, final int width, final int height,
			final String url, final String cookie) {
		final Bubble activity = (Bubble)getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				WebView web = activity.createWebView(width, height, x, y);
				web.setWebViewClient(new BubbleClient());
				web.setBackgroundColor(Color.TRANSPARENT);
				
				//cookie start
				CookieSyncManager.createInstance(activity);
				// 设置Cookie
						
				CookieManager cookieManager = CookieManager.getInstance();
				// Clears every stored cookie first, so after this only the cookies passed in are
				// set.
				cookieManager.removeAllCookie();
				// Netscape cookie file format: one tab-separated cookie per line, '#' lines are comments
				String[] lines = cookie.split("\\n");
				for(String l : lines){
					if(l.length() == 0 || l.startsWith("#")){
						continue;
					}
					// Netscape fields are used by position: 0 domain, 2 path, 5 name, 6 value; a
					// non-comment line needs at least seven tab-separated fields.
					String[] fields = l.split("\\t");
			        cookieManager.setCookie(fields[0], fields[5] + "=" + fields[6]
			        		+ "; path=" + fields[2]
			        		+ "; domain=" + fields[0]);
				}
				//cookie end
				
				float density = activity.getResources().getDisplayMetrics().density;
				// url must already contain a query string; the width is sent in
				// density-independent units, e.g. 720 px at density 2.0 appends "&w=360.0".
				web.loadUrl(url+"&w="+width/density);
			}
		});
	}
	
	public static void displayWebViewWithCloseIcon(final int x, final int y, final int width, final int height,
			final String url, final String cookie) {
		final Bubble activity = (Bubble)getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				WebView web = activity.createWebView(width, height, x, y);
				// This client ignores load errors, so a failing page neither closes the view nor
				// reports to native code.
				web.setWebViewClient(new BubbleClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					}
				});
				final ImageButton closeButton = new ImageButton(activity);
				closeButton.setBackgroundResource(R.drawable.web_close);
				// The close button is a square 7.5% of the web view's width, centred on its
				// top-left corner: width 800 gives a 60 px button at (x-30, y-30).
				int cbw = (int)(width * 0.075);
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(cbw, cbw,
						(int)(x - cbw * 0.5), (int)(y - cbw * 0.5));
				((ViewGroup)web.getParent()).addView(closeButton);
				closeButton.setLayoutParams(params);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bubble.removeWebView(true);
					}
				});
				// The button is hidden for 500 ms, the same length as the three scale steps below.
				closeButton.setVisibility(View.GONE);
				closeButton.postDelayed(new Runnable() {
					public void run() {
						closeButton.setVisibility(View.VISIBLE);
					}
				}, 500);
				web.setBackgroundColor(Color.WHITE);
				
				web.setVisibility(View.VISIBLE);
				
				web.loadUrl(url);

				int stepOne = 200;
				int stepTwo = 150;
				int stepThree = 150;
				
				AnimationSet set = new AnimationSet(true);
				// Each step scales about the view's centre; the start offsets of 0, 200 and 350 ms
				// place the three steps back to back.
				Animation ani = new ScaleAnimation(1,1.1f,1,1.1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				ani.setDuration(stepOne);
				ani.setStartOffset(0);
				set.addAnimation(ani);
				 
				Animation ani1 = new ScaleAnimation(1.1f,0.9f,1.1f,0.9f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				ani1.setDuration(stepTwo);
				ani1.setStartOffset(stepOne);
				set.addAnimation(ani1);
				 
				Animation ani2 = new ScaleAnimation(0.9f,1,0.9f,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				ani2.setDuration(stepThree);
				ani2.setStartOffset(stepOne + stepTwo);
				set.addAnimation(ani2);
				// Keeps the last transform after the set ends instead of snapping back.
				set.setFillAfter(true);
				
				web.startAnimation(set);
			}
		});
	}
	
	public static void loadUrl(final String url){
		final Bubble activity = (Bubble)getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Bubble c = (Bubble)getContext();
				WebView web = (WebView)c.findViewById(R.id.web);
				// Expects a web view to be shown; its layout width in pixels is converted to
				// density units as in displayWebView.
				int width = web.getLayoutParams().width;
				float density = activity.getResources().getDisplayMetrics().density;
				web.loadUrl(url+"&w="+width/density);
			}
		});
	}

	public static void removeWebView(boolean callback) {
		final Bubble activity = (Bubble)getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Removes the web view, the close button and any other overlay from the content
				// frame.
				activity.removeOtherViews();
			}
		});
		
		// When callback is true, native code is told on the GL thread that the web view closed;
		// the error path passes false and reports a failure instead.
		if (callback) {
			activity.runOnGLThread(new Runnable() {
				public void run() {
					activity.webViewClosed();
				}
			});
		}
	}

	public static void webBack() {
		
		((Bubble)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				WebView web = (WebView)((Bubble)getContext()).findViewById(R.id.web);
				if (web != null) {
					// Goes back through page history first and closes the view only when no
					// earlier page remains.
					if (web.canGoBack()) {
						web.goBack();
					} else {
						Bubble.removeWebView(true);
					}
				}
			}
		});
	}

	public static void webShow(final boolean isShow) {
		((Bubble)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				WebView web = (WebView)((Bubble)getContext()).findViewById(R.id.web);
				if (web != null) {
					if (isShow) {
						web.setVisibility(View.VISIBLE);
					} else {
						web.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	final WebView createWebView(int width, int height, int x, int y) {
		// Inflates the layout straight into the content frame, on top of the game view, and then
		// looks the new web view up by its id.
		getLayoutInflater().inflate(R.layout.webview, (FrameLayout)findViewById(android.R.id.content));
		WebView web = (WebView)findViewById(R.id.web);
		Util.disableHardwareAcceleration(web);
		web.setBackgroundColor(Color.TRANSPARENT);
		// AbsoluteLayout parameters place the view at pixel position (x, y) with the given size.
		web.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Allows 10 MB of application cache (10 * 1024 * 1024 bytes), stored in the app's cache
		// directory.
		settings.setAppCacheMaxSize(10 * 1024 * 1024);
		settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setUseWideViewPort(true);

		web.setWebViewClient(new BubbleClient());
		return web;
	}

	public static void updateWebViewSize(int width, int height, int x, int y) {
		// Sets the layout directly on the calling thread, so it must be called from the UI thread.
		WebView web = (WebView)((Bubble)getContext()).findViewById(R.id.web);
		if (web != null) {
			web.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		}
	}

	public static String getUUId() {
		return Util.generateUid();
	}

	public static void SmsShare(final String message) {
		// A one-shot timer moves the SMS intent off the caller's thread; 1 ms is only the delay
		// before it runs.
		final Timer timer = new Timer();
		TimerTask taskSms = new TimerTask() {
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("sms_body", message);
				// The MIME type asks the system for the SMS composer, with the message prefilled
				// from sms_body.
				intent.setType("vnd.android-dir/mms-sms");
				getContext().startActivity(intent);
				// Its one task done, the timer's thread ends.
				timer.cancel();
			}
		};
		timer.schedule(taskSms, 1);
	}

	public static void scheduleReminder(String type, final String text, final int interval) {
		mThis.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A daemon timer, so a pending reminder does not keep the process alive.
				final Timer t = new Timer(true);
				final TimerTask task = new TimerTask() {
					public void run() {
						showNotification(text);
						// Its one task done, the timer's thread ends.
						t.cancel();
					}
				};
				// interval is in seconds: 30 gives a 30000 ms delay.
				t.schedule(task, interval * 1000);
			}
		});
	}

	/**
	 * Runs on the reminder timer's thread; the notification part uses only mThis and the
	 * notification service.
	 */
	static void showNotification(String text) {
		NotificationManager notificationMgr = (NotificationManager)mThis.getSystemService(Cocos2dxActivity.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = "Smash Stone";

		notification.when = System.currentTimeMillis();

		notification.defaults = Notification.DEFAULT_SOUND;

		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(mThis, Bubble.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Tapping reopens this activity in a new task.
		PendingIntent content = PendingIntent.getActivity(mThis, 0, notificationIntent, 0);

		notification.setLatestEventInfo(mThis, "Smash Stone", text, content);

		// Every reminder uses id 0, so a new one replaces any earlier one still shown.
		notificationMgr.notify(0, notification);

		// After posting the notification, native code is told on the GL thread to show the
		// reminder in the game.
		mThis.runOnGLThread(new Runnable() {
			public void run() {
				mThis.presentPvpReminder();
			}
		});
	}

	private native void animationFinished();

	private native void presentPvpReminder();

	private native String key();

	private native void webViewClosed();

	static native void webViewdidFailLoadWithError();

	private static native void webViewLoadFinished();

	private static native boolean webViewshouldStartLoadWithRequest(String url);
	
	static {
		// Loads the native library holding the native methods above; the static block runs when
		// the class is initialised, before any of them can be called.
		System.loadLibrary("game");
	}

	/**
	 * Links page events to the game: it shows or hides the progress bar and web view, and it asks
	 * native code which URLs may load.
	 */
	static class BubbleClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			((Bubble)getContext()).findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
			// Closes without the close callback, since the failure is reported to native code
			// separately below.
			removeWebView(false);
			((Bubble)getContext()).runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					webViewdidFailLoadWithError();
				}
			});
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			((Bubble)getContext()).findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
			
			// Hides the web view while a page loads, leaving the progress bar visible;
			// onPageFinished shows it again.
			webShow(false);
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Bubble c = (Bubble)getContext();
			// The progress bar may already have been removed, for example by removeOtherViews,
			// hence the null check.
			if (c.findViewById(R.id.progressbar) != null) {
				c.findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
			}
			
			
			
			super.onPageFinished(view, url);
			
			// A finished URL that native code rejects closes the view only if it contains a
			// fragment marker.
			if(!Bubble.webViewshouldStartLoadWithRequest(url)){
				if(url.contains("#")){
					removeWebView(true);
				}
			}

			webShow(true);
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Native code decides: returning true tells WebView not to load the URL. A rejected
			// URL closes the view unless it contains "native/webview&url=", in which case the view
			// stays open and simply does not load it.
			boolean r = webViewshouldStartLoadWithRequest(url);
			if(!r && !url.contains("native/webview&url=") ){
				removeWebView(true);
			}

			return !r;
		}

	}
}
