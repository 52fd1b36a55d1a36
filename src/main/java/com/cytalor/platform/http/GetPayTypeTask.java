/*
 * Fetches the pay-type setting with a GET to UrlManager.getPayType(), whose URL is built by
 * Tools.Paramet. On a status 200 reply it stores data.use_3rd through LoginUtil's shared instance.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GetPayTypeTask extends AsyncTask<Void, Void, JSONObject> {
	private Context context;
	public GetPayTypeTask(Context context) {
		this.context = context;
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected JSONObject doInBackground(Void... params) {
		return 
				HttpTools.httpGet(context, Tools.Paramet(UrlManager.getPayType(), context));
		}
	@Override
	protected void onPostExecute(JSONObject result) {
		// A missing status or data key makes getInt or getJSONObject throw; the exception is only
		// printed, and the stored pay type stays unchanged.
		try {
			if (result != null && result.getInt("status") == 200) {
				JSONObject json = result.getJSONObject("data");
				if(!json.isNull("use_3rd")){
					LoginUtil.getInstance().setPayType(json.getString("use_3rd"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

}
