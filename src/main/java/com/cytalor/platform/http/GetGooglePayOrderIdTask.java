/*
 * Asks the server for an order id on a background thread and passes the outcome to an optional
 * callback on the main thread. doInBackground posts pay_id and back_url, plus whatever
 * Tools.appendParams adds, to UrlManager.getGooglePayOrderId(). onPostExecute turns any reply into
 * exactly one onGetOrderId call: true with a non-empty id, or false with an empty string.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GetGooglePayOrderIdTask extends
		AsyncTask<Void, Void, JSONObject> {

	private Context context;
	private String payId;
	private String backUrl;
	
	private OnGooglePayOrderIdGet callback;

	public GetGooglePayOrderIdTask(String pay_id, String back_url,
			Context context, OnGooglePayOrderIdGet callback) {
		super();
		this.payId = pay_id;
		this.backUrl = back_url;
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_id", payId);
		map.put("back_url", backUrl);
		map = Tools.appendParams(map, context);
		return HttpTools.httpPost(context, UrlManager.getGooglePayOrderId(),
				map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {

		if (result == null) {
			onGetOrderId(false, "");
		} else {
			// optInt yields 0 when status is absent or not numeric, so such a reply counts as a
			// failure.
			if (result.optInt("status") != 200) {
				onGetOrderId(false, "");

			} else {
				try {
					// If data is missing, optJSONObject returns null and the next line throws a
					// NullPointerException, which the catch below turns into a failure.
					JSONObject data = result.optJSONObject("data");
					String orderId = data.optString("orderId");
					if (!TextUtils.isEmpty(orderId)) {
						onGetOrderId(true, orderId);
					} else {
						onGetOrderId(false, "");
					}
				} catch (Exception e) {
					onGetOrderId(false, "");
				}

			}
		}

	}

	private void onGetOrderId(boolean success, String order_id) {
		if (callback != null) {
			callback.onGetOrderId(success, order_id);
		}
	}

	public interface OnGooglePayOrderIdGet {
		public void onGetOrderId(boolean success, String order_id);
	}

}
