package com.selnenix.cartunes.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the app store's in-app billing service, which this machine does not have. It
 * answers unpaid: setup and inventory queries succeed, no purchase is owned and every purchase
 * flow ends in a failure result. Answers arrive on the main looper, as the real service's do.
 * Nothing here marks a SKU as paid: only test code may, by filling sPaidSkus itself.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// The SKUs that count as owned; always empty in the app.
	private static final Set<String> sPaidSkus = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful", ""));
			}
		});
	}

	public void dispose() {
		// Nothing is bound, so nothing to release.
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// No purchase flow starts an activity here.
		return false;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : moreSkus) {
			inventory.mSkuMap.put(sku, new SkuDetails(sku, "$0.99"));
		}
		for (String sku : sPaidSkus) {
			inventory.mPurchaseMap.put(sku, new Purchase(sku, null));
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful", ""), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Purchase failed",
						"The app store's billing service is not available on this device."), null);
			}
		});
	}
}
