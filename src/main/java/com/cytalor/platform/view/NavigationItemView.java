/*
 * One cell of the navigation bar: a vertical layout with the item's icon and, for any position
 * other than 0, a text label under it. A tap reports the position to the ItemChangeListener first.
 * Position 0 does nothing more; other positions either jump straight by the item's type and web
 * URL or, if the item carries a dialog, show it with its buttons. Every dialog button, and the
 * logout confirmation reached through type "1", ends in a jump, a logout or a call that makes the
 * floating icon visible again.
 */
package com.cytalor.platform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.NavButtonInfo;
import com.cytalor.platform.bean.NavDialogInfo;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.ImageLoaderTask;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.ArrayList;

public class NavigationItemView extends LinearLayout implements View.OnClickListener {
	
	private Context context;
	private String text;
	private NavItemInfo itemInfo;
	private int position;

	private ItemChangeListener change;
	
	/**
	 * info must not be null; an empty color leaves the label white.
	 */
	public NavigationItemView(Context context, NavItemInfo info, String color, ItemChangeListener change) {
		super(context);
		this.context = context;
		this.text = info.getName();
		this.position = info.getPosition();
		this.change = change;
		
		this.itemInfo = info;

		//布局
		this.setOrientation(VERTICAL);
		this.setWeightSum(1.0f);
		this.setGravity(Gravity.CENTER);
		this.setOnClickListener(this);
		//控件
		TextView textName = new TextView(context);
		CytalorImageView img = new CytalorImageView(context);
		LinearLayout.LayoutParams lp_child_img;
		// Position 0 gets a 35dp icon and no label; every other position gets a 26dp icon with a
		// 13sp label.
		if(this.position==0){
			lp_child_img = new LinearLayout.LayoutParams(Tools.dip2px(context, 35.0f),Tools.dip2px(context, 35.0f));
		} else {
			lp_child_img = new LinearLayout.LayoutParams(Tools.dip2px(context, 26.0f),Tools.dip2px(context, 26.0f));
		}
		lp_child_img.topMargin = Tools.dip2px(context, 5.0f);
		img.setImageUrl(info.getImageUrl(), new ImageLoaderTask.ImageLoaderListener() {
			@Override
			public boolean loadComplete(CytalorImageView imageView,
					Drawable drawable) {
				// Makes this cell visible once its icon has loaded.
				setVisibility(View.VISIBLE);
				return false;
			}
		});
		img.setLayoutParams(lp_child_img);
		addView(img);
		
		if (position != 0) {
			LinearLayout.LayoutParams lp_child = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lp_child.topMargin = Tools.dip2px(context, 5.0f);
			lp_child.bottomMargin = Tools.dip2px(context, 5.0f);
			textName.setLayoutParams(lp_child);
			textName.setTextColor(Color.WHITE);
			textName.setText(text);
			textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
			textName.setGravity(Gravity.CENTER);
			if(!TextUtils.isEmpty(color)){
				// Color.parseColor throws IllegalArgumentException on text it can't parse, e.g.
				// "red1"; the catch keeps the white set above.
				try {
					textName.setTextColor(Color.parseColor(color));
				} catch (Exception e) {}
			}
			addView(textName);
		}
		
		setStateDrawable();
	}
	
