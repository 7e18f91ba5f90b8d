package com.selnenix.cartunes.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ItemDefinition;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Manages the In App Billing integration.  This is a thin wrapper around the IabHelper class
 * that doesn't actually reference the billing service until it needs to be used.
 * 
 * BillingManager is also responsible for keeping the store catalog up to date with current 
 * inventory/purchase data.  
 */
public class BillingManager {
	
	static final int RC_BILLING_REQUEST = 6006;

	public static enum ConnectionStatus {
		Disconnected,
		Connecting,
		Connected,
		Error
	}
	
	public static interface BillingListener {
		void onConnectionStatusChange(IabResult result);
		void onInventoryRefresh();
		void onInventoryRefreshFailed(String message, int response);
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}
	
	final Set<BillingListener> mListenerList = Collections.newSetFromMap(new WeakHashMap<BillingListener, Boolean>());
	
	Context mContext;
	PluginManager mPluginManager;
	IabHelper mIabHelper;
	StoreCatalog mStoreCatalog;
	ConnectionStatus mConnectionStatus;
	boolean isFetchingInventory;
	long mErrorDialogTimestamp;
	
	public BillingManager(Context context, PluginManager pluginManager) {
		mContext = context;
		mPluginManager = pluginManager;
		mStoreCatalog = new StoreCatalog(context.getResources());
	}
	
	/**
	 * @return the current connection status of the BillingManager.
	 */
	public ConnectionStatus getStatus() {
		return mConnectionStatus;
	}
	
	/**
	 * @return true if the BillingManager is getting inventory from the server.
	 */
	public boolean isFetchingInventory() {
		return isFetchingInventory;
	}
	
	/**
	 * @return the InApp inventory catalog.
	 */
	public StoreCatalog getCatalog() {
		return mStoreCatalog;
	}
	
	/**
	 * Register a billing event listener.  BillingManager keeps a weak reference to all listeners so that garbage 
	 * collection is possible.  Programmers are encouraged to unregister listeners in the same pattern as the
	 * BroadcastReceiver, but calling this method is NOT required.
	 */
	synchronized public void registerListener(BillingListener listener) {
		mListenerList.add(listener);
	}
	
	/**
	 * Unregister a billing event listener.  Although this method is encouraged to call, it isnt the only way to 
	 * remove a billing listener.
	 */
	synchronized public void unregisterListener(BillingListener listener) {
		mListenerList.remove(listener);
	}
	
	/**
	 * Handle activity results.   This is just pass-through to IabHelper.
	 * @return true if the IabHelper has handled the result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mIabHelper != null) {
			return mIabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}
	
	/**
	 * Is the given item owned?  The results are taken from the store catalog.
	 * @param context the context
	 * @param itemDefinition the item
	 * @return true if the user owns this item, false otherwise.
	 */
	static public boolean isOwned(Context context, ItemDefinition itemDefinition) {
		CarTunesApp application = CarTunesApp.getApplication(context);
		BillingManager billingManager = application.getBillingManager();
		return billingManager.isOwned(itemDefinition);
	}
	
	/**
	 * Is the given item owned?  The results are taken from the store catalog.
	 * @param itemDefinition the item
	 * @return true if the user owns this item, false otherwise.
	 */
	public boolean isOwned(ItemDefinition itemDefinition) {
		if (itemDefinition == null) {
			return false;
		} else if (itemDefinition instanceof Plugin) {
			// plugin ownership comes from whether it is included with pro
			Plugin plugin = (Plugin) itemDefinition;
			return plugin.isIncludedWithPro();
		} else {
			// look for the real store item
			return getCatalog().getItem(itemDefinition.getSku()).isOwned();
		}
	}

	/**
	 * Connect to the Google Play InApp service.
	 * @param refreshAfterConnect setting this to true will immediately fetch inventory after connecting.
	 */
	public void connect(final boolean refreshAfterConnect) {
		if (mConnectionStatus == ConnectionStatus.Connecting) {
			// never reconnect when were already connecting
			return;
		}
		
		// start from a disconnected state.
		disconnect();
		mConnectionStatus = ConnectionStatus.Connecting;
		
		String base64EncodedPublicKey =
				getFirstPart() +
				flipAndDecrement('h', 'e') + 
				getMiddlePart() +
				getLastPart();
		// the assembled key above is not used; the full key below is
		base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mIabHelper = new IabHelper(mContext, base64EncodedPublicKey);
		
		CarTunesApp.log(LogLevel.VERBOSE, "BillingManager.connectService()");
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mConnectionStatus = ConnectionStatus.Connected;
				} else {
					mConnectionStatus = ConnectionStatus.Error;
					CarTunesApp.log(LogLevel.ERROR, "BillingManager.startSetup(): FAILED (" + result + ")");
			}
				
				synchronized (BillingManager.this) {
					for (BillingListener listener : mListenerList) {
						listener.onConnectionStatusChange(result);
					}
				}
				
