package com.selnenix.cartunes.store;

import android.content.res.Resources;

import com.selnenix.cartunes.store.StoreCatalogDefinition.ComboPack;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ItemType;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Theme;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ThemeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the in-memory catalog of all InApp items available for purchase, along with
 * some other helper methods.
 * 
 * This class is instantiated in the BillingManager.
 * 
 * A single instance of this class is maintained that represents all items in the catalog.
 * getter property methods are supplied for useful, documented access to the data.  This is
 * intended to be better than referencing the raw data directly.
 */
public class StoreCatalog {
	
	Inventory mInventory;
	long mInventoryTimestamp;

	List<StoreItem> mFullItemCatalog = new ArrayList<StoreItem>();
	List<StoreItem> mComboPackCatalog = new ArrayList<StoreItem>();
	List<StoreItem> mPluginCatalog = new ArrayList<StoreItem>();
	List<StoreItem> mThemeCatalog = new ArrayList<StoreItem>();
	List<StoreItem> mThemeSetCatalog = new ArrayList<StoreItem>();

	/**
	 * Create a catalog of static data for the Store items.  Dynamic billing inventory
	 * refreshes will replace some values in these records.
	 * @param resources the Android resources for displaying item descriptions to the user
	 */
	public StoreCatalog(Resources resources) {
		Plugin[] plugins = Plugin.values();
		for (Plugin type : plugins) {
			StoreItem item = new StoreItem(type);
			item.setInfoText(type.getInfoText(resources));
			mPluginCatalog.add(item);
		}
	
		// in theory, all items should be in the same complete list
		mFullItemCatalog.addAll(mComboPackCatalog);
		mFullItemCatalog.addAll(mPluginCatalog);
		mFullItemCatalog.addAll(mThemeSetCatalog);
		mFullItemCatalog.addAll(mThemeCatalog);
		
		// get the initial ownership state of no inventory
		refreshInventory(null);
		
		// catalogs created internally have a zero age
		mInventoryTimestamp = 0;
	}
	
