/*
 * Pairs one catalog definition with the billing state the store loads for its SKU, giving views a
 * single object for name, price, images and ownership. The catalog values are fixed at
 * construction. setBillingData and setIsOwned update billing and ownership afterwards. getName and
 * getSubscriptionPrice use store data when it is present and fall back to catalog defaults
 * otherwise.
 */
package com.selnenix.cartunes.store;

import android.content.res.Resources;

import com.selnenix.cartunes.R;

import java.io.Serializable;

public class StoreItem implements Serializable {
	
	StoreCatalogDefinition.ItemDefinition mItemDefinition;

	// Billing data
	SkuDetails mSkuDetails = null;
	Purchase mPurchase = null;
	
	boolean isFree = false;
	boolean isFreeWithPurchase = false;
	boolean isOwned = false;

	// default info
	String sku;
	String mInfoText = null;
	int mIconResourceId;
	
	// ///////////////////////////////////////////////////
	// Methods
	
	public StoreItem(StoreCatalogDefinition.Theme theme) {
		// Calls the generic constructor first, which sets the SKU and definition, and then copies
		// the flags specific to the type.
		this((StoreCatalogDefinition.ItemDefinition) theme);
		isFree = theme.isFree();
	}
	
	public StoreItem(StoreCatalogDefinition.Plugin plugin) {
		this((StoreCatalogDefinition.ItemDefinition) plugin);
		mIconResourceId = plugin.getIconResourceId();
		isFreeWithPurchase = plugin.isFreeWithPurchase();
	}
	
	public StoreItem(StoreCatalogDefinition.ComboPack pack) {
		this((StoreCatalogDefinition.ItemDefinition) pack);
		mIconResourceId = pack.getIconResourceId();
	}
	
	/**
	 * Theme sets are built only through this constructor, so their icon id stays 0.
	 */
	public StoreItem(StoreCatalogDefinition.ItemDefinition item) {
		sku = item.getSku();
		mItemDefinition = item;
	}
	
	// ///////////////////////////////////////////////
	// Getters
	
	public String getSku() {
		return sku;
	}
	
	public String getName() {
		// Once billing data is set, the store title replaces the catalog name. removeAppName trims
		// it first.
		return (mSkuDetails != null) ? removeAppName(mSkuDetails.getTitle()) : mItemDefinition.getDefaultName();
	}
	
	public String getSubscriptionPrice(Resources r) {
		// Without store details the price is empty, but combo packs still wrap it in their period
		// format string. Other items return the bare price.
		String price = (mSkuDetails == null) ? "" : mSkuDetails.getPrice();
		
		if (isComboPack()) {
			StoreCatalogDefinition.ComboPack combo = (StoreCatalogDefinition.ComboPack) mItemDefinition;
			if (combo.getSubscriptionType() == StoreCatalogDefinition.SubscriptionType.Monthly) {
				price = r.getString(R.string.market_subscription_monthly, price);
			} else if (combo.getSubscriptionType() == StoreCatalogDefinition.SubscriptionType.Quarterly) {
				price = r.getString(R.string.market_subscription_quarterly, price);
			} else if (combo.getSubscriptionType() == StoreCatalogDefinition.SubscriptionType.Yearly) {
				price = r.getString(R.string.market_subscription_yearly, price);
			}
		}
		
		return price;
	}
	
	public StoreCatalogDefinition.ItemDefinition getItemDefinition() {
		return mItemDefinition;
	}
	
	public boolean isFree() {
		return isFree;
	}
	
	public boolean isFreeWithPurchase() {
		return isFreeWithPurchase;
	}
	
	public boolean isOwned() {
		return isOwned;
	}
	
	public boolean isTheme() {
		return mItemDefinition instanceof StoreCatalogDefinition.Theme;
	}
	
	public boolean isThemeSet() {
		return mItemDefinition instanceof StoreCatalogDefinition.ThemeSet;
	}
	
	public boolean isComboPack() {
		return mItemDefinition instanceof StoreCatalogDefinition.ComboPack;
	}
	
	public boolean isPlugin() {
		return mItemDefinition instanceof StoreCatalogDefinition.Plugin;
	}
	
	public boolean isPartOfCombo(StoreCatalogDefinition.ComboPack pack) {
		boolean retVal = false;
		
		// Theme sets and combo packs are never counted as part of a combo.
		if (isPlugin()) {
			retVal = ((StoreCatalogDefinition.Plugin) mItemDefinition).isPartOfCombo(pack);
		} else if (isTheme()) {
			retVal = ((StoreCatalogDefinition.Theme) mItemDefinition).isPartOfCombo(pack);
		}
		
		return retVal;
	}
	
	public SkuDetails getSkuDetails() {
		return mSkuDetails;
	}
	
	public Purchase getPurchaseDetails() {
		return mPurchase;
	}

	public int getImageResourceId() {
		return mItemDefinition.getImageResourceId();
	}
	
	public int getIconResourceId() {
		return mIconResourceId;
	}

	public String getInfo() {
		return mInfoText;
	}
	
	public void setInfoText(String infoText) {
		mInfoText = infoText;
	}
	
	// ///////////////////////////////////////////////
	// Setters
	
	public void setBillingData(Inventory inventory) {
		// Both lookups use the SKU cached at construction. Clearing isFree means even Default_Blue
		// reports as not free once billing data arrives.
		mSkuDetails = inventory.getSkuDetails(sku);
		mPurchase = inventory.getPurchase(sku);
		isFree = false;
	}
	
	public void setIsOwned(boolean isOwned) {
		this.isOwned = isOwned;
	}
	
	// ///////////////////////////////////////////////
	// Utilities
	
	// Strips the trailing "(...)" suffix from a store title.
	private static String removeAppName(String storeItemName) {
		if (storeItemName != null && !storeItemName.isEmpty()) {
			int lastParen = storeItemName.lastIndexOf('(');
			
			// Cuts only when the '(' lies beyond index 4. For example, "Dark Orange (App)" becomes
			// "Dark Orange " with its trailing space kept, while "(x) y" stays whole.
			if (lastParen > 4) {
				storeItemName = storeItemName.substring(0, lastParen);
			} 
		}
		
		return storeItemName;
	}
}
