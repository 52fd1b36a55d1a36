package com.cytalor.billing;

import android.app.Activity;

import com.cytalor.android.trivialdrivesample.util.IabHelper;

/**
 * Holds the game's in-app billing helper, bound to Google Play's billing service from creation
 * until onDestory.
 */
public class BillingUtils {
	private IabHelper mHelper;

	public BillingUtils(Activity activity) {
		mHelper = new IabHelper(activity);
		mHelper.startSetup();
	}

	public IabHelper IabHelper() {
		return mHelper;
	}

	public void onDestory() {
		mHelper.dispose();
	}
}
