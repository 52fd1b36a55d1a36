/*
 * A navigation item's dialog read from JSON, with its buttons kept in array order.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavDialogInfo {
	private String title;
	private String message;
	private ArrayList<NavButtonInfo> button = new ArrayList<NavButtonInfo>();

	public NavDialogInfo(JSONObject json) {
		title = json.optString("title");
		message = json.optString("message");
		JSONArray buttons = json.optJSONArray("button");
		// A missing or non-array "button" value leaves the list empty instead of throwing.
		for (int i = 0; buttons != null && i < buttons.length(); i++) {
			button.add(new NavButtonInfo(buttons.optJSONObject(i)));
		}
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<NavButtonInfo> getButton() {
		return button;
	}
}
