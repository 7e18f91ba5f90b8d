/*
 * Handles broadcasts meant for a running playback engine. A widget update hands the widget ids to
 * the engine, and a kill request stops the service only when nothing is playing. Both are ignored
 * when no engine instance exists.
 */
package com.selnenix.cartunes.engine;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MediaAppWidgetProvider;

public class ServiceBroadcastReceiver extends BroadcastReceiver 
{
	
	public static final String KILL_SERVICE = "com.selnenix.cartunes.killmusicservice";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ServiceBroadcastReceiver.onReceive(), action="+intent.getAction());
		MediaPlaybackEngine mediaPlaybackEngine = MediaPlaybackEngine.getInstance();
		if (mediaPlaybackEngine != null)
		{
			if (MediaAppWidgetProvider.CMDAPPWIDGETUPDATE.equals(intent.getAction())) 
			{
				int ids[] = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				mediaPlaybackEngine.updateWidgets(ids);
            } 
            else if (KILL_SERVICE.equals(intent.getAction()))
            {            	
            	// A kill request while playing is dropped, so playback is never cut off by it.
            	if (mediaPlaybackEngine.getPlayState().isPlaying() == false)
            		mediaPlaybackEngine.stopService();
            }
		}
        
	}
	
}
