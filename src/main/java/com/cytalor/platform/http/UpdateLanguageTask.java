/*
 * Fetches language strings with a POST that carries only the Tools.appendParams fields. On status
 * 200 it saves the data.pay object through LanguageUtil.setLanguageJson.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.os.AsyncTask;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLanguageTask extends AsyncTask<Void, Void, JSONObject> {
	private Context context;

	public UpdateLanguageTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map = Tools.appendParams(map, context);
		return HttpTools.httpPost(context, UrlManager.getHttpLanguage(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			// A missing status, data or pay key throws a JSONException, which is only printed, so
			// nothing is saved for that reply.
			if (result != null && result.getInt("status") == 200) {
				LanguageUtil.setLanguageJson(context, result.getJSONObject("data").getJSONObject("pay"));
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

}