				if (result.isSuccess() && refreshAfterConnect) {
					// if connected AND waiting to refresh the catalog, refresh now.
					refreshCatalogInternal();
				}
			}
		});
	}
	
	/**
	 * Disconnect from Google Play.
	 */
	synchronized public void disconnect() {
		if (mIabHelper != null) {
			mIabHelper.dispose();
		}
		mIabHelper = null;
		mConnectionStatus = ConnectionStatus.Disconnected;
		isFetchingInventory = false;
	}

	/**
	 * Refresh the Billing catalog, connecting first if needed.
	 */
	synchronized public void refreshCatalog() {
		if (mIabHelper == null || mConnectionStatus != ConnectionStatus.Connected) {
			// at least kick off a connect if were not connected
			connect(true);
		} else {
			// connection is already there.  Go ahead and start the refresh (may already be doing it, too)
			refreshCatalogInternal();
		}
	}
	
	/**
	 * Fetch the latest inventory of items from Google Play.
	 */
	synchronized private void refreshCatalogInternal() {
		if (isFetchingInventory) {
			CarTunesApp.log(LogLevel.WARN, "BillingManager.refreshCatalog(): FAILED (Already Submitted)");
			return;
		} else if (mIabHelper == null || mConnectionStatus != ConnectionStatus.Connected) {
			CarTunesApp.log(LogLevel.WARN, "BillingManager.refreshCatalog(): Connection Status=%s", String.valueOf(mConnectionStatus));
			for (BillingListener listener : mListenerList) {
				listener.onInventoryRefreshFailed("Not Connected", -1);
			}
			return;
		}
		
		List<String> skuList = StoreCatalogDefinition.getFullSkuList();
		
		try {
			isFetchingInventory = true;
			mIabHelper.queryInventoryAsync(true, skuList, mInventoryListener);
		} catch (Exception e) {
			// any failure starting the query is treated as a connection error
			CarTunesApp.log(LogLevel.ERROR, "BillingManager.refreshCatalog(): FAILED", e);
			isFetchingInventory = false;
			mConnectionStatus = ConnectionStatus.Error;
			for (BillingListener listener : mListenerList) {
				listener.onInventoryRefreshFailed("Failed To Connect", -1);
			}
		}
	}
	
	public void buy(Activity activity, String sku) {
		CarTunesApp.log(LogLevel.INFO, "BillingManager.buy(sku=%s)", sku);
		
		mIabHelper.launchPurchaseFlow(
				activity,
				sku,
				RC_BILLING_REQUEST,
				mPurchaseFinishedListener,
				getPayload());
	}

	public void subscribe(Activity activity, String sku) {
		CarTunesApp.log(LogLevel.INFO, "BillingManager.subscribe(sku=%s)", sku);
		
		// look for upgradeable items
		List<String> existingSubscriptionSkuList = getCatalog().getCurrentSubscriptions();
		
		mIabHelper.launchPurchaseFlow(
				activity,
				sku,
				"subs",
				existingSubscriptionSkuList,
				RC_BILLING_REQUEST,
				mPurchaseFinishedListener,
				getPayload());
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// add the purchase regardless of whether success/fail.  just give a best effort on getting the latest data
			mStoreCatalog.addPurchase(purchase);
			
			// notify anyone who is listening
			for (BillingListener listener : mListenerList) {
				listener.onPurchaseFinished(result, purchase);
			}
		}
	};
	
	IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			isFetchingInventory = false;
			
			synchronized (BillingManager.this) {
				if (result.isFailure()) {
					CarTunesApp.log(LogLevel.ERROR, 
						"BillingManager.refreshCatalog(): FAILED (%s, %d)", result.getMessage(), result.getResponse());
					
					for (BillingListener listener : mListenerList) {
						listener.onInventoryRefreshFailed(result.getMessage(), result.getResponse());
					}
				} else {
					CarTunesApp.log(LogLevel.VERBOSE, "BillingManager.refreshCatalog(): SUCCESS");
					
					// pass updated data to store catalog
					mStoreCatalog.refreshInventory(inventory);
					mPluginManager.onInventoryRefresh(mStoreCatalog);
					
					for (BillingListener listener : mListenerList) {
						listener.onInventoryRefresh();
					}
				}
			}
		};
	};
	
	public void showConnectionError(Activity activity) {
		// show a modal error dialog, but only allow it if it hasnt been seen in the last minute
		if (mErrorDialogTimestamp == 0 || System.currentTimeMillis() - mErrorDialogTimestamp > 60000) {
			CarTunesApp.showMessage(activity, R.string.title, R.string.store_connect_error);
			mErrorDialogTimestamp = System.currentTimeMillis();
		}
	}
	
	public String getPayload() {
		return mContext.getString(R.string.title);
	}
	
	public static boolean verifyDeveloperPayload(Purchase p) {
		// the payload is read but not checked; every purchase is accepted
		p.getDeveloperPayload();
		return true;
	}
	
	/*
	 * The public key, broken apart into pieces.
	 */
	private String getFirstPart() {
		return "YOUR_PUBLIC_KEY_FIRST_PART";
	}
	
	private String getMiddlePart() {
		return "YOUR_PUBLIC_KEY_MIDDLE_PART";
	}
	
	private String getLastPart() {
		return "YOUR_PUBLIC_KEY_LAST_PART";
	}
	
	private String flipAndDecrement(char second, char first) {
		StringBuilder sb = new StringBuilder();
		sb.append((char)(first - 1));
		sb.append((char)(second - 1));
		return sb.toString();
	}
	
}
