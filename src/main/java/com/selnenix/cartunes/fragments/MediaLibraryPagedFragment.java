package com.selnenix.cartunes.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.selnenix.cartunes.R;

/**
 * The media library's pages: artists as a list and albums as a grid.
 */
public class MediaLibraryPagedFragment extends AbstractPagedFragment {

    @Override
    FragmentPagerAdapter getFragmentPagerAdapter() {
        return new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? ArtistListFragment.newInstance(true) : AlbumListFragment.newInstance(false);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.library_tab_artists : R.string.library_tab_albums);
            }
        };
    }

    @Override
    String getPrefKey() {
        return "mediaLibraryTab";
    }

    @Override
    boolean showLoadingMessage() {
        // Each page loads its own cursor and shows its rows when they arrive.
        return false;
    }
}
