/*
 * A slide-in navigation strip. It lays a horizontal row of NavigationItemViews, built from a
 * Navigation, over a background image. scrollOut slides the strip in from the left and schedules
 * removeRun to hide it after SHOW_TIME. An item change also hides it, and it records the item's
 * position. When the slide-out ends, the view goes GONE and asks MyWindowManager to dismiss the
 * bar; the taskbar icon is restored only when the recorded position is 0. Both hide paths share
 * myHandler and removeRun, so each hide cancels any hide still pending.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.ImageLoaderTask;
import com.cytalor.platform.manager.MyWindowManager;

public class NavigationView extends RelativeLayout implements NavigationItemView.ItemChangeListener{
	private CytalorImageView background;
	private LinearLayout layout;
	private Animation visible,invisible;
	private Navigation info;
	private RelativeLayout main;
	private int position;
	private int type =1;

	/**
	 * Passing -1 to animVisible selects the slide-in; any other value gives the slide-out.
	 */
	private static final int ANIM_TYPE_VISITLE = -1;
	private static final int ANIM_TYPE_UN_VISITLE = 1;

	/**
	 * Milliseconds the strip stays shown after scrollOut before it hides itself.
	 */
	private static final int SHOW_TIME = 5000;
	private Drawable layout_bg;
	/**
	 * Posted by scrollOut, and removed both by setLayoutGone and by ResourceDestory, so that an
	 * early hide or a teardown does not leave a second slide-out queued.
	 */
	private Runnable removeRun = new Runnable(){
		public void run() {
			setLayoutGone();
		}
	};

	private Handler myHandler = new Handler();
	private Context context;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public NavigationView(Context context, Navigation info) {
		super(context);
		this.context = context;
		this.info = info;
		initView(context);
	}

	private void initView(Context context) {
		controlInit(context);
	}

	private void controlInit(final Context context){
		main = new RelativeLayout(context);
		addView(main);
		// The id only has to match between the row and the background's ALIGN_BOTTOM rule. That
		// rule stretches the background from the top of main down to the bottom of the row.
		final int layoutId = 10086;

		background = new CytalorImageView(context);
		LayoutParams backLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		backLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, layoutId);
		backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Half-transparent black shows until the remote image arrives. A view inflated from a layout
		// has no navigation, so it keeps that backdrop and gets no items.
		background.setBackgroundColor(0x7F000000);
		if(info != null) {
			background.setImageUrl(info.getNavigationBg().getPicUrl(), new ImageLoaderTask.ImageLoaderListener() {

				@Override
				public boolean loadComplete(CytalorImageView view,
						Drawable bitMap) {
					// Kept so that ResourceDestory can detach this drawable's callback.
					layout_bg = bitMap; 
					background.setBackgroundDrawable(bitMap);
					return true;
				}
			});
		}

		main.addView(background, backLayoutParams);

		LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout = new LinearLayout(context);
		layout.setLayoutParams(rl);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setId(layoutId);

		// Only the slide-in is built here; setLayoutGone builds a fresh slide-out on every hide.
		visible = animVisible(ANIM_TYPE_VISITLE);
		
		// Added after the background, so the row draws on top of it.
		main.addView(layout);
		newLinearLayout();
	}


	/**
	 * With ANIM_TYPE_VISITLE the strip moves from one full width of itself to the left (-1) to its
	 * resting place (0). Any other type moves it from 0 to -1. Both run for 400 ms.
	 */
	private Animation animVisible(int type) {
		TranslateAnimation animation;
		if(type == ANIM_TYPE_VISITLE)
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		else
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(400);
		return animation;
	}
	
	/**
	 * Cancels a pending auto-hide and unhooks the background drawable; any exception here is
	 * swallowed.
	 */
	public void ResourceDestory(){
		try{
			myHandler.removeCallbacks(removeRun);
			if(layout_bg != null){
				layout_bg.setCallback(null);
			}
		}catch(Exception e){
			
		}
		
	}
	
	private void newLinearLayout(){
		// Each item gets zero width and weight 1, so N items split the row equally; with 4 items,
		// each takes a quarter. Every item is 62dp high.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Tools.dip2px(context, 62), 1.0f);
		lp.gravity = Gravity.CENTER_VERTICAL;
		// When info is null, which is the case for a view inflated from a layout, the loop adds
		// nothing.
		for(int i = 0; info != null && i < info.getNavigation().size(); i ++){
			NavigationItemView view = new NavigationItemView(context, info.getNavigation().get(i), info.getFontColor(), this);
			view.setLayoutParams(lp);
			layout.addView(view);
		}
	}


	public int getViewHeight(){
		// The row wraps its items, each 62dp high as newLinearLayout sets them.
		return Tools.dip2px(context, 62);
	}

	/**
	 * Cancelling first means that a hide triggered by an item does not repeat when the timer
	 * fires. Because removeCallbacks drops every queued copy, scrollOut being called twice still
	 * yields only one hide.
	 */
	private void setLayoutGone(){
		try{
			myHandler.removeCallbacks(removeRun);
		}catch (Exception e) {
		}
		invisible = animVisible(ANIM_TYPE_UN_VISITLE);
		main.startAnimation(invisible);
		invisible.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LogHelp.i("INVISIBLE onAnimationEnd");
				setVisibility(View.GONE);
				MyWindowManager.getInstance(context).dismissNavigationBar();
				LogHelp.i("animation end position: " + position);
				// scrollOut resets position to 0, so a timed hide restores the icon; an item
				// change restores it only if that item reported 0.
				if(position == 0)
					MyWindowManager.getInstance(context).setVisibleTBIcon();
			}
		});

	}


	/**
	 * A configuration change does not animate: the bar is destroyed through MyWindowManager and
	 * the icon is shown again before default handling runs.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		MyWindowManager.getInstance(context).destoryNavigationBar();
		MyWindowManager.getInstance(context).setVisibleTBIcon();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called by a NavigationItemView. The position is stored so that onAnimationEnd can decide
	 * about the icon.
	 */
	@Override
	public void change(int position) {
		this.position = position;
		type = 2;
		setLayoutGone();
	}

	/**
	 * Resetting position to 0 marks this showing as untouched until an item reports a change.
	 */
	public void scrollOut(){
		position = 0;
		main.startAnimation(visible);
		myHandler.postDelayed(removeRun, SHOW_TIME);
	}


}
