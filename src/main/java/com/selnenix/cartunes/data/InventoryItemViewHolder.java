/*
 * Holds one market card's views and fills them from a StoreItem. setData records the position and
 * item and sets the title and status text. The apply button's listener reads those fields at click
 * time, so a click reports whichever item was bound last.
 */
package com.selnenix.cartunes.data;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.R;

public class InventoryItemViewHolder extends RecyclerView.ViewHolder {
	
    ImageView mImage;
    TextView mTextLine1;
    TextView mTextLine2;
    ViewGroup mButton;
    View mRootView;
    int mPosition;
    StoreItem mStoreItem;
	
    public InventoryItemViewHolder(View v, final InventoryAdapter.InventoryClickHandler clickHandler) {
    		super(v);
    		mRootView = v;
    		mImage = (ImageView)v.findViewById(R.id.itemImage);
        mTextLine1 = (TextView)v.findViewById(R.id.textLine1);
        mTextLine2 = (TextView)v.findViewById(R.id.textLine2);
        mButton = (ViewGroup)v.findViewById(R.id.applyButton);
        
        mButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// A null handler makes the button do nothing.
        			if (clickHandler != null) {
        				clickHandler.onInventoryClick(mPosition, mStoreItem);
        			}
        		}
        	});
    }
    
    void setData(int position, StoreItem item, boolean isActive) {
    		mPosition = position;
    		mStoreItem = item;
        mTextLine1.setText(removeAppName(item.getName()));
        mImage.setImageResource(item.getImageResourceId());
        
        Resources res = itemView.getContext().getResources();
        String statusText;
        // Status checks run in priority order: active theme, free, purchased, then price. With no
        // SKU details yet, the card shows the loading text.
        if (isActive) {
        		statusText = res.getString(R.string.market_active);
        } else if (item.isFree()) {
        		statusText = res.getString(R.string.market_free);
        } else if (item.isOwned()) {
        		statusText = res.getString(R.string.market_purchased);
        } else if (item.getSkuDetails() != null) {
        		statusText = item.getSkuDetails().getPrice();
        } else {
        		statusText = res.getString(R.string.loading);
        }
        mTextLine2.setText(statusText);
    }
    
    private static String removeAppName(String storeItemName) {
        if (storeItemName != null && !storeItemName.isEmpty()) {
        		int firstParens = storeItemName.indexOf('(');
        		// Only cut when the parenthesis comes after the first few characters.
        		if (firstParens > 4) {
        			// Example: "Blue Theme (Music)" has '(' at index 11, so it becomes "Blue Theme
        			// " with the trailing space kept. "Ab (x)" has it at index 3 and stays whole.
        			storeItemName = storeItemName.substring(0, firstParens);
        		}
    		}
    		return storeItemName;
    }
}
