/*
 * Builds and refreshes the RemoteViews shown by the home-screen widget and the playback
 * notification. The constructor inflates the layout and wires every button to a PendingIntent.
 * setTheme rebuilds the views and paints icons, dividers, background and text colours from a
 * WidgetTheme. setTrackInfo reapplies the current theme, which rebuilds the views, before writing
 * the play/pause icon, track text and close-button visibility. Because of that rebuild,
 * setAlbumArt must be called after setTrackInfo, or the art is dropped.
 */
package com.selnenix.cartunes.remotecontrol;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.engine.ServiceBroadcastReceiver;
import com.selnenix.cartunes.themes.IconSet;
import com.selnenix.cartunes.themes.WidgetTheme;
import com.selnenix.cartunes.themes.WidgetType;

/**
 * Represents an android app widget
 */
public class Widget
{
    /**
     * Replaced by every initLayout call, so anything set on the previous instance is lost unless
     * applied again.
     */
    private RemoteViews mViews;
    private Context mContext;
    private WidgetTheme mWidgetTheme;
    private WidgetType mWidgetType;
    private int mLayout;

    /**
     * layoutRes is a layout resource id; widgetType decides which icon set and background rules
     * setTheme uses.
     */
    public Widget(Context context, WidgetType widgetType, int layoutRes)
    {
        mContext = context;
        mWidgetType = widgetType;
        mLayout = layoutRes;
        initLayout();
    }

    public RemoteViews getRemoteViews()
    {
        return mViews;
    }

    /**
     * Creates a fresh RemoteViews and links its buttons, so a rebuilt layout stays clickable.
     */
    private RemoteViews initLayout()
    {
        mViews = new RemoteViews(
                mContext.getPackageName(), mLayout);
        linkButtons(mContext, mViews);
        return mViews;
    }

    /**
     * Static so callers holding their own RemoteViews can wire the same click targets; every
     * PendingIntent here uses request code 0 and no flags.
     */
    public static void linkButtons(Context context, RemoteViews views)
    {
        // Connect up various buttons and touch events
        views.setOnClickPendingIntent(R.id.appwidget_info_area,
                getLaunchIntent(context));
        views.setOnClickPendingIntent(R.id.control_play,
                getMediaEventIntent(context, MediaPlayerEvent.TOGGLE_PAUSE));
        views.setOnClickPendingIntent(R.id.control_prev,
                getMediaEventIntent(context, MediaPlayerEvent.PREVIOUS));
        views.setOnClickPendingIntent(R.id.control_next,
                getMediaEventIntent(context, MediaPlayerEvent.NEXT));
        views.setOnClickPendingIntent(R.id.control_voicesearch,
                getVoiceSearchIntent(context));

        // Connect up the exit/close widget event
        ComponentName mediaPlaybackService = new ComponentName(context, MediaPlaybackService.class);
        // Builds the same explicit service intent that getMediaEventIntent builds for the EXIT
        // event.
        Intent serviceCreateIntent = new Intent(MediaPlayerEvent.EXIT.getIntentAction());
        serviceCreateIntent.setComponent(mediaPlaybackService);
        PendingIntent clickExitServiceIntent = PendingIntent.getService(context, 0, serviceCreateIntent, 0);
        views.setOnClickPendingIntent(R.id.notification_close, clickExitServiceIntent);
    }

    /**
     * Return an Intent to launch CarTunes
     */
    public static PendingIntent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward by finishing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Return a PendingIntent that asks the broadcast receiver to stop the music service
     */
    public static PendingIntent getDeleteIntent(Context context) {
        // Explicit broadcast to ServiceBroadcastReceiver carrying its KILL_SERVICE action.
        Intent widgetIntent = new Intent(context, ServiceBroadcastReceiver.class);
        widgetIntent.setAction(ServiceBroadcastReceiver.KILL_SERVICE);
        return PendingIntent.getBroadcast(context, 0, widgetIntent, 0);
    }

    /**
     * Return an Intent to launch voicesearch activity
     */
    public static PendingIntent getVoiceSearchIntent(Context context) {
        Intent speechIntent = new Intent(android.content.Intent.ACTION_SEARCH, null, context, VoiceSearch.class);
        // NEW_TASK is needed because the activity is started from outside any activity task.
        speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return PendingIntent.getActivity(context, 0, speechIntent, 0);
    }

