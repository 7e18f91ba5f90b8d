/*
 * Combines a SKU and image with either a local free name or billing data from an Inventory; the
 * two setters switch the item between the free and remote states.
 */
package com.selnenix.cartunes.data;

import com.selnenix.cartunes.billing.Inventory;
import com.selnenix.cartunes.billing.Purchase;
import com.selnenix.cartunes.billing.SkuDetails;

public class StoreItem {
	SkuDetails mSkuDetails;
	Purchase mPurchase;
	String sku;
	boolean isOwned;
	boolean isFree;
	int mImageResourceId;
	String mName;
	
	public StoreItem(String sku, int imageResourceId) {
		this.sku = sku;
		mImageResourceId = imageResourceId;
	}
	
	public StoreItem(String sku, int imageResourceId, String name) {
		this(sku, imageResourceId);
		setIsFree(name);
	}
	
	public String getSku() {
		return sku;
	}
	
	public String getName() {
		// Prefers the billing title, then a non-empty local name, else "-".
		return (mSkuDetails != null) ? mSkuDetails.getTitle() : (mName != null && !mName.isEmpty() ? mName : "-");
	}
	
	public boolean isFree() {
		return isFree;
	}
	
	public boolean isOwned() {
		return isOwned;
	}
	
	public SkuDetails getSkuDetails() {
		return mSkuDetails;
	}
	
	public Purchase getPurchaseDetails() {
		return mPurchase;
	}
	
	public int getImageResourceId() {
		return mImageResourceId;
	}
	
	public void setRemoteData(Inventory inventory, boolean owned) {
		mSkuDetails = inventory.getSkuDetails(sku);
		mPurchase = inventory.getPurchase(sku);
		isOwned = owned;
		// Remote data always marks the item as paid, undoing an earlier setIsFree.
		isFree = false;
	}
	
	public void setIsFree(String name) {
		mName = name;
		isFree = true;
	}
}
