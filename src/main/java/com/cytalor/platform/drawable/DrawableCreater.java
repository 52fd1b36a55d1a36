/*
 * Builds a white GradientDrawable with rounded corners for dialog backgrounds, using a corner
 * radius of 8 passed through Tools.dip2px for the given context.
 */
package com.cytalor.platform.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.cytalor.platform.comm.Tools;

public class DrawableCreater {
	
	private DrawableCreater(){
		
	}
	public static Drawable createDialogBackground(Context context){
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		gd.setCornerRadius(Tools.dip2px(context, 8));
		return gd;
	}
	
}