    /**
     * Return a PendingIntent to start the music playback service and execute the specified
     * music player command.
     */
    public static PendingIntent getMediaEventIntent(Context context, MediaPlayerEvent event) {
        // The event's action string is what tells the pending intents apart, since component,
        // request code and flags are the same for each.
        ComponentName mediaPlaybackService = new ComponentName(context, MediaPlaybackService.class);
        Intent serviceCreateIntent = new Intent(event.getIntentAction());
        serviceCreateIntent.setComponent(mediaPlaybackService);
        return PendingIntent.getService(context, 0, serviceCreateIntent, 0);
    }

    /**
     * A null theme is stored but leaves the current views untouched; a non-null theme discards
     * them and starts from a fresh layout.
     */
    public void setTheme(WidgetTheme theme)
    {
        this.mWidgetTheme = theme;

        if (theme != null)
        {
            RemoteViews views = initLayout();

            views.setImageViewBitmap(R.id.control_voicesearch,
                    theme.getIcon(mWidgetType, IconSet.Icon.Voice));
            views.setImageViewBitmap(R.id.control_prev,
                    theme.getIcon(mWidgetType, IconSet.Icon.Previous));
            views.setImageViewBitmap(R.id.control_next,
                    theme.getIcon(mWidgetType, IconSet.Icon.Next));


            views.setInt(R.id.divider1, "setBackgroundColor", theme.dividerColor);
            views.setInt(R.id.divider2, "setBackgroundColor", theme.dividerColor);
            views.setInt(R.id.divider3, "setBackgroundColor", theme.dividerColor);

            // A HomeWidget background image is set only when the theme gives a positive resource
            // id; Notify always gets a solid container colour; Player gets neither.
            if (mWidgetType == WidgetType.HomeWidget &&
                    theme.widgetBackgroundId > 0)
            {
                views.setImageViewResource(R.id.background, theme.widgetBackgroundId);
            }
            else if (mWidgetType == WidgetType.Notify)
            {
                views.setInt(R.id.container, "setBackgroundColor", theme.notificationBackground);
            }
            views.setTextColor(R.id.trackname, theme.primaryTextColor);
            views.setTextColor(R.id.albumname, theme.secondaryTextColor);
            views.setTextColor(R.id.artistname, theme.secondaryTextColor);
        }
    }

    public WidgetTheme getTheme()
    {
        return mWidgetTheme;
    }


    // Update the multi_view Views with albumart Bitmap
    public void setAlbumArt(Bitmap albumArtBitmap, boolean showCarTunesLogo)
    {
        // GONE rather than INVISIBLE, so the hidden logo takes no layout space.
        mViews.setViewVisibility(R.id.logo, (showCarTunesLogo) ? View.VISIBLE:View.GONE);
        mViews.setImageViewBitmap(R.id.icon, albumArtBitmap);
    }

    // Update the multi_view Views with trackinfo and playback state
    public void setTrackInfo(TrackInfo trackInfo, boolean isPlaying)
    {
        // Rebuilds the views with the theme applied again, since a rebuild drops it
        setTheme(mWidgetTheme);
        // With a theme, setTheme has just rebuilt mViews; without one, the layout is rebuilt here
        // so each call starts clean.
        RemoteViews views = (mWidgetTheme != null) ? mViews : initLayout();

        if (mWidgetTheme != null)
        {
            IconSet.Icon playPauseIcon = (isPlaying) ?
                    IconSet.Icon.Pause : IconSet.Icon.Play;
            views.setImageViewBitmap(R.id.control_play,
                    mWidgetTheme.getIcon(mWidgetType, playPauseIcon));
        }
        else
        {
            // With no theme, falls back to the fixed ring play/pause drawable whatever the playing
            // state.
            views.setImageViewResource(R.id.control_play,
                    R.drawable.buttons_play_pause_ring);
        }

        if (trackInfo != null)
        {
            views.setTextViewText(R.id.trackname, trackInfo.getTrackName());
            views.setTextViewText(R.id.albumname, trackInfo.getAlbumDisplayName());
            views.setTextViewText(R.id.artistname, trackInfo.getArtistDisplayName());
        }
        else
        {
            //No song info, show a welcome message instead
            String welcomeText = mContext.getString(R.string.widget_welcome_text);
            String welcomeText2 = mContext.getString(R.string.widget_welcome_text2);
            views.setTextViewText(R.id.trackname, welcomeText);
            // Clearing the album line leaves only the two welcome strings visible.
            views.setTextViewText(R.id.albumname, null);
            views.setTextViewText(R.id.artistname, welcomeText2);
        }

        // The close button shows only when the service is not in use and the device is older than
        // Jelly Bean; on Jelly Bean and later it is always hidden.
        boolean serviceIsFinished = !MediaPlaybackService.isServiceInUse()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        views.setViewVisibility(R.id.notification_close,
                (serviceIsFinished) ? View.VISIBLE : View.GONE);
    }

}
