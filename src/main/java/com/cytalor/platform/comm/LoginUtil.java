package com.cytalor.platform.comm;

import android.content.Context;

import com.cytalor.platform.manager.MyWindowManager;

/**
 * Holds the platform login (uid, token, login type) and the pay type the server gave.
 */
public class LoginUtil {
	private static LoginUtil instance;

	private String uid;
	private String token;
	private int loginType;
	private String payType;

	public static LoginUtil getInstance() {
		if (instance == null) {
			instance = new LoginUtil();
		}
		return instance;
	}

	private LoginUtil() {
	}

	public void setLogin(String uid, String token, int loginType) {
		this.uid = uid;
		this.token = token;
		this.loginType = loginType;
	}

	public boolean isLogin() {
		return uid != null;
	}

	/** Ends the login and removes the floating button. */
	public void logout(Context context) {
		setLogin(null, null, 0);
		MyWindowManager.getInstance(context).removeTbButton();
	}

	public int getLoginType() {
		return loginType;
	}

	/** null when not logged in. */
	public String getUid(Context context) {
		return uid;
	}

	public String getToken(Context context) {
		return token;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	/** The server's use_3rd: "1" means third-party pay, anything else Google's. */
	public String getPayType() {
		return payType;
	}
}
