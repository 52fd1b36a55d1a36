/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android): builds the
 * hit fields (v3 keys such as "&t", "&ec", "&cs") it is given.
 */
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createItem(String transactionId, String name, String sku, String category, Double price,
			Long quantity, String currencyCode) {
		return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
				.set("&iv", category).set("&ip", price == null ? null : price.toString())
				.set("&iq", quantity == null ? null : quantity.toString()).set("&cu", currencyCode);
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	/** A null value leaves the field out. */
	public MapBuilder set(String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		map.putAll(params);
		return this;
	}

	/** Reads the utm_* campaign parameters of the URL into the campaign fields. */
	public MapBuilder setCampaignParamsFromUrl(String url) {
		Uri uri = Uri.parse(url);
		String[][] fields = { { "utm_source", "&cs" }, { "utm_medium", "&cm" }, { "utm_campaign", "&cn" },
				{ "utm_term", "&ck" }, { "utm_content", "&cc" } };
		for (String[] f : fields) {
			set(f[1], uri.getQueryParameter(f[0]));
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
