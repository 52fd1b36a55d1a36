package com.cytalor.platform.bean;

/** What the third-party pay page reports for a finished payment. */
public class BillingResult {
	public String price;
	public String currency;
}
