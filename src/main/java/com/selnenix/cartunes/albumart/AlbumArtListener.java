package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Receives the result of an album art lookup. The art is loaded into getImageAware(), or into
 * getImageView() when that is null; showDefaultArt() is called when no art is found.
 */
public interface AlbumArtListener extends ImageLoadingListener {
    Context getContext();

    ImageView getImageView();

    ImageAware getImageAware();

    void showDefaultArt();
}
