package net.jalnedor.dev;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Registers this device with Google's push service (GCM). The reply, with the registration id,
 * comes back from the service as a broadcast.
 */
public class GCM {
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static void register() {
		Context ctx = Cocos2dxActivity.getContext();
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The service knows the asking app by this PendingIntent.
		intent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
		intent.putExtra("sender", SENDER_ID);
		ctx.startService(intent);
	}
}
