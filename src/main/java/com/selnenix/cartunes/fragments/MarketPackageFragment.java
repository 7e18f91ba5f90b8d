/*
 * Detail screen for a combo pack, which is sold as a subscription. refreshUI fills the title, then
 * either a status message or a subscribe/manage button depending on price, ownership and
 * connection state. It also shows a receipt when purchase details exist, builds a bulleted
 * description of what the pack includes, and loads the pack's themes into a row. Tapping a theme
 * enters immersive mode and fades in a full-screen pager of the pack's themes; tapping a page
 * fades it out and leaves immersive mode. System UI visibility changes make the pager redraw by
 * jumping one page away and back.
 */
package com.selnenix.cartunes.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.data.AbstractInventoryAdapter;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.Purchase;
import com.selnenix.cartunes.store.SkuDetails;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;
import com.selnenix.cartunes.view.MarketRow;

import java.text.DateFormat;
import java.util.List;

public class MarketPackageFragment extends AbstractMarketDetailFragment {

    TextView mTitleText;
    TextView mStatusText;
    TextView mDescription;
    TextView mReceiptTitle;
    TextView mReceiptText;
    MarketRow mThemesRow;
    Button mButton;
    ScrollView mScrollView;
    ViewPager mFullScreenViewPager;
    View mFullScreenContainer;

    ThemePagerAdapter mThemePagerAdapter;

    /**
     * The row's click position is passed straight to the full-screen pager as the page index.
     */
    AbstractInventoryAdapter.InventoryClickHandler mThemeClickHandler = new AbstractInventoryAdapter.InventoryClickHandler() {
        @Override
        public void onInventoryClick(int position, StoreItem storeItem) {
            // Entering full screen here and leaving it in mFullScreenExitListener keeps each enter
            // paired with one exit, since both go through the same toggle.
            toggleFullScreen();

            // The adapter is built on the first tap and then reused; its theme list comes from the
            // catalog's included themes for this pack.
            if (mThemePagerAdapter == null) {
                StoreCatalogDefinition.ComboPack packListingDefinition = (StoreCatalogDefinition.ComboPack)mStoreItem.getItemDefinition();
                BillingManager billingManager = CarTunesApp.getApplication(getContext()).getBillingManager();
                List<StoreItem> themeList = billingManager.getCatalog().getIncludedThemes(packListingDefinition);
                mThemePagerAdapter = new ThemePagerAdapter(getContext(), themeList, mFullScreenExitListener);
                mFullScreenViewPager.setAdapter(mThemePagerAdapter);
            }
            mFullScreenViewPager.setCurrentItem(position);

            // Set the content view to 0% opacity but visible, so that it is visible
            // (but fully transparent) during the animation.
            mFullScreenContainer.setAlpha(0f);
            mFullScreenContainer.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            mFullScreenContainer.animate().alpha(1f).setDuration(400).setListener(null);
        }
    };

