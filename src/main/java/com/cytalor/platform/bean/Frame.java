package com.cytalor.platform.bean;

import org.json.JSONObject;

/**
 * The web pages' title bar: back image, title text and image, background image, font colour.
 */
public class Frame {
	private String back;
	private String title;
	private String icon;
	private String bg;
	private String fontColor;

	public Frame(JSONObject json) {
		back = json.optString("back");
		title = json.optString("title");
		icon = json.optString("icon");
		bg = json.optString("bg");
		fontColor = json.optString("font_color");
	}

	public String getBack() {
		return back;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getBg() {
		return bg;
	}

	public String getFontColor() {
		return fontColor;
	}
}
