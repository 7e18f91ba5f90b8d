package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Album art helpers for remote views (notification and widget).
 */
public class AlbumArtUtils {

    /**
     * The app icon stands for missing art.
     */
    public static Bitmap getDefaultRemoteViewsArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
    }

    /**
     * The platform's height for a notification's large icon, in pixels.
     */
    public static int getRemoteViewsArtHeight(Context context) {
        return context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    }
}
