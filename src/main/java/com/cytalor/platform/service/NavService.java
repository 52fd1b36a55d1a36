/*
 * Fetches the floating navigation config in the background and, when asked, puts the floating
 * button on screen. onHandleIntent posts the stored version code with common params, and
 * parseToolsBarConfig turns the reply into a Navigation. It falls back to the JSON cached in
 * preferences whenever the request gives null, the status isn't 200 or parsing throws. A changed
 * version code is stored for the next request and item images are prefetched. Unless the intent
 * carries initialize=true, the Navigation then goes to mHandler, which shows the button on the
 * main thread.
 */
package com.cytalor.platform.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.CytalorImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NavService extends IntentService {

	private static final int MSG_UPDATE_NAV = 10086;
	
	/**
	 * Starts the service with no extras, so initialize reads false and the fetched bar is shown;
	 * NavButtonView calls this when a tap finds the item files missing.
	 */
	public static void refereshNavgationBar(Context context){
		Intent intent = new Intent(context, NavService.class);
		context.startService(intent);
	}
	
	public NavService() {
		super("NAV_SERVICE");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Built while the service is constructed on the main thread, so messages sent from the worker
	 * thread in onHandleIntent run showTbButton there; the button appears only while both
	 * isInMyApp and isLogin pass, and msg.what is not checked.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			LogHelp.i("NavService","handleMessage");
			if(CytalorGameSDK.getInstance().isInMyApp(NavService.this) && LoginUtil.getInstance().isLogin()){
				LogHelp.i("createTBicon");
				Navigation info = (Navigation) msg.obj;
				MyWindowManager.getInstance(getApplicationContext()).showTbButton(getApplicationContext(), info);
				LogHelp.i("NavService","show nav");
			}
		};
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		LogHelp.i("startDownloadPic");
		
		JSONObject json = fetchToolsBarConfig();
		Navigation info = parseToolsBarConfig(json);

		// Stored after the request, so this fetch sent the previous version code and the next one
		// sends the new one.
		if(checkNavigationNew(info)){
			PreferenceHelper.setVersionCode(this, info.getVersionCode());
		}
		if(info != null){
			downloadNavigationItemPic(info);
		}
		
		// A missing extra defaults to false, so only a start with initialize=true fetches and
		// caches without showing anything.
		boolean initialize = intent.getBooleanExtra("initialize", false);
		if(!initialize && info != null){
		    showNavBar(info);
		}
	}

	/**
	 * Loads each item's image into ImageLoaderTask's cache, where the button's tap looks for them.
	 */
	private void downloadNavigationItemPic(Navigation info) {
		for (NavItemInfo item : info.getNavigation()) {
			new CytalorImageView(this).setImageUrl(item.getImageUrl());
		}
	}

	private void showNavBar(Navigation info) {
		Message msg = mHandler.obtainMessage(MSG_UPDATE_NAV);
	    msg.obj = info;
	    msg.sendToTarget();
	}

	private JSONObject fetchToolsBarConfig() {
		HashMap<String, String> params = new HashMap<String, String>();
		
		// NavButtonView clears this to an empty string when its icon has no drawable, so the next
		// request then sends an empty version_code.
		params.put("version_code", PreferenceHelper.getVersionCode(this));
		params = Tools.appendParams(params, this);
		
		return HttpTools.httpPost(this, UrlManager.getNavNew(), params);
	}

	private Navigation parseToolsBarConfig(JSONObject json) {
		Navigation navigation = null;
		if (json == null) {
			navigation = fromCached();
		} else {
			// A missing data, navigation or frame object makes optJSONObject return null and the
			// next call throw; the catch then rebuilds from the cache, which for a missing frame
			// already holds the navigation JSON saved just above.
			try {
				int status = json.optInt("status");
				if (status == 200) {
					JSONObject data = json.optJSONObject("data");
					JSONObject jsn = data.optJSONObject("navigation");
					navigation = new Navigation(jsn);
					PreferenceHelper.setNavJson(NavService.this, jsn.toString());
					
					JSONObject frame = data.optJSONObject("frame");
					PreferenceHelper.setTitleFrame(NavService.this, frame.toString());
				} else {
					navigation = fromCached();
				}
			} catch (Exception e) {
				navigation = fromCached();
			}
		}
		return navigation;
	}
	
	private Navigation fromCached() {
		Navigation navigation;
		
		String navJson = PreferenceHelper.getNavJson(this);
		// An empty cache, or cached text that isn't valid JSON, yields null, which makes
		// onHandleIntent skip both the image download and the display.
		if(TextUtils.isEmpty(navJson)){
			navigation = null;
		} else {
			JSONObject jsn;
			try {
				jsn = new JSONObject(navJson);
				navigation = new Navigation(jsn);
			} catch (JSONException e) {
				e.printStackTrace();
				navigation = null;
			}
		}
		
		return navigation;
	}

	private boolean checkNavigationNew(Navigation info) {
		return info != null && !info.getVersionCode().equals(PreferenceHelper.getVersionCode(this));
	}

}
