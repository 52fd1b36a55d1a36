package com.cytalor.platform.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.listener.BillingResultListener;

/**
 * Hands each billing outcome to the game's listener. Outcomes are broadcasts inside the app:
 * action ACTION with "purchase" and "result" (Google Play) or "status", "price" and "currency"
 * (third-party pay page).
 */
public class BillingReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.cytalor.platform.BILLING";
	/** Extra of the pay page's intent: finish the page once the payment is done. */
	public static final String EXTRA_CLOSE = "payment_finish_close";

	private Activity activity;
	private BillingResultListener listener;

	public BillingReceiver(Activity activity, BillingResultListener listener) {
		this.activity = activity;
		this.listener = listener;
		activity.registerReceiver(this, new IntentFilter(ACTION));
	}

	public void onDestory() {
		activity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("result")) {
			listener.billingResult((Purchase) intent.getSerializableExtra("purchase"),
					(IabResult) intent.getSerializableExtra("result"));
		} else {
			BillingResult ret = new BillingResult();
			ret.price = intent.getStringExtra("price");
			ret.currency = intent.getStringExtra("currency");
			listener.thirdPartyBillingResult((BillingStatus) intent.getSerializableExtra("status"), ret);
		}
	}

	public static void sendBillingResult(Context context, Purchase purchase, IabResult result) {
		context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
				.putExtra("purchase", purchase).putExtra("result", result));
	}

	/**
	 * Called by the pay page for each URL it reaches: the result page (/pay/3rd/done) reports its
	 * outcome, and finishes the page when the pay call asked so.
	 */
	public static void onPayPage(Activity page, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getPath() == null || !uri.getPath().endsWith("/pay/3rd/done")) {
			return;
		}
		BillingStatus status = "success".equals(uri.getQueryParameter("status"))
				? BillingStatus.SUCCESS : BillingStatus.FAILED;
		page.sendBroadcast(new Intent(ACTION).setPackage(page.getPackageName()).putExtra("status", status)
				.putExtra("price", uri.getQueryParameter("price"))
				.putExtra("currency", uri.getQueryParameter("currency")));
		if (page.getIntent().getBooleanExtra(EXTRA_CLOSE, false)) {
			page.finish();
		}
	}
}
