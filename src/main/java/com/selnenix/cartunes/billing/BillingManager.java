/*
 * Manages the in-app billing connection through an IabHelper and reports its events to registered
 * listeners. connect builds a fresh helper and starts its asynchronous setup. The setup callback
 * tells listeners the result and, if asked, calls refreshInventory. That queries two fixed SKUs,
 * and mInventoryListener stores the returned Inventory and notifies listeners. Every listener
 * callback runs while holding this manager's monitor. connect calls disconnect first, and
 * disconnect clears the listener set, so listeners registered before connect are dropped and must
 * register again afterwards.
 */
package com.selnenix.cartunes.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager {
    /**
     * Every callback runs inside a block synchronized on the manager. Failures that arise locally,
     * before any query is sent, report response code -1.
     */
    public interface BillingListener {
		public void onConnectionStatusChange(IabResult result); 
		public void onInventoryRefresh();
		public void onInventoryRefreshFailed(String message, int response);
    }
    
    /**
     * Passed as the request code when buy launches the purchase flow. The activity's result must
     * then be forwarded through handleActivityResult.
     */
    static final int RC_BILLING_REQUEST = 6006;
   
    /**
     * A set, so registering the same listener twice still yields one notification per event. It is
     * read and changed only under the manager's monitor.
     */
    final Set<BillingListener> mListenerList = new HashSet<BillingListener>();
    Context mContext;
    IabHelper mIabHelper;
    /**
     * Null until the first successful query. Each success replaces it, and a failure keeps the
     * previous value.
     */
    Inventory mInventory;
    /**
     * Set by the setup callback once setup finishes, whether or not it succeeded. disconnect
     * clears it.
     */
    boolean isConnected;
    
    /**
     * One shared callback serves every inventory query started by refreshInventory.
     */
    IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			synchronized (BillingManager.this) {
				if (result.isFailure()) {
					CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "BillingManager.refreshInventory(): FAILED (%s, %d)", result.getMessage(), result.getResponse());
					for (BillingListener listener : mListenerList) 
						listener.onInventoryRefreshFailed(result.getMessage(), result.getResponse());
				} else {
					CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "BillingManager.refreshInventory(): SUCCESS");
					mInventory = inventory;
					for (BillingListener listener : mListenerList) 
						listener.onInventoryRefresh();
				}
			}
		}
	};

    public BillingManager(Context context) {
    	mContext = context;
    }
    
    /**
     * Needs both a live helper and the flag, so this is false from disconnect until the next setup
     * callback.
     */
    public boolean isConnected() {
    	if (mIabHelper != null && isConnected) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * May return null if no query has succeeded yet.
     */
    public Inventory getInventory() {
    	return mInventory;
    }
   
    synchronized public void registerListener(BillingListener listener) {
    	mListenerList.add(listener);
    }
    
    synchronized public void unregisterListener(BillingListener listener) {
    	mListenerList.remove(listener);
    }
    
    /**
     * Returns false when there is no helper, so the caller can handle the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    	if (mIabHelper != null) {
    		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    	} else {
    		return false;
    	}
    }
    
    /**
     * Any previous helper and all listeners are discarded first. The refreshInventory flag only
     * takes effect if setup succeeds.
     */
    public void connect(final boolean refreshInventory) {
    	disconnect();
    	String base64EncodedPublicKey = flipAndDecrement('J', 'N');
    	base64EncodedPublicKey += getFirstPart();
    	base64EncodedPublicKey += "CvBSH5WTh2OMf5jRrber4mgvjyW6Fs2QXlKzJ1WK16cZpdi0IB1gtuGeeVU1BSs4UaYTjcyabz0mVEpFXgnIPBamljlxC7lZ4nzAGCQG6y";
    	base64EncodedPublicKey += getMiddlePart();
    	base64EncodedPublicKey += "mfjv4jt49p0/+x/guny/7KkPtAmeB2vvxpCxwtnWDHNNWSujLHfOlZHDrNBqMbtO7RMhjbsYLW6FJXAG2Bdu3d";
    	base64EncodedPublicKey += getLastPart();
    	base64EncodedPublicKey += flipAndDecrement('C', 'B');
    	base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt+mOHIx5UjZg4EfYj1U3NLmVezL5ZQXaG+IaxCFLDi/wiyh5EbDb6u/R2k5Obr/wB3uMAGnvLCdnFT00pLtJwRm5EnuiuxA1UE1wCgcjShv0FKdaWBek8fpcgDYBgKnei9lSx09Inyi/YHRWMnfA/4+FxnJRTQfD3ItU6QAuis579eA/TAOFfVZSi6aOy6Khvrn6OD6LigQ+Ur1GenIj2r4qslBjF0C0ICCZ9L/M9eVVnIB8+10cgOazKQY5q6D03Zf0nsF+9UxDWLWykGlHgX//89Y8NbidXZrsRsrXB2PbFVzjVQ2iqFvzxGNYEvgtBuun4sB8epZMDmsblyxnMQIDAQAB";
        mIabHelper = new IabHelper(mContext, base64EncodedPublicKey);
        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "BillingManager.connectService()");
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				
				isConnected = true;
				// Listeners are told the setup result, success or failure, before the inventory
				// refresh begins.
				synchronized (BillingManager.this) {
					for (BillingListener listener : mListenerList) {
						listener.onConnectionStatusChange(result);
					}
				}
				
				if (!result.isSuccess()) {
					CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "BillingManager.startSetup(): FAILED (" + result + ")");
				} else {
					if (refreshInventory)
						BillingManager.this.refreshInventory();
				}
			}	       
        });
    }

    /**
     * Clears the listeners along with the helper, so callers must re-register after any reconnect.
     */
    synchronized public void disconnect() {
    	mListenerList.clear();
    	if (mIabHelper != null) { 
    		mIabHelper.dispose(); 
    	}
    	mIabHelper = null;
    	isConnected = false;
    }

    /**
     * With no helper, listeners get a failure with response -1 right away and nothing is queried.
     */
    synchronized public void refreshInventory() {
    	if (mIabHelper == null) {
    		CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "BillingManager.refreshInventory(): FAILED (No Connection)");
			for (BillingListener listener : mListenerList) 
				listener.onInventoryRefreshFailed("Failed To Connect", -1);
    		return;
    	} 
    	
		List<String> skuList = new ArrayList<String>();
		skuList.add("test_theme_1");
		skuList.add("test_theme_2");
		
		try {
	    	mIabHelper.queryInventoryAsync(true, skuList, mInventoryListener);
		}  catch (IllegalStateException exception) {
    		CarTunesApp.log(CarTunesApp.LogLevel.ERROR, "BillingManager.refreshInventory(): FAILED", exception);
		} catch (Exception exception) {
    		CarTunesApp.log(CarTunesApp.LogLevel.ERROR, "BillingManager.refreshInventory(): FAILED", exception);
			for (BillingListener listener : mListenerList) 
				listener.onInventoryRefreshFailed("Failed To Connect", -1);
    	}
    }
    
    /**
     * Precondition: connect must have created the helper. The payload is the same fixed string on
     * every purchase.
     */
    public void buy(Activity activity, String sku, IabHelper.OnIabPurchaseFinishedListener purchaseListener) {
    	String payload = getPayload();
    	mIabHelper.launchPurchaseFlow(activity, sku, RC_BILLING_REQUEST, purchaseListener, payload); 
    }
    
    /**
     * A null purchase counts as not owned.
     */
    public boolean isOwned(Purchase purchase) {
    	if (purchase != null) {
    		return verifyDeveloperPayload(purchase);
    	} else {
    		return false;
    	}
    }
    
    public String getPayload() {
    	return mContext.getString(R.string.title);
    }
    
    public boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
    
    private String getFirstPart()  
    { 
        return "IBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqGWNM+w1vxK4E7JomRVu31t8Fq5vI2pT"; 
    } 

    private String getLastPart()  
    { 
        return "bLMPBC2y7NeGJE95B1JY8wkX8XYjyiJ5Qs5mpsrhoV2OIpBTuKEVtxVkj1nRCin40VC7AaHf5jwEwIDAQ";   
    } 

    private String getMiddlePart()  
    { 
        return "P41Ok8q+QFYm/WdE/uBmyo5o6YW7RSOt4yeREaPJD";  
    } 
    
    /**
     * Swaps the argument order and lowers each character by one. For example, ('b', 'd') returns
     * "ca".
     */
    private String flipAndDecrement(char second, char first) {
    	return "" + (char)(first-1) + (char)(second-1);
    }

}
