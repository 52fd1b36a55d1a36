/*
 * An ImageView that loads its picture from a URL: setImageUrl resolves the address into a full URL
 * through UrlManager, then starts an ImageLoaderTask that is bound to this view and takes an
 * optional listener.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.widget.ImageView;

import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.ImageLoaderTask;

public class CytalorImageView extends ImageView {
	public CytalorImageView(Context context) {
		super(context);
	}

	public void setImageUrl(String url){
		setImageUrl(url, null);
	}

	public void setImageUrl(String url, ImageLoaderTask.ImageLoaderListener listener){
		String s = UrlManager.getFullUrl(url);
		ImageLoaderTask task = new ImageLoaderTask(this, s, listener);
		task.execute();
	}
}
