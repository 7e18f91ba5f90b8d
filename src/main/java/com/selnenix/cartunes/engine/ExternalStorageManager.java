package com.selnenix.cartunes.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.selnenix.cartunes.MusicUtils;

/**
 * Knows which external storage is mounted, so a saved queue is only restored on the storage it
 * was saved for.
 */
public class ExternalStorageManager {

	private Context mContext;
	private int mCardId;

	private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Another card may have been inserted.
			mCardId = readCardId();
		}
	};

	ExternalStorageManager(Context context) {
		mContext = context;
		mCardId = readCardId();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		mContext.registerReceiver(mMountReceiver, filter);
	}

	void destroy() {
		mContext.unregisterReceiver(mMountReceiver);
	}

	/**
	 * @return the media store's id of the external storage's file system, -1 when the media
	 * store does not tell it
	 */
	public int getCardId() {
		return mCardId;
	}

	private int readCardId() {
		int id = -1;
		Cursor cursor = MusicUtils.query(mContext, Uri.parse("content://media/external/fs_id"), null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}
}
