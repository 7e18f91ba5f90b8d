/*
 * Feeds store items to a RecyclerView of market cards, each bound through InventoryItemViewHolder.
 * The list-taking constructors fill the item list and then call refreshInventoryData, which pulls
 * prices and ownership from the billing inventory for paid items and notifies the list. Binding
 * compares each SKU with the theme manager's current theme to flag the active one. Button clicks
 * go to the InventoryClickHandler given at construction.
 */
package com.selnenix.cartunes.data;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.billing.BillingManager;
import com.selnenix.cartunes.billing.Inventory;
import com.selnenix.cartunes.billing.Purchase;
import com.selnenix.cartunes.themes.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class InventoryAdapter extends RecyclerView.Adapter<InventoryItemViewHolder> {
	
	public static interface InventoryClickHandler {
		public void onInventoryClick(int index, StoreItem item);
	}
	
    List<StoreItem> mItems;
	BillingManager mBillingManager;
	ThemeManager mThemeManager;
	InventoryClickHandler mClickHandler;
    
    /**
     * Sets the shared billing, theme and click dependencies. The other constructors chain here,
     * then assign mItems before refreshing. Stable IDs come from getItemId.
     */
    public InventoryAdapter(CarTunesApp application, InventoryClickHandler clickHandler) {
    		mBillingManager = application.getBillingManager();
    		mThemeManager = ThemeManager.getInstance();
    		mClickHandler = clickHandler;
    		setHasStableIds(true);
    }
    
    public InventoryAdapter(CarTunesApp application, InventoryClickHandler clickHandler, String[] skuArray) {
    		this(application, clickHandler);
    		mItems = new ArrayList<StoreItem>();
    		for (String sku : skuArray) {
    			// Items built from bare SKUs get a default image and no name, so they stay
    			// non-free and rely on refreshInventoryData for their title and price.
    			mItems.add(new StoreItem(sku, R.drawable.theme_default_blue_medium));
    		}
    		refreshInventoryData();
    }
    
    public InventoryAdapter(CarTunesApp application, InventoryClickHandler clickHandler, List<StoreItem> itemList) {
    		this(application, clickHandler);
    		mItems = itemList;
    		refreshInventoryData();
    }
    
    public void refreshInventoryData() {
		Inventory inventory = mBillingManager.getInventory();
		// With no inventory yet, items keep their old data but the list is still notified, so
		// unpriced cards show the loading text.
		if (inventory != null) {
	    		for (StoreItem item : mItems) {
	    			// Free items are skipped because setRemoteData would clear their free flag.
	    			if (!item.isFree()) {
		    			Purchase purchase = inventory.getPurchase(item.getSku());
		    			boolean isOwned = mBillingManager.isOwned(purchase);
		    			item.setRemoteData(inventory, isOwned);
	    			}
	    		}
		}
		notifyDataSetChanged();
    }
    
    @Override
    public long getItemId(int position) {
    		StoreItem item = mItems.get(position);
    		return item.getSku().hashCode();
    }
    
    @Override
    public void onBindViewHolder(InventoryItemViewHolder viewHolder, int position) {
    		StoreItem item = mItems.get(position);
    		String sku = item.getSku();
    		String currentThemeSku = mThemeManager.getThemeSku();
    		boolean isCurrentTheme = false;
    		// Example: with current theme "theme_x", the item "theme_x" is active, while a
    		// matching SKU without either prefix is not.
    		if (sku != null && sku.equals(currentThemeSku) && (sku.startsWith("test_theme_") || sku.startsWith("theme_"))) {
    			isCurrentTheme = true;
    		}
        viewHolder.setData(position, item, isCurrentTheme);
    }
    
    @Override
    public int getItemCount() {
        return mItems.size();
    }
    
    @Override
    public InventoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_cardview, parent, false);
    		return new InventoryItemViewHolder(v, mClickHandler);
    }

}
