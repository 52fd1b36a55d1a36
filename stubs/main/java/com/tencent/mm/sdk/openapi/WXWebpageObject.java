/*
 * Stand-in for the old WeChat SDK's web page object (com.tencent.mm.sdk.openapi.WXWebpageObject).
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public void serialize(Bundle b) {
		b.putString("webpageUrl", webpageUrl);
	}
}
