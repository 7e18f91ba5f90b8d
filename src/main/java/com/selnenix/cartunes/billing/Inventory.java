package com.selnenix.cartunes.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store reported: details of the queried SKUs and the purchases the user owns, by SKU.
 * Either lookup gives null for a SKU the store did not report.
 */
public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
