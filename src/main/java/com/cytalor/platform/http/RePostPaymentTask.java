/*
 * Sends a saved purchase record to the payment endpoint again and deletes the record file once the
 * server accepts it. The constructor splits the record into its fields, and doInBackground posts
 * them along with the Tools.appendParams fields. onPostExecute maps status 200 to (true, 1), 201
 * to (true, 0) and anything else to (false, 0). A null reply calls no listener.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class RePostPaymentTask extends AsyncTask<Void, Void, JSONObject> {
	private final String separator = "*=*";
	private Context context;
	private OnPostListener onPostListener;
	private String appid;
	private String uid;
	private String token;
	private String paymentInfo;
	private String skudetails;
	private String signture;
	private String backUrl;
	private String orderId;
	private File file;
	private Dialog dialog;
	public interface OnPostListener {
		public void onPostResult(boolean isPost,int status);
	}

	public RePostPaymentTask(Context context,OnPostListener onPostListener,String data,File file) {
		this.context = context;
		this.onPostListener = onPostListener;
		// A record needs at least six fields, or the indexing below throws. split drops trailing
		// empty strings, so a record that ends in an empty order id yields seven parts and orderId
		// stays null.
		String[] s = data.split("#=#");
		appid = s[0];
		uid = s[1];
		token = s[2];
		paymentInfo = s[3];
		skudetails = s[4];
		signture = s[5];
		// A record with only six fields leaves backUrl and orderId null, and these go into the map
		// as null values.
		if (s.length >= 7) {
			backUrl = s[6];
		}
		if (s.length >= 8) {
			orderId = s[7];
		}
		this.file = file;

		LogHelp.i("appid", appid);
		LogHelp.i("uid", uid);
		LogHelp.i("paymentInfo", paymentInfo);
		LogHelp.i("skudetails", skudetails);
		LogHelp.i("signture", signture);
		LogHelp.i("backUrl", backUrl);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_uid", uid);
		map.put("PurchaseInfo", paymentInfo);
		map.put("signture", signture);
		map.put("back_url", backUrl);
		map.put("order_id", orderId);
		map = Tools.appendParams(map, context);

		return HttpTools.httpPost(context, UrlManager.getHttpPostPayment(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (result != null) {
			try {
				if (result.getInt("status") == 200) {
					// Only statuses 200 and 201 delete the file; any other result leaves it in
					// place.
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true,1);

				} else if (result.getInt("status") == 201) {
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true,0);

		        }else{
					onPostListener.onPostResult(false,0);
				}
			} catch (JSONException e) {
				onPostListener.onPostResult(false,0);
				e.printStackTrace();
			}
		}
		super.onPostExecute(result);
	}

}