    View.OnClickListener mFullScreenExitListener = new View.OnClickListener(){
        public void onClick(View v) {
            // Hide the content view.
            // Animate the full screen view to 0% opacity. After the animation ends, set its visibility to GONE
            mFullScreenContainer.animate().alpha(0f).setDuration(400).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The container stays visible during the fade and is only set to GONE
                            // once the animation ends, and immersive mode is left at that point.
                            mFullScreenContainer.setVisibility(View.GONE);
                            toggleFullScreen();
                        }
                    });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.market_pack_detail, container, false);

        // setup Toolbar
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.my_toolbar);
        // The toolbar is set up in onCreateView because it lives in this fragment's own layout.
        GenericActivity.setToolbar((AppCompatActivity)getActivity(), toolbar, false);

        mTitleText = (TextView)rootView.findViewById(R.id.main_title);
        mDescription = (TextView)rootView.findViewById(R.id.descriptionText);
        mReceiptTitle = (TextView)rootView.findViewById(R.id.receipt_title);
        mReceiptText = (TextView)rootView.findViewById(R.id.receipt_text);
        mThemesRow = (MarketRow) rootView.findViewById(R.id.themesRow);
        mStatusText = (TextView)rootView.findViewById(R.id.statusText);
        mButton = (Button)rootView.findViewById(R.id.button);
        mScrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        mFullScreenViewPager = (ViewPager)rootView.findViewById(R.id.fullScreenViewPager);
        mFullScreenContainer = rootView.findViewById(R.id.fullScreenContainer);

        // This uses the base class handler, which for an unowned pack sets mSkuToSubscribe and
        // starts a subscription purchase.
        mButton.setOnClickListener(mBuyButtonClick);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        final View decorView = activity.getWindow().getDecorView();
        // Set on the activity's decor view, so this runs on every system UI visibility change
        // while the fragment's views exist.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int currentPosition = mFullScreenViewPager.getCurrentItem();
                decorView.requestLayout();
                decorView.invalidate();
                if (mThemePagerAdapter != null && mThemePagerAdapter.getCount() > 0) {
                    // invalidate the current views by swapping out a different view page
                    // keeping the current position as the last one in view
                    if (currentPosition > 0) {
                        mFullScreenViewPager.setCurrentItem(currentPosition-1, false);
                        mFullScreenViewPager.setCurrentItem(currentPosition, false);
                    } else {
                        mFullScreenViewPager.setCurrentItem(1, false);
                        mFullScreenViewPager.setCurrentItem(currentPosition, false);
                    }
                }
            }
        });
    }

    @Override
    void refreshUI() {

        StoreCatalogDefinition.ComboPack packListingDefinition = (StoreCatalogDefinition.ComboPack)mStoreItem.getItemDefinition();
        SkuDetails skuDetails = mStoreItem.getSkuDetails();

        mTitleText.setText(mStoreItem.getName());

        // Order matters: an unowned paid pack whose SKU details have loaded gets the subscribe
        // button with its price. Without details the text reflects the connection, so an unowned
        // pack with null details while Connecting shows "connecting", while Error shows "store
        // offline", and otherwise "not found".
        if (!mStoreItem.isFree() && !mStoreItem.isOwned() && skuDetails != null) {
            String price = mStoreItem.getSubscriptionPrice(getResources());
            showButton(getString(R.string.market_subscribe_button,price));
        } else if (mStoreItem.isFree()) {
            showText(R.string.market_free);
        } else if (mStoreItem.isOwned()) {
            showButton(R.string.market_manage_subscriptions);
        } else if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Connecting) {
            showText(R.string.connecting);
        } else if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Error) {
            showText(R.string.store_offline);
        } else{
            showText(R.string.market_item_not_found);
        }

        // show the receipt area
        if (mStoreItem.getPurchaseDetails() != null) {
            showReceipt();
        } else {
            mReceiptTitle.setVisibility(View.GONE);
            mReceiptText.setVisibility(View.GONE);
        }

        // The included plugins are fetched here so their names can be listed as bullets after the
        // theme count.
        BillingManager billingManager = CarTunesApp.getApplication(getContext()).getBillingManager();
        List<StoreItem> plugins = billingManager.getCatalog().getIncludedPlugins(packListingDefinition);

        StringBuffer sb = new StringBuffer();
        // Only the Infinity pack gets the "plus" theme wording and the extra bullets for future
        // themes and future plugins.
        if (packListingDefinition == StoreCatalogDefinition.ComboPack.Infinity) {
            sb.append("\u2022 " + getString(R.string.market_pack_themes_plus, packListingDefinition.getThemeQty()));
            sb.append("\n\u2022 " + getString(R.string.market_pack_future_themes));
        } else {
            sb.append("\u2022 " + getString(R.string.market_pack_themes, packListingDefinition.getThemeQty()));
        }

        for (StoreItem plugin : plugins) {
            sb.append("\n\u2022 " + plugin.getName());
        }

        if (packListingDefinition == StoreCatalogDefinition.ComboPack.Infinity) {
            sb.append("\n\u2022 " + getString(R.string.market_pack_future_plugins));
        }

        // Each later bullet starts with a newline, so the text never ends with a stray line break;
        // trim removes any outer whitespace.
        mDescription.setText(sb.toString().trim());
        // The row is given the same click handler every time refreshUI runs, so theme taps always
        // open the full-screen pager.
        mThemesRow.showPackThemes(packListingDefinition, mThemeClickHandler);

        // make sure the title shown
        mScrollView.smoothScrollTo(0,0);
    }

    /**
     * The receipt is shown as a single formatted string: purchase date, order id, state and
     * whether the subscription auto-renews.
     */
    private void showReceipt() {
        mReceiptTitle.setVisibility(View.VISIBLE);
        mReceiptText.setVisibility(View.VISIBLE);

        Purchase purchase = mStoreItem.getPurchaseDetails();

        if (purchase != null) {
            int state = purchase.getPurchaseState();
            // Only the date part is shown, formatted in the device's default locale.
            String purchaseTime = DateFormat.getDateInstance().format(purchase.getPurchaseTime());
            String orderId = purchase.getOrderId();
            String autoRenewing = purchase.isAutoRenewing() ? getString(R.string.yes) : getString(R.string.no);

            // purchase states: 0 = purchased, 1 = canceled, 2 = refunded
            String stateStr = "";
            // Any state other than 0, 1 or 2 leaves stateStr empty, so the receipt shows a blank
            // state.
            if (state == 0) {
                stateStr = getString(R.string.market_purchased);
            } else if (state == 1) {
                stateStr = getString(R.string.market_canceled);
            } else if (state == 2) {
                stateStr = getString(R.string.market_refunded);
            }

            String receiptText = getString(R.string.market_receipt_details, purchaseTime, orderId, stateStr, autoRenewing);

            mReceiptText.setText(receiptText);
        } else {
            mReceiptText.setText( R.string.error);
        }
    }

    /**
     * The status text and the buy button are never shown together; this shows the text and hides
     * the button, and showButton does the opposite.
     */
    private void showText(int resourceStringId) {
        mStatusText.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.GONE);
        mStatusText.setText(resourceStringId);
    }

    private void showButton(int resourceStringId) {
        showButton(getString(resourceStringId));
    }

    private void showButton(String text) {
        mStatusText.setVisibility(View.GONE);
        mButton.setVisibility(View.VISIBLE);
        mButton.setText(text);
    }

}
