package com.selnenix.cartunes.billing;

/**
 * Outcome of a billing call: the store's response code (0 is success), a short message and a
 * longer description for the user.
 */
public class IabResult {
	int mResponse;
	String mMessage;
	String mDescription;

	public IabResult(int response, String message, String description) {
		mResponse = response;
		mMessage = message;
		mDescription = description;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getDescription() {
		return mDescription;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (" + mResponse + ")";
	}
}
