/*
 * Builds the media-style playback notification from the engine's now-playing track and posts it,
 * either through the engine's foreground start or directly to the NotificationManager.
 * refreshNotification is the main path: it reads the track, reapplies the theme and custom-layout
 * preference, fills the builder and both Widget layouts, picks album art and, for a new album,
 * starts an asynchronous lookup whose listener later sets the art and resubmits. These calls share
 * the current track, the art bitmap with its default flag, the last album id and the custom-layout
 * flag. Every submit ends by pushing metadata and art to MyMediaSession.
 */
package com.selnenix.cartunes.remotecontrol;

import static com.selnenix.cartunes.CarTunesApp.log;
import static com.selnenix.cartunes.CarTunesApp.sendException;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;

import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.albumart.AlbumArtListener;
import com.selnenix.cartunes.albumart.AlbumArtLookupManager;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.themes.WidgetTheme;
import com.selnenix.cartunes.themes.WidgetType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

public class PlaybackNotification {
    /**
     * One id for both the foreground start and the direct notify, so each post replaces the
     * previous notification.
     */
    public static final int NOTIFICATION_ID = 333;

    /**
     * The small layout becomes the custom content view; the large one is attached as the expanded
     * view only on Jelly Bean and later with the custom layout enabled.
     */
    private Widget mSmallNotification;
    private Widget mLargeNotification;
    private WidgetTheme mWidgetTheme;

    private Context mApplicationContext;
    private MediaPlaybackEngine mMediaPlaybackEngine;
    private MyMediaSession mMyMediaSession;

    private NotificationCompat.MediaStyle mMediaStyle;
    private TrackInfo mTrackInfo;
    private Bitmap mAlbumArt;
    /**
     * True while mAlbumArt holds the default art, which shows without the real art's logo.
     */
    private boolean mDefaultAlbumArt;
    /**
     * -1 before any track, so the first refresh with a non-negative album id counts as a new
     * album.
     */
    private long mPrevAlbumId = -1;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Starts false while the preference defaults to true, so the first applyStylePreferences call
     * sees a change.
     */
    private boolean mUseCustomNotification;

    public PlaybackNotification(Context context, MediaPlaybackEngine mediaPlaybackEngine, MyMediaSession myMediaSession) {
        mApplicationContext = context.getApplicationContext();
        mMediaPlaybackEngine = mediaPlaybackEngine;
        mMyMediaSession = myMediaSession;
        // The builder takes the session token now, which is null if MyMediaSession.register() has
        // not run yet; refreshNotification sets the token again each time.
        initRemoteViews();
        initNotificationBuilder();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // SharedPreferences holds change listeners weakly, so the listener is kept in a field to
        // stay registered.
        settings.registerOnSharedPreferenceChangeListener(mPreferencesListener);
    }

