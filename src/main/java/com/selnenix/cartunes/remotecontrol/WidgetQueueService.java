package com.selnenix.cartunes.remotecontrol;

import android.content.Intent;
import android.widget.RemoteViewsService;

/*
 * Supplies the list items shown by the queue widget
 */

public class WidgetQueueService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each request builds a new factory with the application context and the request's intent.
		return new WidgetItemFactory(getApplicationContext(), intent);
	}
}
