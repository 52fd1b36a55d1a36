package com.cytalor.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bsss.gemshooterapken.R;
import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;
import com.cytalor.platform.http.GetPayTypeTask;
import com.cytalor.platform.http.HttpTask;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.http.PostPaymentTask;
import com.cytalor.platform.http.UpdateLanguageTask;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The platform SDK's entry point, called by the game's platform plug-in.
 */
public class CytalorGameSDK {
	private static CytalorGameSDK instance;

	public static CytalorGameSDK getInstance() {
		if (instance == null) {
			instance = new CytalorGameSDK();
		}
		return instance;
	}

	private String appId;
	private int type;
	private String gameServer;
	/** True while the game is in front. */
	private boolean inMyApp;
	/** Set by setPaymentFinishCloseView: the pay page closes once the payment is done. */
	private boolean paymentFinishCloseView;

	private CytalorGameSDK() {
	}

	/**
	 * Called when the game starts: fetches the language texts, the pay type and the navigation
	 * (cached, not shown), and resends saved payments.
	 */
	public void initialize(Activity activity, String appId, int type) {
		this.appId = appId;
		this.type = type;
		inMyApp = true;
		UrlManager.setServer(activity.getString(R.string.cytalor_server));
		new UpdateLanguageTask(activity).execute();
		new GetPayTypeTask(activity).execute();
		Intent intent = new Intent(activity, NavService.class);
		intent.putExtra("initialize", true);
		activity.startService(intent);
		CheckBillingHandler.getInstance(activity).checkFileDir();
	}

	public String getAppId() {
		return appId;
	}

	public int getType() {
		return type;
	}

	/** The game server's address, sent as back_url with orders and payments. */
	public void setGameServer(Context context, String gameServer) {
		this.gameServer = gameServer;
	}

	public String getGameServer(Context context) {
		return gameServer;
	}

	/**
	 * Logs the device in with the platform server. Success keeps the login, sends notice 0 and
	 * fetches and shows the floating navigation; any failure sends notice 1.
	 */
	public void login(final Activity activity) {
		new HttpTask(activity, new HttpTask.OnTaskListener() {
			@Override
			public JSONObject onBackground() {
				return HttpTools.httpPost(activity, UrlManager.getHttpLogin(),
						Tools.appendParams(new HashMap<String, String>(), activity));
			}

			@Override
			public void onResult(JSONObject result) {
				JSONObject data = result == null || result.optInt("status") != 200 ? null : result.optJSONObject("data");
				if (data == null || data.isNull("uid")) {
					NoticeReceiver.sendNotice(activity, 1);
					return;
				}
				LoginUtil.getInstance().setLogin(data.optString("uid"), data.optString("token"), data.optInt("type"));
				NoticeReceiver.sendNotice(activity, 0);
				NavService.refereshNavgationBar(activity);
			}
		}).execute();
	}

	public void showNavigationbar(Activity activity) {
		inMyApp = true;
		MyWindowManager.getInstance(activity).setVisibleTBIcon();
	}

	public void invisibleNavigationbar(Activity activity) {
		inMyApp = false;
		MyWindowManager.getInstance(activity).setInvisibleTBIcon();
	}

	public void onDestoryNavigationbar(Activity activity) {
		MyWindowManager.getInstance(activity).removeTbButton();
		MyWindowManager.getInstance(activity).destoryNavigationBar();
	}

	public boolean isInMyApp(Context context) {
		return inMyApp;
	}

	public void setPaymentFinishCloseView(boolean close) {
		paymentFinishCloseView = close;
	}

	/**
	 * Buys a product. Third-party pay type: the platform's pay page, whose result page reports
	 * through BillingReceiver. Google: order id, Google Play purchase, payment post; the outcome
	 * goes to BillingReceiver and a taken payment is consumed.
	 */
	public void pay(final Activity activity, final BillingUtils billingUtils, final String productId) {
		if ("1".equals(LoginUtil.getInstance().getPayType())) {
			Intent intent = new Intent(activity, PlatformMainActivity.class);
			intent.putExtra("url", Tools.Paramet(UrlManager.getThirdPartyPay(), activity) + "&product_id="
					+ Uri.encode(productId));
			intent.putExtra(BillingReceiver.EXTRA_CLOSE, paymentFinishCloseView);
			activity.startActivity(intent);
			return;
		}
		new GetGooglePayOrderIdTask(productId, getGameServer(activity), activity, new GetGooglePayOrderIdTask.OnGooglePayOrderIdGet() {
			@Override
			public void onGetOrderId(boolean success, final String orderId) {
				if (!success) {
					BillingReceiver.sendBillingResult(activity, null, new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "No order id"));
					return;
				}
				billingUtils.IabHelper().launchPurchaseFlow(activity, productId, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (!result.isSuccess()) {
							BillingReceiver.sendBillingResult(activity, null, result);
							return;
						}
						new PostPaymentTask(activity, new PostPaymentTask.OnPostListener() {
							@Override
							public void onPostResult(Purchase purchase, IabResult result) {
								BillingReceiver.sendBillingResult(activity, purchase, result);
								if (result.isSuccess()) {
									billingUtils.IabHelper().consume(purchase);
								}
							}
						}, info, orderId).execute();
					}
				}, orderId);
			}
		}).execute();
	}
}
