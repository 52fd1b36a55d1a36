/*
 * Outcome of a third-party payment; BillingReceiver maps every status but "success" to FAILED.
 */
package com.cytalor.platform.billing;

public enum BillingStatus {
	SUCCESS, FAILED
}
