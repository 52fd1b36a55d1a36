/*
 * One dialog button read from JSON; a missing key leaves its field an empty string, not null.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class NavButtonInfo {
	private String button_title;
	private String button_url;
	private String type;

	public NavButtonInfo(JSONObject json) {
		button_title = json.optString("button_title");
		button_url = json.optString("button_url");
		type = json.optString("type");
	}

	public String getButton_title() {
		return button_title;
	}

	public String getButton_url() {
		return button_url;
	}

	public String getType() {
		return type;
	}
}
