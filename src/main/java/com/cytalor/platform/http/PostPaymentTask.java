/*
 * Reports a completed purchase to the server and, when the report does not succeed, keeps a copy
 * on disk for a later retry. doInBackground logs and posts the uid, purchase JSON, signature,
 * order id and game server address, plus the Tools.appendParams fields. onPostExecute calls the
 * listener once: with the purchase and code 0 on status 200, or with null and the server's status,
 * or with null and 119 when the reply is missing or cannot be parsed. Every non-success path then
 * writes the record through saveFileToPrivate and calls CheckBillingHandler.checkFileDir, in that
 * order.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PostPaymentTask extends AsyncTask<Void, Void, JSONObject> {
	/**
	 * Field delimiter for the saved record; RePostPaymentTask splits records on the same three
	 * characters.
	 */
	private final String separator = "#=#";
	private Context context;
	private OnPostListener onPostListener;
	private Purchase purchase;
	private String orderId;

	public interface OnPostListener {
		public void onPostResult(Purchase purchase,IabResult result);
	}

	public PostPaymentTask(Context context,OnPostListener onPostListener,Purchase purchase,String order_id) {
		this.context = context;
		this.onPostListener = onPostListener;
		this.purchase = purchase;
		orderId = order_id;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_uid", LoginUtil.getInstance().getUid(context));
		map.put("PurchaseInfo", purchase.getOriginalJson());
		map.put("signture", purchase.getSignature());
		map.put("order_id", orderId);
		map.put("back_url", CytalorGameSDK.getInstance().getGameServer(context));
		map = Tools.appendParams(map, context);
		LogHelp.i("pay_uid", map.get("pay_uid"));
		LogHelp.i("PurchaseInfo", map.get("PurchaseInfo"));
		LogHelp.i("signture", map.get("signture"));
		LogHelp.i("back_url", map.get("back_url"));


		LogHelp.i("uid", map.get("uid"));

		LogHelp.i("app_id", map.get("app_id"));

		LogHelp.i("type", map.get("type"));
		LogHelp.i("device_id", map.get("device_id"));
		LogHelp.i("imei", map.get("imei"));
		LogHelp.i("msisdn", map.get("msisdn"));

		LogHelp.i("language", map.get("language"));
		LogHelp.i("os_version", map.get("os_version"));
		LogHelp.i("manufacturer", map.get("manufacturer"));
		LogHelp.i("sdkVersion", map.get("sdkVersion"));

		return HttpTools.httpPost(context, UrlManager.getHttpPostPayment(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			try {
				if (result.getInt("status") == 200) {
					if(!result.isNull("data")){
						// Reading data with getString and then parsing it again accepts data sent
						// either as a nested object or as a JSON string.
						JSONObject jsonSkuDetail = new JSONObject(result.getString("data"));
						// Absent or null fields fall back to price "0", currency "USD" and an
						// empty description.
						purchase.setmPrice(jsonSkuDetail.isNull("price")?"0":jsonSkuDetail.getString("price"));
						purchase.setmPrice_currency_code(jsonSkuDetail.isNull("price_currency_code")?"USD":jsonSkuDetail.getString("price_currency_code"));
						purchase.setmDesc(jsonSkuDetail.isNull("desc")?"":jsonSkuDetail.getString("desc"));
					}

					onPostListener.onPostResult(purchase,new IabResult(0,""));

				} else {
					// If messages is missing, getString throws before the listener is called, so
					// the catch reports 119 once instead.
					onPostListener.onPostResult(null,new IabResult(result.getInt("status"),result.getString("messages")));
					saveFileToPrivate();
					CheckBillingHandler.getInstance(context).checkFileDir();
				}
			} catch (JSONException e) {
				onPostListener.onPostResult(null,new IabResult(119,""));
				saveFileToPrivate();
				CheckBillingHandler.getInstance(context).checkFileDir();
				e.printStackTrace();
			}
		}
		else{
			onPostListener.onPostResult(null,new IabResult(119,""));
			saveFileToPrivate();
			CheckBillingHandler.getInstance(context).checkFileDir();
		}
		super.onPostExecute(result);
	}

	private void saveFileToPrivate(){
		// getParent of the files directory is the app's data directory, so records go to a
		// tbg_payment folder beside files, not inside it.
		String dirPath = context.getFilesDir().getParent() + File.separator + "tbg_payment" ;
		File localFile = new File(dirPath);
		localFile.mkdirs();

		String name = "tbg_payment_" + System.currentTimeMillis() ;
		File newfile = new File(dirPath + File.separator + name);

		try {
			// Mode rwd writes file content synchronously to the storage device on each write.
			RandomAccessFile r = new RandomAccessFile(newfile, "rwd");
			// Eight fields in a fixed order: app id, uid, token, purchase JSON, the literal
			// getSkuDetails, signature, game server and order id. RePostPaymentTask reads them
			// back by these positions.
			r.write((Tools.getAppId(context)
					+ separator
					+ /*pay_uid*/
					LoginUtil.getInstance().getUid(context) + separator
					+ /*token*/
					LoginUtil.getInstance().getToken(context) + separator
					+ /*PurchaseInfo*/
					purchase.getOriginalJson()
					+ separator
					+ "getSkuDetails"
					+ separator
					+ /*signture*/
					purchase.getSignature() + separator
					+ /*back_url*/
					CytalorGameSDK.getInstance().getGameServer(context) + separator
					+ /*orderId*/
					orderId).getBytes());
			r.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
