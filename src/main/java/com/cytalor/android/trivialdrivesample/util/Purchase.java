/*
 * Parses the JSON Google Play returns for a bought item and keeps it with its signature; price,
 * currency code and description stay null until their setters run. The constructor throws
 * JSONException on malformed input, which IabHelper turns into a bad-response result. Instances go
 * into billing broadcasts as serializable extras.
 */
package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play returns it (INAPP_PURCHASE_DATA and its signature); price, currency
 * and description are filled in from the platform's answer to the payment post.
 */
public class Purchase implements Serializable {
	private String mItemType;
	private String mOrderId;
	private String mPackageName;
	private String mSku;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;
	private String mPrice;
	private String mPrice_currency_code;
	private String mDesc;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		// The raw text is kept beside the parsed fields, since the signature covers that exact
		// text.
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string for a missing key, so absent fields never throw.
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getmPrice() {
		return mPrice;
	}

	public void setmPrice(String price) {
		mPrice = price;
	}

	public String getmPrice_currency_code() {
		return mPrice_currency_code;
	}

	public void setmPrice_currency_code(String code) {
		mPrice_currency_code = code;
	}

	public String getmDesc() {
		return mDesc;
	}

	public void setmDesc(String desc) {
		mDesc = desc;
	}
}
