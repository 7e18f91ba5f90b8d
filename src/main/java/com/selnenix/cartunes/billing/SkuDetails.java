package com.selnenix.cartunes.billing;

/**
 * The store's listing of one SKU: its title and its formatted price.
 */
public class SkuDetails {
	String mTitle;
	String mPrice;

	public SkuDetails(String title, String price) {
		mTitle = title;
		mPrice = price;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