    private void initNotificationBuilder() {
        Context context = mApplicationContext;
        PendingIntent pauseIntent = Widget.getMediaEventIntent(context, MediaPlayerEvent.TOGGLE_PAUSE);
        PendingIntent prevIntent = Widget.getMediaEventIntent(context, MediaPlayerEvent.PREVIOUS);
        PendingIntent nextIntent = Widget.getMediaEventIntent(context, MediaPlayerEvent.NEXT);

        mNotificationBuilder = new NotificationCompat.Builder(context);

        mNotificationBuilder.setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(false)
                .setDeleteIntent(Widget.getDeleteIntent(context))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(Widget.getLaunchIntent(context))
                .addAction(R.drawable.prev, "", prevIntent)
                .addAction(R.drawable.play_pause, "", pauseIntent)
                .addAction(R.drawable.next, "", nextIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Compact indexes 1 and 2 refer to the actions in the order added above, prev 0,
        // play/pause 1, next 2, so the compact view shows play/pause and next.
        mMediaStyle = new NotificationCompat.MediaStyle()
                .setCancelButtonIntent(Widget.getDeleteIntent(mApplicationContext))
                .setShowCancelButton(true)
                .setShowActionsInCompactView(1, 2)
                .setMediaSession(mMyMediaSession.getSessionToken());
        mNotificationBuilder.setStyle(mMediaStyle);
    }

    private void initRemoteViews() {
        mSmallNotification = new Widget(mApplicationContext, WidgetType.Notify, R.layout.notification_layout);
        mLargeNotification = new Widget(mApplicationContext, WidgetType.Notify, R.layout.notification_layout_large);
    }

    /**
     * While a track is set, this resends the meta-changed broadcast with the current position; the
     * notification is reposted with a progress bar only when hasNotificationProgress allows it.
     */
    public void updateNotificationProgress() {
        if (mTrackInfo != null) {
            if (hasNotificationProgress()) {
                int songDuration = (int) mTrackInfo.getDuration();
                int progress = (int) mMediaPlaybackEngine.getNowPlaying().position();
                mNotificationBuilder.setProgress(songDuration, progress, false);

                Notification notification = mNotificationBuilder.build();
                NotificationManager mNotifyMgr =
                        (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(NOTIFICATION_ID, notification);
            }
            mMyMediaSession.sendMetaDataBroadcast(MyMediaSession.AVRCP_META_CHANGED);
        }
    }

    public void refreshNotification() {
        mTrackInfo = mMediaPlaybackEngine.getNowPlaying().getTrackInfo();
        // With no track info, no builder field is touched and nothing is posted.
        if (mTrackInfo == null) {
            // Make sure service is stopped
            mMediaPlaybackEngine.moveServiceToIdle(true);
        } else {
            long albumid = mTrackInfo.getAlbumId();
            long audioid = mTrackInfo.getTrackId();
            // For example, after album 7 a further track from album 7 is not new and keeps its
            // art, while album 9 is new; a negative id always counts as new, so such tracks look
            // up art on every refresh.
            boolean isNewAlbum = (mPrevAlbumId != albumid) || (albumid < 0);
            int songDuration = (int) mTrackInfo.getDuration();
            int progress = (int) mMediaPlaybackEngine.getNowPlaying().position();

            // Must run before the art step: a true result means the theme or layout mode changed
            // and the widgets need their art set again.
            boolean isNewInstance = applyStylePreferences();

            mNotificationBuilder.setContentTitle(mTrackInfo.getTrackName())
                    .setContentText(mTrackInfo.getArtistPlusAlbumName())
                    .setProgress(songDuration, progress, false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(mMediaPlaybackEngine.isForeground());

            // Set on every refresh so that a token that was null at construction is picked up once
            // the session exists.
            mMediaStyle.setMediaSession(mMyMediaSession.getSessionToken());

            // Set remote views
            boolean isPlaying = mMediaPlaybackEngine.getPlayState().isPlaying();
            mSmallNotification.setTrackInfo(mTrackInfo, isPlaying);

            // The large layout is filled only under the same condition that attaches it in
            // submitNotification.
            if (mUseCustomNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mLargeNotification.setTrackInfo(mTrackInfo, isPlaying);
            }

            // Passing null when the stored art is the default makes setAlbumArt reload it with the
            // default flag, instead of marking the stored default bitmap as real art. For a new
            // album on an unchanged instance, the else branch puts default art in place until the
            // lookup returns.
            if (isNewInstance || !isNewAlbum) {
                // setTrackInfo rebuilt the views, so keep the album art unless the album is new

                setAlbumArt(mDefaultAlbumArt ? null : mAlbumArt, true);
            } else if (isNewAlbum) {
                // Need to set to default only once for a new album so that existing
                // album art can stay while the new is loading

                setAlbumArt(null, true);
            }

            // If a new album, look for new album art (even if a new instance).
            if (isNewAlbum) {
                // Look up album art (with callback)
                AlbumArtLookupManager
                        .getInstance(mApplicationContext)
                        .findAlbumArt(MediaLibraryActivity.Type.Track,
                                audioid,
                                mTrackInfo.getArtistName(),
                                mTrackInfo.getAlbumName(),
                                mAlbumArtListener);

                // Recorded after the lookup starts, so the next refresh of the same album skips
                // both the default art and the lookup.
                mPrevAlbumId = albumid;
            }

            // Posts even while art is still loading; the listener posts again when the bitmap
            // arrives.
            submitNotification();
        }
    }

    public void submitNotification() {
        log(LogLevel.VERBOSE, "PlaybackNotification.submitNotification(), foreground=" + mMediaPlaybackEngine.isForeground());

        // Just by default have it as ongoing if isForeground
        mNotificationBuilder.setOngoing(mMediaPlaybackEngine.isForeground());

        // The custom layout replaces the standard title, text and large icon; null brings them
        // back after the preference is turned off.
        mNotificationBuilder.setContent(mUseCustomNotification ? mSmallNotification.getRemoteViews() : null);

        // bigContentView is assigned on the built Notification, after build(), rather than on the
        // builder.
        Notification notification = mNotificationBuilder.build();

        if (mUseCustomNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = mLargeNotification.getRemoteViews();
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // In the foreground the service shows the notification; otherwise post it directly
        if (mMediaPlaybackEngine.isForeground()) {
            mMediaPlaybackEngine.startForeground(PlaybackNotification.NOTIFICATION_ID, notification);
        } else {
            mMediaPlaybackEngine.moveServiceToIdle(false);
            mNotifyMgr.notify(NOTIFICATION_ID, notification);
        }

        // This sends the intent with the updated data
        mMyMediaSession.notifyMetaData(mAlbumArt);
    }

    /**
     * Non-null art is stored and marked as real; null with defaultToAppIcon loads the default art
     * and marks it; null without the flag keeps the stored art and only reapplies the large icon.
     * The second Widget argument is true for real art and false for the default.
     */
    private void setAlbumArt(Bitmap albumArt, boolean defaultToAppIcon) {
        // Only set if album art exists, otherwise default to 'no cover art' icon
        if (albumArt != null) {
            mAlbumArt = albumArt;
            mDefaultAlbumArt = false;
            mSmallNotification.setAlbumArt(albumArt, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (mUseCustomNotification) {
                    mLargeNotification.setAlbumArt(mAlbumArt, true);
                }
            }
        } else if (defaultToAppIcon) {
            mAlbumArt = AlbumArtUtils.getDefaultRemoteViewsArt(mApplicationContext);
            mDefaultAlbumArt = true;
            mSmallNotification.setAlbumArt(mAlbumArt, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (mUseCustomNotification) {
                    mLargeNotification.setAlbumArt(mAlbumArt, false);
                }
            }
        }

        if (!mUseCustomNotification) {
            // In the standard layout the art becomes the large icon; custom layouts show it inside
            // the widgets instead.
            mNotificationBuilder.setLargeIcon(mAlbumArt);
        }
    }

    /**
     * Check current settings to see if they are 'new', and if so
     * prepare objects for the next notification.
     */
    private boolean applyStylePreferences() {
        // Returns true on the first call, because mWidgetTheme starts null, and afterwards
        // whenever the preference or the theme manager's widget theme differs from the stored one;
        // only then are the widgets rethemed and the accent color reset.
        boolean changed = false;

        // Check theme and setting
        ThemeManager themeManager = ThemeManager.getInstance();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        boolean useCustomNotification = settings.getBoolean("useCustomNotification", true);
        boolean newTheme = !(mWidgetTheme != null && mWidgetTheme.equals(themeManager.getWidgetTheme()));

        // If anything changed, reset objects
        if (useCustomNotification != mUseCustomNotification || newTheme) {
            mUseCustomNotification = useCustomNotification;
            mWidgetTheme = themeManager.getWidgetTheme();

            mSmallNotification.setTheme(mWidgetTheme);
            mLargeNotification.setTheme(mWidgetTheme);

            int accentColor = themeManager.getThemeColorValue(R.attr.colorAccent, R.color.accent, true);
            mNotificationBuilder.setColor(accentColor);

            changed = true;
        }

        return changed;
    }

    // Listen for preference changes
    SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the custom-layout key triggers a refresh here; theme changes are picked
                    // up on the next refreshNotification through applyStylePreferences.
                    if ("useCustomNotification".equals(key)) {
                        // This is reflected in how the notification is built.
                        // Force a recreation of the notification style.
                        refreshNotification();
                    }
                }
            };

    AlbumArtListener mAlbumArtListener = new AlbumArtListener() {
        // Created on first request and reused by later lookups.
        NonViewAware mImageAware;

        @Override
        public Context getContext() {
            return mApplicationContext;
        }

        @Override
        public ImageView getImageView() {
            // Not needed for notification art
            return null;
        }

        @Override
        public void showDefaultArt() {
            // Do nothing - default is displayed on 'null' art provided in setAlbumArt()
        }

        @Override
        public ImageAware getImageAware() {
            if (mImageAware == null) {
                // Image aware needs to have a width and height; use a square of the remote views art height.

                int notificationBitmapSize = AlbumArtUtils.getRemoteViewsArtHeight(mApplicationContext);
                // Square, cropped target: if the remote views art height is 128 pixels, the image
                // is loaded at 128 by 128.
                mImageAware = new NonViewAware(new ImageSize(notificationBitmapSize, notificationBitmapSize), ViewScaleType.CROP);
            }

            return mImageAware;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            log(LogLevel.DEBUG, "PlaybackNotification.mAlbumArtListener.onLoadingComplete()");
            // A null image leaves the art already set in place, which is the default for a new
            // album.
            if (loadedImage != null) {
                try {
                    // The bitmap is known to be non-null here, so the defaultToAppIcon argument is
                    // never consulted.
                    setAlbumArt(loadedImage, false);
                    submitNotification();
                } catch (Exception e) {
                    // Exceptions from setting the art or posting are passed to sendException
                    // instead of propagating into the image loader's callback.
                    sendException(e);
                }
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            log(LogLevel.DEBUG, "PlaybackNotification.mAlbumArtListener.onLoadingStarted()");
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // "null" is set in setAlbumArt(), so a failure gets the default image.
            log(LogLevel.DEBUG, "PlaybackNotification.mAlbumArtListener.onLoadingFailed(): " + failReason.toString());
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            log(LogLevel.DEBUG, "PlaybackNotification.mAlbumArtListener.onLoadingCancelled(), view=" + view);
        }
    };

    // Progress in the notification is not supported
    private boolean hasNotificationProgress() {
        return false;
    }
}
