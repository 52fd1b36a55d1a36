package com.cytalor.platform.bean;

import org.json.JSONObject;

/**
 * One item of the navigation bar; type "0" opens TabActivity, "1" logs out, "2" opens
 * PlatformMainActivity.
 */
public class NavItemInfo {
	private String name;
	private int position;
	private String imageUrl;
	private String type;
	private String webUrl;
	private NavDialogInfo dialog;

	public NavItemInfo(JSONObject json) {
		name = json.optString("name");
		position = json.optInt("position");
		imageUrl = json.optString("image_url");
		type = json.optString("type");
		webUrl = json.optString("web_url");
		JSONObject d = json.optJSONObject("dialog");
		if (d != null) {
			dialog = new NavDialogInfo(d);
		}
	}

	public String getName() {
		return name;
	}

	public int getPosition() {
		return position;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getType() {
		return type;
	}

	public String getWebUrl() {
		return webUrl;
	}

	/**
	 * Null when the item has no dialog.
	 */
	public NavDialogInfo getDialog() {
		return dialog;
	}
}
