/*
 * A generic AsyncTask that hands its work to an OnTaskListener. onBackground runs on the worker
 * thread, and its JSONObject is passed to onResult on the main thread. The listener must be set
 * before execute, because both steps call it without a null check.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public class HttpTask extends AsyncTask<Void, Void, JSONObject> {

	private OnTaskListener onTaskListener;

	public HttpTask(Context context, OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return onTaskListener.onBackground();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		onTaskListener.onResult(result);
		super.onPostExecute(result);
	}

	public OnTaskListener getOnTaskListener() {
		return onTaskListener;
	}

	public void setOnTaskListener(OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

	public interface OnTaskListener {

		JSONObject onBackground();

		void onResult(JSONObject result);
	}

}
