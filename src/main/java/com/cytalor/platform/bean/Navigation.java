/*
 * Builds the floating navigation config from one JSON object, with one NavItemInfo per element of
 * "navigation" in array order. A missing background or icon object leaves that getter null, while
 * missing strings come back empty.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The floating navigation config: the bar's background, the button's icon and the items.
 */
public class Navigation {
	private String versionCode;
	private String fontColor;
	private NavigationBg navigationBg;
	private NavigationIcon navigationIcon;
	/**
	 * Initialized here, so the getter returns an empty list, not null, when the JSON has no items.
	 */
	private ArrayList<NavItemInfo> navigation = new ArrayList<NavItemInfo>();

	public Navigation(JSONObject json) {
		versionCode = json.optString("version_code");
		fontColor = json.optString("font_color");
		JSONObject bg = json.optJSONObject("navigation_bg");
		if (bg != null) {
			navigationBg = new NavigationBg(bg.optString("pic_url"));
		}
		JSONObject icon = json.optJSONObject("navigation_icon");
		if (icon != null) {
			navigationIcon = new NavigationIcon(icon.optString("pic_url"));
		}
		JSONArray items = json.optJSONArray("navigation");
		for (int i = 0; items != null && i < items.length(); i++) {
			navigation.add(new NavItemInfo(items.optJSONObject(i)));
		}
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getFontColor() {
		return fontColor;
	}

	public NavigationBg getNavigationBg() {
		return navigationBg;
	}

	public NavigationIcon getNavigationIcon() {
		return navigationIcon;
	}

	public ArrayList<NavItemInfo> getNavigation() {
		return navigation;
	}

	public static class NavigationBg {
		private String picUrl;

		public NavigationBg(String picUrl) {
			this.picUrl = picUrl;
		}

		public String getPicUrl() {
			return picUrl;
		}
	}

	/**
	 * Holds the same single picture URL as the background; the subclass only tells the two apart
	 * by type.
	 */
	public static class NavigationIcon extends NavigationBg {
		public NavigationIcon(String picUrl) {
			super(picUrl);
		}
	}
}
