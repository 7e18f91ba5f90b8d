package com.selnenix.cartunes.activities;

import android.support.v4.app.Fragment;

import com.selnenix.cartunes.fragments.MediaLibraryPagedFragment;

/**
 * The media library: artist and album tabs under GenericActivity's toolbar and now-playing bar.
 */
public class MediaLibraryActivity extends GenericActivity {

    /**
     * Kinds of library item. The ordinals are the library fragments' loader ids.
     */
    public enum Type { Artist, Album, Track }

    @Override
    Fragment createSupportFragment() {
        return new MediaLibraryPagedFragment();
    }
}
