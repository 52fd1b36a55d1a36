/*
 * Stand-in for the old WeChat SDK's message (com.tencent.mm.sdk.openapi.WXMediaMessage): a title,
 * a description, a thumbnail and a media object that writes itself into the request's extras.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMediaMessage {
	public interface IMediaObject {
		void serialize(Bundle b);
	}

	public IMediaObject mediaObject;
	public byte[] thumbData;
	public String title;
	public String description;
}
