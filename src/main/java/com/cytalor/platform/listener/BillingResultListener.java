package com.cytalor.platform.listener;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;

public interface BillingResultListener {
	/** Google Play purchase: info is null unless result is a success. */
	void billingResult(Purchase info, IabResult result);

	void thirdPartyBillingResult(BillingStatus status, BillingResult ret);
}
