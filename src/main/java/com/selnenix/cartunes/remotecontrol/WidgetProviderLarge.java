/*
 * The large home-screen widget, which takes its data from the app's large widget data.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.CarTunesApp;

public class WidgetProviderLarge extends WidgetProviderBase {

	@Override
	WidgetDataSource createWidgetData(Context context) {
		return CarTunesApp.getApp(context).getWidgets().getLargeWidgetData();
	}
}
