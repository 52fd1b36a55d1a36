package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

/**
 * The outcome of an in-app billing operation: a Google Play response code (0 is success) or one
 * of IabHelper's own negative codes, with a message.
 */
public class IabResult implements Serializable {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
