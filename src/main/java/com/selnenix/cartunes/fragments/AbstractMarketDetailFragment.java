/*
 * Base detail screen for one store item, with purchase handling shared by its subclasses.
 * newInstance picks a subclass by item type and passes the item through the "item" argument, which
 * onCreate reads back. Buy clicks set one target SKU and call submitPurchaseRequest; while
 * disconnected, that connects first and leaves needsPurchaseRequest set so the connection callback
 * sends the purchase. onResume and the billing callbacks reload the item from the catalog by SKU
 * and then call the subclass's refreshUI. The class also switches the window in and out of
 * immersive mode for previews, and holds a pager adapter for theme screenshots.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.IabResult;
import com.selnenix.cartunes.store.Purchase;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;
import com.selnenix.cartunes.themes.ThemeManager;

import java.util.List;

public abstract class AbstractMarketDetailFragment extends Fragment {

    protected CarTunesApp mCarTunesApp;
    protected BillingManager mBillingManager;

    StoreItem mStoreItem;
    String mSkuToBuy;
    String mSkuToSubscribe;
    /**
     * Set when a purchase is asked for before the billing connection exists, and cleared only when
     * the buy or subscribe call is actually made.
     */
    boolean needsPurchaseRequest = false;
    /**
     * True between hideSystemUI and showSystemUI; toggleFullScreen reads it to choose the
     * direction.
     */
    boolean isImmersize = false;

    /**
     * Checks run theme, then combo pack, then plugin, so the first matching flag picks the
     * subclass; an item matching none throws RuntimeException.
     */
    public static AbstractMarketDetailFragment newInstance(StoreItem item) {
        AbstractMarketDetailFragment fragment;
        if (item.isTheme()) {
            fragment = new MarketThemeFragment();
        } else if (item.isComboPack()) {
            fragment = new MarketPackageFragment();
        } else if (item.isPlugin()) {
            fragment = new MarketPluginFragment();
        } else {
            throw new RuntimeException("Unknown store item type");
        }
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        fragment.setArguments(args);
        fragment.setRetainInstance(false);
        return fragment;
    }


    /**
     * Called from onResume, after inventory refreshes, after successful purchases and on
     * connection failure, always after mStoreItem may have been replaced.
     */
    abstract void refreshUI();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCarTunesApp = (CarTunesApp)getContext().getApplicationContext();
        mBillingManager = mCarTunesApp.getBillingManager();
        // Registered once per creation and removed in onDestroy, not onStop, so callbacks can
        // still arrive between onStop's disconnect and destruction.
        mBillingManager.registerListener(mBillingListener);
        mStoreItem = (StoreItem)getArguments().getSerializable("item");
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, getClass().getSimpleName() + ".onCreate()");
    }

    @Override
    public void onStop() {
        super.onStop();
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, getClass().getSimpleName() + ".onStop()");
        mBillingManager.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, getClass().getSimpleName() + ".onDestroy()");
        mBillingManager.unregisterListener(mBillingListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshItem();
        refreshUI();
        // The catalog is refreshed only when needsRefresh(15) says so; its result comes back
        // through onInventoryRefresh, which redraws the screen again.
        if (mBillingManager.getCatalog().needsRefresh(15)) {
            mBillingManager.refreshCatalog();
        }
    }

    BillingManager.BillingListener mBillingListener = new BillingManager.BillingListener() {
        @Override
        public void onConnectionStatusChange(IabResult result) {
            CarTunesApp.log(CarTunesApp.LogLevel.INFO, "AbstractMarketDetailFragment.onConnectionStatusChange()");
            // needsPurchaseRequest is left untouched on failure, so a pending purchase is still
            // sent if a later connection succeeds.
            if (result.isFailure()) {
                refreshUI();
                mBillingManager.showConnectionError(getActivity());
            } else if (needsPurchaseRequest) {
                submitPurchaseRequest();
            }
        }

        @Override
        public void onInventoryRefresh() {
            CarTunesApp.log(CarTunesApp.LogLevel.INFO, "AbstractMarketDetailFragment.onInventoryRefresh()");
            refreshItem();
            refreshUI();
        }

        @Override
        public void onInventoryRefreshFailed(String cartunesMessage, int billingResponse) {
            CarTunesApp.showMessage(getActivity(), R.string.title, R.string.store_connect_error);
        }

        @Override
        public void onPurchaseFinished(IabResult result, Purchase info) {
            CarTunesApp.log(CarTunesApp.LogLevel.INFO, "AbstractMarketDetailFragment.onPurchaseFinished(result=" + result + ", purchase=" + info + ")");
            if (result.isFailure()) {
                CarTunesApp.showMessage(getActivity(), result.getMessage(), result.getDescription());
            } else {
                refreshItem();
                refreshUI();
            }

        }
    };

    View.OnClickListener mBuyButtonClick = new View.OnClickListener(){
        public void onClick(View v) {

            // Free or owned items are never purchased again: a theme is applied and the activity
            // restarted, a plugin opens its settings, and a combo pack opens the subscriptions
            // page.
            if (mStoreItem.isFree() || mStoreItem.isOwned()) {
                if (mStoreItem.isTheme()) {
                        ThemeManager.getInstance().setTheme(mStoreItem.getSku());
                        restartActivity();
                } else if (mStoreItem.isPlugin()) {
                    PluginManager.openSettings(getActivity(), (StoreCatalogDefinition.Plugin)mStoreItem.getItemDefinition());
                } else if (mStoreItem.isComboPack()) {
                    CarTunesApp.openSubscriptionsPage(mCarTunesApp);
                }
            } else {
                // if this is a combo pack, we make a subscription purchase
                if (mStoreItem.isComboPack()) {
                    mSkuToSubscribe = mStoreItem.getSku();
                    mSkuToBuy = null;
                } else {
                    mSkuToSubscribe = null;
                    mSkuToBuy = mStoreItem.getSku();
                }
                submitPurchaseRequest();
            }
        }
    };

    /**
     * If connected, it clears the pending flag and issues buy, or else subscribe, for whichever
     * SKU is set. Otherwise it marks the request pending and starts a connection, and
     * onConnectionStatusChange calls back here once connected.
     */
    private void submitPurchaseRequest() {
        if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Connected) {
            needsPurchaseRequest = false;
            if (mSkuToBuy != null) {
                mBillingManager.buy(getActivity(), mSkuToBuy);
            } else if (mSkuToSubscribe != null) {
                mBillingManager.subscribe(getActivity(), mSkuToSubscribe);
            }
        } else {
            needsPurchaseRequest = true;
            mBillingManager.connect(false);
        }
    }

    private void refreshItem() {
        // Swaps in the catalog's current object for the same SKU, so ownership, price and purchase
        // details reflect the latest inventory.
        mStoreItem = mBillingManager.getCatalog().getItem(mStoreItem.getSku());
    }

    View.OnClickListener mBuyThemePackClick = new View.OnClickListener(){
        public void onClick(View v) {
            // Buys the whole theme pack that contains this theme, as a one-time purchase rather
            // than a subscription.
            StoreCatalogDefinition.Theme themeDefinition = (StoreCatalogDefinition.Theme)mStoreItem.getItemDefinition();
            mSkuToSubscribe = null;
            mSkuToBuy = themeDefinition.getThemePack().getSku();
            submitPurchaseRequest();
        }
    };

    void toggleFullScreen() {
        if (isImmersize) {
            showSystemUI();
        } else {
            hideSystemUI();
        }
    }

    /**
     * Finishes the current activity and starts a new one of the same class with the item as the
     * "item" extra, so the screen is recreated after ThemeManager.setTheme; nothing happens once
     * the fragment is detached.
     */
    private void restartActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            Intent intent = new Intent();
            intent.setClass(activity, activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("item", mStoreItem);
            activity.startActivity(intent);
        }
    }

    private void hideSystemUI() {
        // Hide the nav bar and status bar
        Window window = getActivity().getWindow();
        // FLAG_FULLSCREEN on the window plus the decor-view flags hide both the status bar and the
        // navigation bar; SYSTEM_UI_FLAG_IMMERSIVE keeps them hidden while the user interacts with
        // the screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);

        isImmersize = true;
        Toast toast = Toast.makeText(getContext(), R.string.theme_exit_preview, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showSystemUI()
    {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Passing 0 clears every system UI flag set in hideSystemUI, bringing the bars back.
        window.getDecorView().setSystemUiVisibility(0);

        isImmersize = false;

    }

    /**
     * One page per StoreItem, each showing the item's image resource, with every page sending
     * clicks to the listener given at construction.
     */
    static class ThemePagerAdapter extends PagerAdapter {

        View.OnClickListener mClickListener;
        Context mContext;
        List<StoreItem> mThemes;

        ThemePagerAdapter(Context context, List<StoreItem> themes, View.OnClickListener clickListener) {
            mContext = context;
            mThemes = themes;
            mClickListener = clickListener;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            StoreItem item = mThemes.get(position);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.market_theme_screenshot, collection, false);
            layout.setOnClickListener(mClickListener);
            ImageView imageView = (ImageView) layout.findViewById(R.id.itemImage);
            imageView.setImageResource(item.getImageResourceId());
            // The inflated view is added to the container and returned as the page key, which is
            // why isViewFromObject can compare by identity.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return mThemes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            StoreItem item =  mThemes.get(position);
            return item.getName();
        }

        @Override
        public float getPageWidth(int position) {
            // 1f makes each page fill the whole pager width.
            return 1f;
        }

        public List<StoreItem> getThemes() {
            return mThemes;
        }
    }
}
