package com.cytalor.platform.comm;

/**
 * The platform server's endpoints. The base address is the app's setting
 * (R.string.cytalor_server), kept by CytalorGameSDK.initialize.
 */
public class UrlManager {
	private static String server;

	public static void setServer(String base) {
		server = base;
	}

	public static String getHttpLogin() {
		return server + "/sdk/login";
	}

	public static String getHttpLanguage() {
		return server + "/sdk/language";
	}

	public static String getPayType() {
		return server + "/sdk/paytype";
	}

	public static String getNavNew() {
		return server + "/sdk/nav";
	}

	public static String getGooglePayOrderId() {
		return server + "/sdk/order";
	}

	public static String getHttpPostPayment() {
		return server + "/sdk/payment";
	}

	public static String getThirdPartyPay() {
		return server + "/pay/3rd";
	}

	/** An absolute URL as it is; a relative one on the platform server. */
	public static String getFullUrl(String url) {
		if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return server + (url.startsWith("/") ? "" : "/") + url;
	}
}
