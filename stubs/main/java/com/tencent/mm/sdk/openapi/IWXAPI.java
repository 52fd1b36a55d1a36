/*
 * Stand-in for the old WeChat SDK's API object (com.tencent.mm.sdk.openapi.IWXAPI). The installed
 * WeChat app (package com.tencent.mm) is the host: its meta-data gives the supported API level, and
 * requests go to its entry activity as intent extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class IWXAPI {
	public static final String WX_PACKAGE = "com.tencent.mm";
	public static final String SDK_VERSION_KEY = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";
	private final Context mContext;
	private String mAppId;

	IWXAPI(Context ctx, String appId) {
		mContext = ctx;
		mAppId = appId;
	}

	/** Tells an installed WeChat of the app id; false when WeChat is absent. */
	public boolean registerApp(String appId) {
		mAppId = appId;
		if (!installed()) {
			return false;
		}
		mContext.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER")
				.setPackage(WX_PACKAGE).putExtra("appId", appId));
		return true;
	}

	/** The installed WeChat's supported API level from its meta-data; 0 when WeChat is absent. */
	public int getWXAppSupportAPI() {
		try {
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(WX_PACKAGE,
					PackageManager.GET_META_DATA);
			return ai.metaData == null ? 0 : ai.metaData.getInt(SDK_VERSION_KEY, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Hands the request to WeChat's entry activity; false when WeChat is absent. */
	public boolean sendReq(SendMessageToWX.Req req) {
		if (!installed()) {
			return false;
		}
		WXMediaMessage m = req.message;
		Bundle b = new Bundle();
		b.putString("appId", mAppId);
		b.putString("transaction", req.transaction);
		b.putInt("scene", req.scene);
		b.putString("title", m.title);
		b.putString("description", m.description);
		b.putByteArray("thumbData", m.thumbData);
		m.mediaObject.serialize(b);
		Intent intent = new Intent().setClassName(WX_PACKAGE, WX_PACKAGE + ".plugin.base.stub.WXEntryActivity")
				.putExtras(b).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	private boolean installed() {
		try {
			mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
