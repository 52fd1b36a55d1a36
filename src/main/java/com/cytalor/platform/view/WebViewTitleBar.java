/*
 * A web-view title bar built from a frame stored as JSON in preferences. If no frame string is
 * stored, the bar is hidden and has no children. Otherwise, initView builds the back button area,
 * the centered title (icon plus text), and a full-size background placed behind them, then applies
 * the stored frame. setFrameOutside applies another frame on top of it, and clearOutsideFrame
 * applies the stored frame again. Every frame passes through setFrameData, which does nothing
 * while mBackBtn is null, that is, while the views were never built.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewTitleBar extends RelativeLayout{
	private CytalorImageView mBackground;
	private CytalorImageView mBackBtn;
	private LinearLayout mMiddleTitle;
	private CytalorImageView mTitleImageView;
	private TextView mTitleTextView;
	private OnClickListener mBackClick;
	/**
	 * mFrame is parsed once in the constructor. mFrameFromNet is set by setFrameOutside and
	 * cleared to null by clearOutsideFrame.
	 */
	private Frame mFrameFromNet;
	private Frame mFrame;
	
	public WebViewTitleBar(Context context, OnClickListener l) {
		super(context);
		mBackClick = l;
		initView(context);
	}
	private void initView(Context context) {
		String freameString = PreferenceHelper.getTitleFrame(context);

		LogHelp.i("freameString: " + freameString);
		// With an empty or missing string no views are built, so every later setFrameOutside and
		// clearOutsideFrame call has no effect.
		if (!TextUtils.isEmpty(freameString)) {
			try {
				JSONObject j = new JSONObject(freameString);
				mFrame = new Frame(j);
				// The background is created last but inserted at index 0, so it still draws
				// beneath the back area and the title.
				initBack(context);
				initTitle(context);
				initBackground(context);
				setFrameData(mFrame);
			} catch (JSONException e) {
				// A JSONException from building the object or the Frame skips all view building,
				// so the bar stays visible but empty and ignores later frames.
				e.printStackTrace();
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	private void initBack(Context context) {
		LinearLayout backLayout = new LinearLayout(context);
		backLayout.setOrientation(LinearLayout.HORIZONTAL);
		backLayout.setGravity(Gravity.CENTER);
		// The tappable back area is a 60dp square pinned to the left edge, with the 35dp icon
		// centered inside it.
		RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(Tools.dip2px(context, 60),
				Tools.dip2px(context, 60));
		backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backLayout.setLayoutParams(backLayoutParams);
		backLayout.setOnClickListener(mBackClick);
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x7F000000));
		// A StateListDrawable uses the first matching state, and the empty set matches everything,
		// so it has to come after the pressed state or the press highlight would never show.
		sd.addState(new int[]{}, new ColorDrawable(0x00000000));
		backLayout.setBackgroundDrawable(sd);
		addView(backLayout);

		mBackBtn = new CytalorImageView(context);
		int backSize = Tools.dip2px(context, 35);
		LinearLayout.LayoutParams mBackBtnLayoutParams = new LinearLayout.LayoutParams(backSize, backSize);
		mBackBtn.setLayoutParams(mBackBtnLayoutParams);
		mBackBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backLayout.addView(mBackBtn);
	}

	private void initTitle(Context context) {
		mMiddleTitle = new LinearLayout(context);
		mMiddleTitle.setOrientation(LinearLayout.HORIZONTAL);
		mMiddleTitle.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams layoutParams = getMiddleViewLayoutParams(context);
		addView(mMiddleTitle, layoutParams);
		initTitleImage(context);
		initTitleText(context);
	}

	private void initTitleImage(Context context) {
		mTitleImageView = new CytalorImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Tools.dip2px(context, 35), Tools.dip2px(context, 35));
		mTitleImageView.setLayoutParams(params);
		mTitleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Hidden until a frame supplies an icon URL.
		mTitleImageView.setVisibility(View.GONE);
		mMiddleTitle.addView(mTitleImageView);
	}

	private void initTitleText(Context context) {
		mTitleTextView = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Tools.dip2px(context, 50));
		mTitleTextView.setLayoutParams(params);
		// On a 1080-pixel-wide screen where 170dp converts to 510 px, the title text can use at
		// most 570 px before it is cut off with an ellipsis.
		mTitleTextView.setMaxWidth(getMiddleMaxWidth(context));
		mTitleTextView.setSingleLine(true);
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleTextView.setTextSize(18);
		mTitleTextView.setTextColor(0xffffffff);
		mTitleTextView.setGravity(Gravity.CENTER);
		mMiddleTitle.addView(mTitleTextView);
	}

	private void initBackground(Context context) {
		mBackground = new CytalorImageView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		mBackground.setLayoutParams(params);
		addView(mBackground, 0);
	}

	private RelativeLayout.LayoutParams getMiddleViewLayoutParams(Context context) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, Tools.dip2px(context, 50));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	private int getMiddleMaxWidth(Context context) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// The 60 matches the width of the back area built in initBack.
		return screenWidth - Tools.dip2px(context, (60 + 110));
	}
	
	/**
	 * Fields left empty in the given frame keep what the stored frame or an earlier call put
	 * there.
	 */
	public void setFrameOutside(Frame out){
		mFrameFromNet = out;
		setFrameData(mFrameFromNet);
	}
	
	/**
	 * Fields that the stored frame leaves empty keep the values from the outside frame.
	 */
	public void clearOutsideFrame(){
		mFrameFromNet = null;
		setFrameData(mFrame);
	}

	/**
	 * A null frame changes nothing, and so does any frame while the bar has no child views (no
	 * stored frame). Empty fields are skipped and keep whatever was shown before,
	 * so clearOutsideFrame cannot blank a field the stored frame leaves empty. The title icon,
	 * once shown, is never hidden here.
	 */
	private void setFrameData(Frame f) {
		if (f != null && mBackBtn != null) {
			String backIcon = f.getBack();
			if (!TextUtils.isEmpty(backIcon)) {
				mBackBtn.setImageUrl(backIcon);
			}

			String titleText = f.getTitle();
			if (!TextUtils.isEmpty(titleText)) {
				mTitleTextView.setText(titleText);
			}
			String titleIcon = f.getIcon();
			if (!TextUtils.isEmpty(titleIcon)) {
				mTitleImageView.setImageUrl(titleIcon);
				mTitleImageView.setVisibility(View.VISIBLE);
			}

			String backgroundImg = f.getBg();
			if (!TextUtils.isEmpty(backgroundImg)) {
				mBackground.setImageUrl(backgroundImg);
			}

			String fontColor = f.getFontColor();
			if (!TextUtils.isEmpty(fontColor)) {
				try {
					// An unparseable color makes parseColor throw. The exception is swallowed, so
					// the previous color stays.
					mTitleTextView.setTextColor(Color.parseColor(fontColor));
				} catch (Exception e) {
				}
			}
		}
	}
}
