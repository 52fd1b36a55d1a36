/*
 * Places two overlay windows in the application's window manager: the floating NavButtonView and
 * the full-width NavigationView bar. At most one of each is held, and any old one is removed
 * before a new one is added. Showing the bar hides the button, while the button keeps its
 * LayoutParams in btnParams so later moves reuse the same object. One instance is kept per
 * application context.
 */
package com.cytalor.platform.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationView;

/**
 * Keeps the floating button and the navigation bar, each in its own window above the game.
 */
public class MyWindowManager {
	/**
	 * Replaced when a different application context asks for it.
	 */
	private static MyWindowManager instance;

	private WindowManager windowManager;
	private NavButtonView navBtnView;
	private WindowManager.LayoutParams btnParams;
	private NavigationView navigationView;
	/**
	 * In pixels; an x of screenWidth is what the show and update methods use for the right edge.
	 */
	public int screenWidth;

	private Context context;

	/**
	 * The manager belongs to one application context, whose window manager holds its windows.
	 */
	public static MyWindowManager getInstance(Context context) {
		// Compared by identity, so any context of the same application gets the same instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new MyWindowManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Instances come only from getInstance, which passes the application context.
	 */
	private MyWindowManager(Context context) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
	}

	public static boolean isIshor(Context context) {
		// Any orientation other than landscape, square or undefined included, gives false.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private WindowManager.LayoutParams newParams(int width, int height) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// TYPE_PHONE keeps the window above the game's activity.
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		// NOT_FOCUSABLE leaves key focus with the game; NOT_TOUCH_MODAL passes touches outside the
		// window to the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = width;
		params.height = height;
		return params;
	}

	/**
	 * Shows the button at its stored position, else at the right edge half way down.
	 */
	public void showTbButton(Context context, Navigation info) {
		// Removing first means repeated calls never stack two buttons.
		removeTbButton();
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		navBtnView = new NavButtonView(context, info);
		btnParams = newParams(navBtnView.getViewWidth(), navBtnView.getViewHeight());
		int x = PreferenceHelper.getNavX(context);
		int y = PreferenceHelper.getNavY(context);
		// -1 means no stored position; on a 1080×1920 display with nothing stored the button goes
		// to x=1080, y=960.
		btnParams.x = x != -1 ? x : screenWidth;
		btnParams.y = y != -1 ? y : windowManager.getDefaultDisplay().getHeight() / 2;
		// The view holds this same params object, so changes it makes to x and y apply to this
		// window on the next layout update.
		navBtnView.setParams(btnParams);
		windowManager.addView(navBtnView, btnParams);
	}

	public NavButtonView getNavBtnView() {
		return navBtnView;
	}

	public void removeTbButton() {
		if (navBtnView != null) {
			// ResourceDestory and ControlDestory run before the view leaves its window.
			navBtnView.ResourceDestory();
			navBtnView.ControlDestory();
			windowManager.removeView(navBtnView);
			// Null marks that no button is shown; every other method checks it.
			navBtnView = null;
		}
	}

	public void setVisibleTBIcon() {
		if (navBtnView != null) {
			navBtnView.setVisibility(View.VISIBLE);
			navBtnView.setNavBtnViewBackground();
		}
	}

	public void setInvisibleTBIcon() {
		if (navBtnView != null) {
			// GONE keeps the window, so setVisibleTBIcon can bring the button back without
			// re-adding it.
			navBtnView.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the button on the given edge, e.g. after a rotation.
	 */
	public void updateNavBtnView(boolean inRight) {
		if (navBtnView != null) {
			screenWidth = windowManager.getDefaultDisplay().getWidth();
			// Only x changes; the stored y is kept.
			btnParams.x = inRight ? screenWidth : 0;
			windowManager.updateViewLayout(navBtnView, btnParams);
		}
	}

	/**
	 * Hides the button and slides the bar in across the top of the screen.
	 */
	public void showNavigationBar(Context context, Navigation info) {
		// The old bar is removed at once, so there is never more than one bar.
		destoryNavigationBar();
		setInvisibleTBIcon();
		navigationView = new NavigationView(context, info);
		windowManager.addView(navigationView, newParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		// Started only after the view is in its window.
		navigationView.scrollOut();
	}

	/**
	 * Called once the bar has slid out.
	 */
	public void dismissNavigationBar() {
		if (navigationView != null) {
			// Unlike destoryNavigationBar, this releases nothing and uses the non-immediate
			// removeView.
			windowManager.removeView(navigationView);
			navigationView = null;
		}
	}

	public void destoryNavigationBar() {
		if (navigationView != null) {
			navigationView.ResourceDestory();
			windowManager.removeViewImmediate(navigationView);
			navigationView = null;
		}
	}

	public void showConfirmDialog(Context context, String message, String yes, String no,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(yes, yesListener).setNegativeButton(no, noListener).create();
		// Set before show so the dialog's window gets the same type as the overlays.
		dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_PHONE;
		dialog.show();
	}
}
