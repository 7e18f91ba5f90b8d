/*
 * The simple home-screen widget. It takes its data from the app's simple widget data and hides the
 * info area on narrow widgets.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;

public class WidgetProviderSimple extends WidgetProviderBase {
	
	@Override
	WidgetDataSource createWidgetData(Context context) {
		return CarTunesApp.getApp(context).getWidgets().getSimpleWidgetData();
	}

	/**
	 * minWidth 150 is in the range 11 to 184, so the area is hidden; 0, the default when the key
	 * is missing, or 185 and above keep it visible.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void updateLayout(RemoteViews updateViews, Bundle appWidgetOptions) {
		// With no options there is no width to judge, so the info area stays shown.
		if (appWidgetOptions == null) {
			// no widget options available
			updateViews.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);
		} else {
			// hide the info area on narrow widgets
			int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
			if ((minWidth > 10) && (minWidth < 185)) {
				updateViews.setViewVisibility(R.id.appwidget_info_area, View.GONE);
			} else {
				updateViews.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);
			}
		}
	}
}
