/*
 * Hosts a ViewPager of child fragments whose tabs sit in the activity's SlidingTabLayout, and
 * remembers the last open tab. onViewCreated finds the pager and message views and picks a page
 * animation from the theme. onActivityCreated sets up the tabs and calls refreshPagerAdapter with
 * the tab index saved under getPrefKey, and onStop writes the current index back. Subclasses
 * provide the pager adapter, the preference key, and whether a loading message should be shown
 * over the pager.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.view.DepthPageTransformer;
import com.selnenix.cartunes.view.SlidingTabLayout;
import com.selnenix.cartunes.view.ZoomOutPageTransformer;

import java.util.List;

public abstract class AbstractPagedFragment extends Fragment implements ViewPager.OnPageChangeListener {

    CarTunesApp mApplicationContext;
    ViewPager mViewPager;
    View mMessageContainer;
    TextView mMessageContent;
    SlidingTabLayout mSlidingTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplicationContext = (CarTunesApp) getContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_fragment_viewpager, rootContainer, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mMessageContainer = view.findViewById(R.id.message_container);
        mMessageContent = (TextView) view.findViewById(R.id.message_content);

        // The theme attribute picks the page animation: 1 means zoom out, 2 means depth. Any other
        // value, including the default 0, sets no transformer.
        int animType = ThemeManager.getInstance().getThemeIntValue(R.attr.pagerAnimationType, 0);
        if (animType == 1) {
            mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        } else if (animType == 2) {
            mViewPager.setPageTransformer(true, new DepthPageTransformer());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tab strip belongs to the activity layout, not this fragment's view, so it is looked
        // up here, after the activity has been created.
        mSlidingTabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.tabs);

        final boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
        mSlidingTabLayout.setSelectedIndicatorColors(ThemeManager.getInstance().getThemeColorValue(R.attr.tabIndicatorColor, R.color.accent, true));
        // Even tab distribution is turned off in landscape.
        mSlidingTabLayout.setDistributeEvenly(!isLandscape);
        mSlidingTabLayout.setOnPageChangeListener(this);

        // The last viewed tab index, defaulting to the first tab when nothing has been saved yet.
        final int prevActiveTab = CarTunesApp.getPref(getContext(), getPrefKey(), 0);

        refreshPagerAdapter(prevActiveTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshLoadingMessage();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mViewPager != null) {
            // Saved on every stop so that the next onActivityCreated restores the same tab.
            // Skipped if the pager view was never created.
            CarTunesApp.setPref(getContext(), getPrefKey(), mViewPager.getCurrentItem());
        }
    }

    /**
     * Uses the views found in onViewCreated. While showLoadingMessage returns true, the container
     * shows the loading text; otherwise it is hidden.
     */
    void refreshLoadingMessage(){
        if(showLoadingMessage()) {
            mMessageContent.setText(R.string.loading);
            mMessageContainer.setVisibility(View.VISIBLE);
        }else{
            mMessageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Now possible different menu item for this page
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Rebuilds the pager from a fresh subclass adapter and selects selectedIndex only if the new
     * adapter has that page.
     */
    void refreshPagerAdapter(final int selectedIndex) {
        // Remove existing child fragments before supplying a new adapter
        List<Fragment> frags = getChildFragmentManager().getFragments();
        if (frags != null) {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            for (Fragment frag : frags) if (frag != null) trans.remove(frag);
            // Allowing state loss lets the removal be committed even after the fragment state has
            // been saved.
            trans.commitAllowingStateLoss();
        }

        FragmentPagerAdapter pagerAdapter = getFragmentPagerAdapter();
        mViewPager.setAdapter(pagerAdapter);
        // Visibility is rechecked because the subclass's loading state may have changed along with
        // the adapter.
        refreshLoadingMessage();

        // Restore the requested page if it is in range
        if (selectedIndex >= 0 && selectedIndex < pagerAdapter.getCount()) {
            // For example, a saved index of 4 with a three-page adapter fails the check, so the
            // pager stays on its default page.
            mViewPager.setCurrentItem(selectedIndex);
        }

        // This coordinates the Tabs with the ViewPager. Must refresh here for dynamic tab renames or rearranges.
        // This line must remain after adapter is supplied
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Recolors the menu icons to match the current theme after the menu is built.
        ThemeManager.getInstance().fixMenuIconColors(menu);
    }

    /**
     * Called on every refreshPagerAdapter, so it must return a new adapter each time.
     */
    abstract FragmentPagerAdapter getFragmentPagerAdapter();

    /**
     * Key under which this pager's selected tab index is stored in preferences, so each subclass
     * keeps its own.
     */
    abstract String getPrefKey();

    abstract boolean showLoadingMessage();
}
