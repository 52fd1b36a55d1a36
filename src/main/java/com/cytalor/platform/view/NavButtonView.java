/*
 * A draggable 38dp floating button placed in a window through WindowManager, whose layout params
 * must be handed in with setParams before any drag or release moves it. Its icon loads from the
 * Navigation's icon URL, and only then does it become visible and use the drawable as a background
 * at alpha 120. Touching makes it opaque and moving over 10px drags it. On release it snaps to the
 * left or right edge, saves its position, and counts as a tap if it moved under 10px both ways.
 * Handler message 1 fades it back 2s after release or 5s after setup.
 */
package com.cytalor.platform.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.ImageLoaderTask;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class NavButtonView extends RelativeLayout implements View.OnClickListener,View.OnTouchListener {
	private Context context;
	
	private CytalorImageView btn_show;
	private Drawable btn_bg;
	private WindowManager windowManager;
	private boolean isInRight = true;
	// 小悬浮窗View的参数
	private WindowManager.LayoutParams mParams;
	// 记录当前手指位置在屏幕上的横坐标值
	private float xInScreen;
	// 记录当前手指位置在屏幕上的纵坐标值
	private float yInScreen;
	// 记录手指按下时在屏幕上的横坐标的值
	private float xDownInScreen;
	// 记录手指按下时在屏幕上的纵坐标的值
	private float yDownInScreen;
	// 记录手机按下时在小悬浮窗的View上的横坐标的值
	private float xInView;
	// 记录手机按下时在小悬浮窗的View上的纵坐标的值
	private float yInView;
	
	/**
	 * Inflation path: info stays null, so initView builds nothing and windowManager is never set.
	 */
	public NavButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private Navigation info;
	
	public NavButtonView(Context context,Navigation info) {
		super(context);
		
		this.context = context;
		this.info = info;
		
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initView();
	}

	/**
	 * btn_bg is set only by the icon load callback, so this checks whether that callback already
	 * ran; if not, the stored version code is cleared and the next NavService run sends an empty
	 * version_code.
	 */
	private void initView() {
		if(info != null){
			controlInit();
			if(btn_bg != null){
				// 控制5s后的透明度
				handler.postDelayed(run, 5000);
			} else {
				PreferenceHelper.setVersionCode(context, "");
			}
		}
	}

	/**
	 * The view starts GONE and is shown only from the load callback, so a Navigation without an
	 * icon leaves it hidden. Clicks are listened for on this layout but touches on btn_show; since
	 * onTouch consumes every event, clicks arrive only through performClick in ACTION_UP.
	 */
	private void controlInit() {
		btn_show = new CytalorImageView(context);
		LayoutParams l = new LayoutParams(Tools.dip2px(getContext(), 38f),Tools.dip2px(getContext(), 38f));
		btn_show.setLayoutParams(l);
		
		this.setOnClickListener(this);
		btn_show.setOnTouchListener(this);
		
		this.setVisibility(View.GONE);
		
		Navigation.NavigationIcon navgationIcon = info.getNavigationIcon();
		if(navgationIcon != null){
			btn_show.setImageUrl(navgationIcon.getPicUrl(), new ImageLoaderTask.ImageLoaderListener() {
				@Override
				public boolean loadComplete(CytalorImageView imageView,
						Drawable drawable) {
					btn_bg = drawable;
					setButtonBackground();
					if(btn_bg != null){
						LogHelp.i("tb_button_back_load_complete drawable: " + btn_bg.toString());
						btn_bg.setAlpha(120);
					} else {
						LogHelp.i("back drawable is null");
					}
					
					setVisibility(View.VISIBLE);
					
					return true;
				}
			});
		}
		
		addView(btn_show);
	}

	public void setButtonBackground() {
		try {
			// Below API 16 the drawable goes on this layout, otherwise on btn_show; any exception
			// is swallowed.
			if (Build.VERSION.SDK_INT < 16) {
				setBackgroundDrawable(btn_bg);
			} else {
				btn_show.setBackground(btn_bg);
			}
		} catch (Exception e) {
		}
	}

	public void ControlDestory() {
		this.removeAllViews();
	}
	
	public void ResourceDestory() {
		handler.removeCallbacks(run);
		if(btn_bg != null){
			try{btn_bg.setCallback(null);}catch (Exception e) {}
		}
	}
	
	public void setNavBtnViewBackground(){
		if(btn_bg != null){
			setButtonBackground();
			handler.postDelayed(run, 5000);
		}
	}
	
	public int getViewWidth(){
		return Tools.dip2px(getContext(), 38f);
	}
	
	public int getViewHeight(){
		return Tools.dip2px(getContext(), 38f);
	}
	
	/**
	 * Message 1, sent by run, reapplies the background and drops alpha back to 120 after a touch
	 * set it to 255.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				setButtonBackground();
				if (btn_bg != null) {
					btn_bg.setAlpha(120);
				}
			}
		}
	};
	
	Runnable run = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};
	
	private void updateViewPosition() {
		if (MyWindowManager.getInstance(context).getNavBtnView() != null) {
			// Subtracting the finger's offset inside the view keeps the grab point under the
			// finger: pressed 12px into the view at rawX 300 and moved to 400 gives x = 388.
			mParams.x = (int) (xInScreen - xInView);
			mParams.y = (int) (yInScreen - yInView);
			windowManager.updateViewLayout(this, mParams);
		}
	}
	
	public void setParams(WindowManager.LayoutParams params) {
		this.mParams = params;
	}
	
	@Override
	public void onClick(View v) {
		if(Tools.checkFile(getContext(), info)){
			LogHelp.i("nav file exist");
			MyWindowManager.getInstance(context).showNavigationBar(this.context, info);
		} else {
			LogHelp.i("downloadNavigationItemPic");
			NavService.refereshNavgationBar(context);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 手指放上的时候设置为不透明
		if (btn_bg != null) {
			btn_bg.setAlpha(255);
		}
		setButtonBackground();
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			// Raw Y counts from the top of the screen; taking off the status bar height measures
			// positions from below the status bar.
			yDownInScreen = event.getRawY() - getStatusBarHeight(context);
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			break;

		case MotionEvent.ACTION_MOVE:
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			// Moves of 10px or less from the press point on both axes leave the window where it
			// is, so small jitter during a tap is ignored.
			if ((Math.abs(xDownInScreen - xInScreen) > 10 || Math.abs(yDownInScreen - yInScreen) > 10)) {
				// 手指移动的时候更新小悬浮窗的位置
				updateViewPosition();
			}
			break;
		
		case MotionEvent.ACTION_UP:
			// The screen half decides the snap side. When isIshor is true the right-edge x is the
			// larger display dimension, e.g. 1920 for 1080x1920 metrics; otherwise it is
			// widthPixels.
			if (xInScreen > MyWindowManager.getInstance(context).screenWidth / 2) {
				int height = context.getResources().getDisplayMetrics().heightPixels;
				int width = context.getResources().getDisplayMetrics().widthPixels;

				if (MyWindowManager.isIshor(context)) {
					if (height > width) {
						updateViewToRight(height);
					} else {
						updateViewToRight(width);
					}
				} else {
					updateViewToRight(width);
				}
			} else {
				updateViewToLeft(0);
			}

			// xInScreen holds the last ACTION_MOVE position, or the press point if there was none,
			// so a press without movement always counts as a tap.
			if (Math.abs(xDownInScreen - xInScreen) < 10 && Math.abs(yDownInScreen - yInScreen) < 10) {
				performClick();
			}

			// 控制2s后的透明度
			handler.removeCallbacks(run);
			// The fade runs 2s after release, and removing the earlier callback first keeps only
			// one pending.
			handler.postDelayed(run, 2000);

			break;
		default:
			break;
		}
		return true;
	}

	private void updateViewToLeft(int x) {
		if (MyWindowManager.getInstance(context).getNavBtnView() != null) {
			mParams.x = x;
			mParams.y = (int) (yInScreen - yInView);
			windowManager.updateViewLayout(this, mParams);
			// isInRight is what onConfigurationChanged reports to MyWindowManager.
			isInRight = false;
			
			PreferenceHelper.setNavX(context, mParams.x);
			PreferenceHelper.setNavY(context, mParams.y);
		}
	}

	private void updateViewToRight(int x) {
		if (MyWindowManager.getInstance(context).getNavBtnView() != null) {
			mParams.x = x;
			mParams.y = (int) (yInScreen - yInView);
			windowManager.updateViewLayout(this, mParams);
			isInRight = true;
			
			PreferenceHelper.setNavX(context, mParams.x);
			PreferenceHelper.setNavY(context, mParams.y);
		}
	}

	public int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		// statusBarHeight is local, so this reflective lookup runs on every call; any failure
		// leaves 0, and Y then stays in raw screen coordinates.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = 0;
				x = (Integer) field.get(o);
				statusBarHeight = context.getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reports the snapped side, then removes the open navigation bar before the view handles
		// the new configuration.
		MyWindowManager.getInstance(context).updateNavBtnView(isInRight);
		MyWindowManager.getInstance(context).destoryNavigationBar();
		super.onConfigurationChanged(newConfig);
	}
}
