package com.selnenix.cartunes.fragments;

import com.selnenix.cartunes.data.InventoryAdapter;
import com.selnenix.cartunes.data.StoreItem;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * The theme store: lists ThemeManager's store items. A free or owned theme is applied; any other
 * is bought.
 */
public class ThemeStoreFragment extends AbstractMarketFragment {

    @Override
    public InventoryAdapter createAdapter() {
        return new InventoryAdapter(mCarTunesApp, this, ThemeManager.getStoreItems(getResources()));
    }

    @Override
    public void onInventoryClick(int pos, StoreItem item) {
        if (item.isFree() || item.isOwned()) {
            ThemeManager.getInstance().setTheme(item.getSku());
            // The theme is applied when an activity is created, so the screen comes back in it.
            getActivity().recreate();
        } else {
            super.onInventoryClick(pos, item);
        }
    }
}