	/**
	 * @return true if this catalog is best regenerated from fresh billing data.
	 * @param catalogAgeInSeconds the maximum age this data may be before a call to this method will
	 * return true
	 */
	public boolean needsRefresh(int catalogAgeInSeconds) {
		if (mInventoryTimestamp == 0) {
			return true;
		} else if ((System.currentTimeMillis() - mInventoryTimestamp) > (catalogAgeInSeconds * 1000)) {
			return true;
		} else if (mInventory == null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Remove current inventory and passed in updated values.  It is ok to pass in any combination of inventory
	 * data on each call to this method; most methods return update inventory for all values that are owned,
	 * so no cumulative inventory data is assembled here.
	 */
	public void refreshInventory(Inventory inventory) {
		mInventory = inventory;
		mInventoryTimestamp = System.currentTimeMillis();
		
		// refresh all
		boolean hasAnyPurchaseFlag = hasAnyPurchase();
		for (StoreItem item : mFullItemCatalog) {
			refreshItem(item, hasAnyPurchaseFlag);
		}
	}
	
	/**
	 * Update the "owned" state of the given item, based on currently known inventory.  Plugins
	 * take their state from whether they are included with pro instead.
	 */
	private void refreshItem(StoreItem item, boolean hasAnyPurchaseFlag) {
		if (item.isFree()) {
			item.setIsOwned(true);
		} else if (item.isPlugin()) {
			// plugin ownership comes from whether it is included with pro
			Plugin type = (Plugin) item.getItemDefinition();
			item.setIsOwned(type.isIncludedWithPro());
		} else if (mInventory != null) {
			boolean isDirectlyPurchased = isPurchased(item.getSku());
			item.setBillingData(mInventory);
			
			if (item.isFreeWithPurchase() && hasAnyPurchaseFlag) {
				// for these items, any inApp purchase means that these items are owned:
				item.setIsOwned(true);
			} else if (isDirectlyPurchased) {
				// any direct purchase means the same
				item.setIsOwned(true);
			} else if (hasAnyPurchaseFlag) {
				// look for a combo-pack that this item might allow:
				ComboPack[] comboPacks = ComboPack.values();
				for (ComboPack comboPack : comboPacks) {
					if (item.isPartOfCombo(comboPack)) {
						if (isPurchased(comboPack.getSku())) {
							item.setIsOwned(true);
							break;
						}
					}
				}
		
				// if a theme isn't individually owned, see if it is owned via its ThemeSet:
				if (item.isTheme() && !item.isOwned()) {
					Theme theme = (Theme) item.getItemDefinition();
							
					ThemeSet[] themeSets = ThemeSet.values();
					for (ThemeSet themeSet : themeSets) {
						if (theme.getThemePack() == themeSet) {
							if (isPurchased(themeSet.getSku())) {
								item.setIsOwned(true);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * @return the StoreItem for this skuString.  This will have all billing data in it if billing information
	 * is available.
	 */
	public StoreItem getItem(String skuString) {
		for (StoreItem item : mFullItemCatalog) {
			if (item.getSku().equals(skuString)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Add a new purchase to the store catalog.  This is used while processing in-app purchases
	 * so that entitlement is immediately established without requiring a re-sync of inventory with the
	 * server.  Inventory here is considered up-to-date and authoritative.  There is no follow-up call
	 * to refresh this data in the background.
	 */
	public StoreItem addPurchase(Purchase purchase) {
		// only process purchases that pass the payload check
		if (mInventory != null && purchase != null) {
			if (BillingManager.verifyDeveloperPayload(purchase)) {
				mInventory.addPurchase(purchase);
				
				StoreItem item = getItem(purchase.getSku());
				refreshItem(item, hasAnyPurchase());
				return item;
			}
		}
		return null;
	}
	
	/**
	 * @return true if the given skuString has been purchased; false otherwise
	 */
	public boolean isPurchased(String skuString) {
		if (mInventory != null) {
			Purchase purchase = mInventory.getPurchase(skuString);
			// purchase state 0 means purchased
			if (purchase != null && purchase.getPurchaseState() == 0) {
				return BillingManager.verifyDeveloperPayload(purchase);
			}
		}
		return false;
	}
	
	/**
	 * @return true if ANY inapp item has been purchased.  This is handy because these purchases automatically 
	 * grant rights to get some items for "free"
	 */
	public boolean hasAnyPurchase() {
		if (mInventory != null) {
			List<String> ownedSkuList = mInventory.getAllOwnedSkus();
			if (ownedSkuList != null && ownedSkuList.size() > 0) {
				for (String sku : ownedSkuList) {
					if (isPurchased(sku)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Used when subscribing to get upgrade rights.
	 * @return any current subscription SKUs (combo packs that are owned)
	 */
	public List<String> getCurrentSubscriptions() {
		List<String> existingSubscriptions = new ArrayList<String>();
		for (StoreItem comboPack : mComboPackCatalog) {
			if (comboPack.isComboPack() && comboPack.isOwned()) {
				existingSubscriptions.add(comboPack.getSku());
			}
		}
		return existingSubscriptions;
	}
	
	/**
	 * @return the list of themes for the given theme set, or all themes if it is null
	 */
	public List<StoreItem> getThemeCatalog(ThemeSet themeSet) {
		List<StoreItem> catalog = null;
		if (themeSet == null) {
			catalog = mThemeCatalog;
		} else {
			// filter themes down to just the given theme set
			catalog = new ArrayList<StoreItem>();
			for (StoreItem item : mThemeCatalog) {
				Theme theme = (Theme) item.getItemDefinition();
				if (themeSet == theme.getThemePack()) {
					catalog.add(item);
				}
			}
		}
		return catalog;
	}
	
	/**
	 * @return the list of items for the given category
	 */
	public List<StoreItem> getItemCatalog(ItemType type) {
		if (type == ItemType.ComboPack) {
			return mComboPackCatalog;
		} else if (type == ItemType.Plugin) {
			return mPluginCatalog;
		}
		
		return null;
	}
	
	/**
	 * @return the list of combo packs that include the given item
	 */
	public List<StoreItem> getItemPacks(StoreItem item) {
		if (item == null) {
			return null;
		}

		// now find all ComboPacks that include this item
		List<StoreItem> packs = new ArrayList<StoreItem>();
		for (StoreItem pack : mComboPackCatalog) {
			ComboPack comboPack = (ComboPack) pack.getItemDefinition();
			if (item.isPartOfCombo(comboPack)) {
				packs.add(pack);
			}
		}
		return packs;
	}

	/**
	 * @return the list of plugins that come with the given combo pack
	 */
	public List<StoreItem> getIncludedPlugins(ComboPack comboPackType) {
		if (comboPackType == null) {
			return null;
		}
		
		// now find all plugins that are part of this pack
		List<StoreItem> plugins = new ArrayList<StoreItem>();
		for (StoreItem plugin : mPluginCatalog) {
			if (plugin.isPartOfCombo(comboPackType)) {
				plugins.add(plugin);
			}
		}
		return plugins;
	}

	/**
	 * @return the list of themes that come with the given combo pack
	 */
	public List<StoreItem> getIncludedThemes(ComboPack comboPackType) {
		if (comboPackType == null) {
			return null;
		}
		
		// now find all themes that are part of this pack
		List<StoreItem> themes = new ArrayList<StoreItem>();
		for (StoreItem theme : mThemeCatalog) {
			if (theme.isPartOfCombo(comboPackType)) {
				themes.add(theme);
			}
		}
		return themes;
	}
	
	/**
	 * @return the list of all plugins
	 */
	public List<StoreItem> getPluginCatalog() {
		return mPluginCatalog;
	}
	
	/**
	 * Get the list of owned plugins.
	 * @return the list of plugin definitions that are owned
	 */
	public List<Plugin> getOwnedPluginTypes() {
		List<Plugin> ownedPlugins = new ArrayList<Plugin>();
		for (StoreItem storeItem : mPluginCatalog) {
			if (storeItem.isOwned()) {
				Plugin pluginType = (Plugin) storeItem.getItemDefinition();
				ownedPlugins.add(pluginType);
			}
		}
		return ownedPlugins;
	}
	
	/**
	 * Get the list of owned plugins with UI components.
	 * @return the list of plugin store items that are owned and have a UI component
	 */
	public List<StoreItem> getOwnedPluginsWithUI() {
		List<StoreItem> ownedPlugins = new ArrayList<StoreItem>();
		for (StoreItem storeItem : mPluginCatalog) {
			Plugin pluginType = (Plugin) storeItem.getItemDefinition();
			if (storeItem.isOwned() && pluginType.hasUI()) {
				ownedPlugins.add(storeItem);
			}
		}
		return ownedPlugins;
	}

}
