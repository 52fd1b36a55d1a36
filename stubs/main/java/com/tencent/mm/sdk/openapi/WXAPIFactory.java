/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi); the served SDK is another package.
 * The WeChat app (package com.tencent.mm) is its host: IWXAPI asks it through the package manager
 * and hands it requests as intents.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context ctx, String appId, boolean checkSignature) {
		return new IWXAPI(ctx, appId);
	}
}
