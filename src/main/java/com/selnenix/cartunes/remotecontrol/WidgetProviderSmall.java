/*
 * The small home-screen widget, which takes its data from the app's small widget data.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.CarTunesApp;

public class WidgetProviderSmall extends WidgetProviderBase {

	@Override
	WidgetDataSource createWidgetData(Context context) {
		return CarTunesApp.getApp(context).getWidgets().getSmallWidgetData();
	}
}
