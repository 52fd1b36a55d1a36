/*
 * Stand-in for the old WeChat SDK's image object (com.tencent.mm.sdk.openapi.WXImageObject): an
 * image file handed to WeChat by its path.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	private String mImagePath;

	public void setImagePath(String path) {
		mImagePath = path;
	}

	public void serialize(Bundle b) {
		b.putString("imagePath", mImagePath);
	}
}
