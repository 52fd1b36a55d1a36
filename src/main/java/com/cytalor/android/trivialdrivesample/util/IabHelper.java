/*
 * Wraps the in-app billing v3 service for one pending purchase at a time. startSetup binds the
 * service asynchronously and keeps it in mService only when in-app items are supported, so until
 * then launchPurchaseFlow and consume answer with billing unavailable. launchPurchaseFlow saves
 * the request code and listener and opens the purchase screen. The caller's activity must forward
 * its onActivityResult to handleActivityResult, which clears the listener and reports the outcome.
 * dispose unbinds and drops the service and any pending listener.
 */
package com.cytalor.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.cytalor.platform.comm.LogHelp;

import org.json.JSONException;

/**
 * In-app billing v3 helper: binds Google Play's billing service, starts its purchase screen,
 * reads the purchase from the activity result and consumes it.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 come from Google Play; the negative codes below are the helper's own, for
	 * failures on this side of the service.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private Context mContext;
	/**
	 * Null before the connection arrives, after a disconnect, after dispose and when in-app
	 * billing is unsupported.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Results with any other request code are ignored; the value is 0 until a purchase is
	 * launched.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx) {
		// The application context keeps the passed activity from being held by the service
		// binding.
		mContext = ctx.getApplicationContext();
	}

	/** Binds the billing service; the helper can buy once it is connected and supports in-app items. */
	public void startSetup() {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				IInAppBillingService s = IInAppBillingService.Stub.asInterface(service);
				try {
					// 3 is the billing API version; any nonzero answer leaves mService null.
					if (s != null && s.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP) == 0) {
						mService = s;
					}
				} catch (Exception e) {
					// A failed check leaves mService null, so later calls report billing
					// unavailable instead of throwing.
					LogHelp.i("IabHelper", "isBillingSupported failed: " + e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, which newer Android releases require for
		// bindService.
		serviceIntent.setPackage("com.android.vending");
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		// Guarded so dispose before startSetup does nothing; the nulls below make a second dispose
		// a no-op too.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Opens Google Play's purchase screen; the answer comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."), null);
			return;
		}
		try {
			// extraData travels as the developer payload of the purchase; CytalorGameSDK passes
			// its order id here.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// getInt gives 0 when RESPONSE_CODE is absent, which reads as OK.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved before the screen starts, so the result can be matched to this purchase.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
					"Failed to send intent."), null);
		}
	}

	/** Returns whether the result was the purchase screen's; then its listener gets the outcome. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or with no purchase pending, is left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call, so a purchase launched from inside the listener keeps its own
		// listener.
		mPurchaseListener = null;
		if (data == null) {
			// Without data, RESULT_CANCELED means the user backed out; any other result code is
			// reported as -1002.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
					? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = data.getIntExtra(RESPONSE_CODE, 0);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// Example: RESULT_OK with RESPONSE_CODE 7 takes the next branch and is reported as 7;
		// RESULT_CANCELED is reported as -1005 whatever RESPONSE_CODE says.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
						new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature));
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes the purchase so that its item can be bought again. */
	public IabResult consume(Purchase purchase) {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			// A synchronous remote call; the token comes from the purchase JSON's purchaseToken.
			int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, response == 0 ? "Successful consume" : "Error consuming");
		} catch (Exception e) {
			// Any exception, including one from a null purchase, is reported as -1001.
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
		}
	}
}
