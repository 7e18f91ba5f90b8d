/*
 * Shows purchasable store items in a grid and starts a purchase when one is tapped. onCreate takes
 * the billing manager from the application object and registers a listener, which onDestroy
 * removes again. onCreateView builds the RecyclerView around the adapter a subclass returns from
 * createAdapter. A click reported by the adapter goes to buy along with a purchase-finished
 * callback. Both that callback and an inventory refresh from the billing manager call mAdapter,
 * which is only set in onCreateView.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.billing.BillingManager;
import com.selnenix.cartunes.billing.IabHelper;
import com.selnenix.cartunes.billing.IabResult;
import com.selnenix.cartunes.billing.Purchase;
import com.selnenix.cartunes.data.InventoryAdapter;
import com.selnenix.cartunes.data.StoreItem;
import com.selnenix.cartunes.utils.MediaLibraryDecorator;
import com.selnenix.cartunes.view.FastScroller;

public abstract class AbstractMarketFragment extends Fragment implements InventoryAdapter.InventoryClickHandler {

    protected InventoryAdapter mAdapter;
    protected BillingManager mBillingManager;

    protected CarTunesApp mCarTunesApp;
    FastScroller mFastScroller;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Registered in onCreate and unregistered in onDestroy. Only the inventory refresh is acted
     * on; refresh failures and connection changes are ignored here.
     */
    BillingManager.BillingListener mBillingListener = new BillingManager.BillingListener() {
        @Override
        public void onInventoryRefresh() {
            CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, AbstractMarketFragment.this.getClass().getSimpleName() + ".onInventoryRefresh()");
            mAdapter.refreshInventoryData();
        }

        @Override
        public void onInventoryRefreshFailed(String message, int response) {}

        @Override
        public void onConnectionStatusChange(IabResult result) {}
    };

    /**
     * On failure, shows the result's message and description over the activity. On success,
     * reloads the adapter's inventory so the bought item's new state appears.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "OnIabPurchaseFinishedListener - Purchase finished: " + result + ", purchase: " + info);
            if (result.isFailure()) {
                CarTunesApp.showMessage(getActivity(), result.getMessage(), result.getDescription());
            } else {
                mAdapter.refreshInventoryData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The billing manager is obtained from the application object rather than created by each
        // fragment.
        mCarTunesApp = (CarTunesApp) getContext().getApplicationContext();
        mBillingManager = mCarTunesApp.getBillingManager();
        mBillingManager.registerListener(mBillingListener);

        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, getClass().getSimpleName() + ".onAttach()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, getClass().getSimpleName() + ".onDestroy()");
        // Pairs with the registration in onCreate, so the manager stops calling into this fragment
        // once it is destroyed.
        mBillingManager.unregisterListener(mBillingListener);
    }

    @Override
    public void onInventoryClick(int pos, StoreItem item) { // implements InventoryClickHandler
        // Only the item's SKU is passed to buy; the outcome comes back through
        // mPurchaseFinishedListener.
        mBillingManager.buy(getActivity(), item.getSku(), mPurchaseFinishedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, getClass().getSimpleName() + ".onCreateView()");

        int layoutId = R.layout.recycler_view_with_fastscroller;
        // The column count comes from an integer resource, so it can differ by configuration.
        int cols = getResources().getInteger(R.integer.grid_layout_columns);

        View view = inflater.inflate(layoutId, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        mLayoutManager = new GridLayoutManager(getContext(), cols);
        mRecyclerView.setLayoutManager(mLayoutManager);

        int spacing = getResources().getDimensionPixelSize(R.dimen.media_library_spacing);
        // The spacing is in pixels from a dimension resource and is applied around items by the
        // decorator.
        mRecyclerView.addItemDecoration(new MediaLibraryDecorator(spacing));

        // A new adapter is created every time the view is built, replacing any earlier one held in
        // mAdapter.
        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // The fast scroller is linked to the grid only when the layout contains it.
        mFastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (mFastScroller != null) {
            mFastScroller.setRecyclerView(mRecyclerView);
        }

        mFastScroller.setSectionTitle(null);

        return view;
    }

    /**
     * Called from onCreateView each time the view is built. The returned adapter also receives the
     * billing refresh callbacks.
     */
    public abstract InventoryAdapter createAdapter();
}
