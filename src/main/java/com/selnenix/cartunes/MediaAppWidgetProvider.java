/*
 * Receives home screen widget broadcasts and pushes the shared RemoteViews held by ThemeManager's
 * home widget to the AppWidgetManager. onUpdate pushes the current views, then broadcasts
 * CMDAPPWIDGETUPDATE to runtime-registered receivers so they can follow up. performUpdate is the
 * path for such refreshes: it applies the current widget theme and the playback engine's
 * now-playing track and play state before pushing. Size changes hide or show the info area based
 * on the widget's minimum width.
 */
package com.selnenix.cartunes;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.remotecontrol.Widget;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.themes.WidgetTheme;

public class MediaAppWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the follow-up broadcast sent by onUpdate; it carries the widget ids in
     * EXTRA_APPWIDGET_IDS.
     */
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";


    @Override
    public void onEnabled(Context context) {

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaAppWidgetProvider.onEnabled()");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaAppWidgetProvider.onDisbled()");
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaAppWidgetProvider.onDeleted()");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,"MediaAppWidgetProvider.onUpdate()");

        // Push the new state model to the UI (so that the view gets re-created)
        defaultAppWidget(context, appWidgetManager, appWidgetIds);

        // Notify registered receivers so they can follow up with an immediate update.
        Intent updateIntent = new Intent(CMDAPPWIDGETUPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so
        // receivers declared only in the manifest don't get this broadcast.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

        context.sendBroadcast(updateIntent);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaAppWidgetProvider.onAppWidgetOptionsChanged()");
        // The options bundle and partiallyUpdateAppWidget exist only from API 16, so older devices
        // skip the resize handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

            Widget widget = ThemeManager.getInstance().getHomeWidget();

            setViewDimensions(widget.getRemoteViews(), newOptions);

            // A partial update merges only the visibility change into the widget's current views
            // instead of replacing them.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget.getRemoteViews());
        }
    }

    /**
     * Widths from 11 to 184 dp hide the info area: e.g. a min width of 110 hides it and 250 shows
     * it. A missing width reads as 0 and, like null options, keeps the area visible.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setViewDimensions(RemoteViews remoteViews, Bundle newOptions) {
        if (newOptions == null) {
            remoteViews.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);
        } else {
            int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);

            if (width > 10 && width < 185) {
                remoteViews.setViewVisibility(R.id.appwidget_info_area, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);
            }
        }

    }



    private void defaultAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Widget widget = ThemeManager.getInstance().getHomeWidget();
        pushUpdate(context, appWidgetIds, widget);
    }

    //Utility method
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void pushUpdate(Context context, int[] appWidgetIds, Widget widget) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Per-widget sizing needs getAppWidgetOptions (API 16); with no ids, or on older versions,
        // one update goes to every instance of this provider.
        if (appWidgetIds != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            for (int appWidgetId : appWidgetIds) {

                Bundle options = manager.getAppWidgetOptions(appWidgetId);
                // The same RemoteViews object is re-sized just before each send, so each widget id
                // gets the visibility that matches its own width.
                setViewDimensions(widget.getRemoteViews(), options);

                manager.updateAppWidget(appWidgetId, widget.getRemoteViews());

            }
        } else {
            manager.updateAppWidget(new ComponentName(context, getClass()), widget.getRemoteViews());
        }
    }

    /**
     * True when at least one instance of this provider is placed; a null manager counts as none.
     */
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        if (appWidgetManager != null) {
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                    this.getClass()));
            if (appWidgetIds.length > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the current theme on the shared widget and pushes a full update when the widget's theme
     * is null or not equal to the current one. Then, if a playback engine exists, it applies the
     * engine's track and play state and pushes again.
     */
    public void performUpdate(Context context, int[] appWidgetIds) {

        WidgetTheme currentTheme = ThemeManager.getInstance().getWidgetTheme();

        Widget widget = ThemeManager.getInstance().getHomeWidget();
        widget.setTheme(currentTheme);

        //See if the theme is new.
        if (widget.getTheme() == null || !widget.getTheme().equals(currentTheme)) {
            //This is a new theme, so push a full creation update, then send it.
            pushUpdate(context, appWidgetIds, widget);
        }


        MediaPlaybackEngine mediaPlaybackEngine = MediaPlaybackEngine.getInstance();
        // Skipped when no engine exists; the push below still sends the views.
        if (mediaPlaybackEngine != null) {

            TrackInfo trackInfo = mediaPlaybackEngine.getNowPlaying().getTrackInfo();
            boolean playing = mediaPlaybackEngine.getPlayState().isPlaying();

            widget.setTrackInfo(trackInfo, playing);
        }

        pushUpdate(context, appWidgetIds, widget);

    }

}