	public NavigationItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 设置背景状态Drawable
	 */
	private void setStateDrawable() {
		// Pressed shows half-transparent black (alpha 0x7F), otherwise it is fully transparent.
		// The empty state set matches every state, so it must be added last or the pressed entry
		// would never be picked.
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x7F000000));
		sd.addState(new int[] {}, new ColorDrawable(0x00000000));
		setBackgroundDrawable(sd);
	}
	
	@Override
	public void onClick(View v) {
		// Called for every position, including 0, before any dialog or jump.
		change.change(position);
		if (position != 0) {
			
			NavDialogInfo dialogInfo = itemInfo.getDialog();
			if(dialogInfo == null) {
				jumpByType(itemInfo.getType(), itemInfo.getWebUrl());
			} else {
				showDialog(dialogInfo);
			}
		}
	}
	
	private void showDialog(NavDialogInfo dialogInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// Button count decides the layout: one becomes neutral; two become negative then positive;
		// three become negative, neutral, positive in list order; more than three become a plain
		// list.
		int buttonNumber = dialogInfo.getButton().size();
		
		// No buttons means no dialog at all, and nothing restores the floating icon on this path.
		if(buttonNumber == 0) {
			return;
		} else if(buttonNumber == 1) {
			NavButtonInfo bInfo = dialogInfo.getButton().get(0);
			builder.setNeutralButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
		} else if(buttonNumber == 2) {
			NavButtonInfo bInfo = dialogInfo.getButton().get(0);
			builder.setNegativeButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			
			bInfo = dialogInfo.getButton().get(1);
			builder.setPositiveButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
		} else if(buttonNumber == 3) {
			NavButtonInfo bInfo = dialogInfo.getButton().get(0);
			builder.setNegativeButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			
			bInfo = dialogInfo.getButton().get(1);
			builder.setNeutralButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			
			bInfo = dialogInfo.getButton().get(2);
			builder.setPositiveButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
		} else if(buttonNumber > 3) {
			builder.setItems(buttonInfoToStrings(dialogInfo.getButton()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the same list buttonInfoToStrings turned into titles, so the
					// positions match.
					NavButtonInfo buttonInfo = dialogInfo.getButton().get(which);
					if(buttonInfo != null && !TextUtils.isEmpty(buttonInfo.getButton_url())){
						jumpByType(buttonInfo.getType(), buttonInfo.getButton_url());
					} else {
						MyWindowManager.getInstance(context).setVisibleTBIcon();
					}
				}
			});
			// An AlertDialog with a message shows no item list, so the message is folded into the
			// title, e.g. "Notice: Pick one".
			builder.setTitle(dialogInfo.getTitle() + ": " + dialogInfo.getMessage());
		}
		
		AlertDialog dialog = builder.create();
		// TYPE_PHONE is a system overlay window type that lets the dialog show from a context that
		// isn't an Activity; it must be set before show() and needs the overlay permission.
		dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_PHONE;
		dialog.show();
	}
	
	private void jumpByType(String type, String url) {
		// The item's URL is expanded by UrlManager and passed as the "url" extra to whichever
		// activity the type picks.
		String jumpurl = UrlManager.getFullUrl(url);
		Intent intent = new Intent();
		intent.putExtra("url", jumpurl);
		// NEW_TASK is required when starting an activity from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Type "0" opens TabActivity, "2" opens PlatformMainActivity, and "1" asks for logout
		// confirmation instead of starting an activity. Any other type, or none, opens nothing and
		// only restores the floating icon.
		if("0".equals(type)){
			intent.setClass(context, TabActivity.class);
		} else if("2".equals(type)) {
			intent.setClass(context, PlatformMainActivity.class);
		} else if("1".equals(type)){
			showLogOutConfirm();
			return;
		} else {
			MyWindowManager.getInstance(context).setVisibleTBIcon();
			return;
		}
		context.startActivity(intent);
	}
	
	private CharSequence[] buttonInfoToStrings(ArrayList<NavButtonInfo> buttonInfos) {
		CharSequence[] ret;
		// A null list gives a null array; otherwise titles keep list order so dialog indexes map
		// back to buttons.
		if(buttonInfos == null) {
			ret = null;
		} else {
			ret = new CharSequence[buttonInfos.size()];
			for(int i = 0; i < buttonInfos.size();i++) {
				ret[i] = buttonInfos.get(i).getButton_title();
			}
		}
		return ret;
	}
	
	private void showLogOutConfirm(){
		String logoutConfirm = "Logout?";
		String yes = "YES";
		String no = "NO";
		
		// The first listener logs out; the second only restores the floating icon.
		MyWindowManager.getInstance(context).showConfirmDialog(context, logoutConfirm, yes, no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doLogout();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyWindowManager.getInstance(context).setVisibleTBIcon();
			}
		});
	}
	
	private void doLogout(){
		// Ends the login; LoginUtil also takes the floating button away. Notice 4 tells the game.
		LoginUtil.getInstance().logout(context);
		NoticeReceiver.sendNotice(context, 4);
	}
	
	public interface ItemChangeListener  {
		/**
		 * 点击事件 排布下标
		 * @param Position 0开始
		 */
		void change(int Position);
	}
	
	/**
	 * Binds one dialog button to its action: a non-empty button URL jumps by the button's type,
	 * while a null button or an empty URL only restores the floating icon.
	 */
	private class NavDialogClickListener implements DialogInterface.OnClickListener{

		private NavButtonInfo buttonInfo;
		
		private NavDialogClickListener(NavButtonInfo buttonInfo) {
			super();
			this.buttonInfo = buttonInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(buttonInfo != null && !TextUtils.isEmpty(buttonInfo.getButton_url())){
				jumpByType(buttonInfo.getType(), buttonInfo.getButton_url());
			} else {
				MyWindowManager.getInstance(context).setVisibleTBIcon();
			}
		}
		
	}

}
