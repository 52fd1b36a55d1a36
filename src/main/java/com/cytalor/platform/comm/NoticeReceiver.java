/*
 * Passes integer state notices to a listener through LocalBroadcastManager, so they never leave
 * the app's process. The constructor registers at once, and deliveries go on until onDestory
 * unregisters it with the same activity.
 */
package com.cytalor.platform.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cytalor.platform.listener.NoticeListener;

/**
 * Receives the SDK's notices (local broadcasts) and hands each state to the listener until
 * onDestory.
 */
public class NoticeReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.cytalor.platform.NOTICE";

	private Activity activity;
	private NoticeListener listener;

	public NoticeReceiver(Activity activity, NoticeListener listener) {
		this.activity = activity;
		this.listener = listener;
		LocalBroadcastManager.getInstance(activity).registerReceiver(this, new IntentFilter(ACTION));
	}

	/** Sends a notice to every receiver. */
	public static void sendNotice(Context context, int state) {
		// CytalorGameSDK.login sends 0 after a successful login and 1 after a failed one.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION).putExtra("state", state));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 reaches the listener when a notice carries no state.
		listener.noticeResult(intent.getIntExtra("state", -1));
	}

	public void onDestory() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
	}
}
