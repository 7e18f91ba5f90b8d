package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Receives the result of an album art lookup: the art is loaded into getImageAware(), and
 * showDefaultArt() is called when none is found. getImageView() is the view shown in, if any.
 */
public interface AlbumArtListener extends ImageLoadingListener {
    Context getContext();

    ImageView getImageView();

    ImageAware getImageAware();

    void showDefaultArt();
}
