package com.selnenix.cartunes.albumart;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.lastfm.LastFmUtils;

import java.io.FileNotFoundException;
import java.net.URL;

/**
 * Finds album art: the media store's art for the album first, then Last.fm (LastFmUtils honours
 * the "downloadAlbumArt" setting). The image is loaded by the shared image loader into the
 * listener's ImageAware.
 */
public class AlbumArtLookupManager {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private static AlbumArtLookupManager sInstance;
    private final DisplayImageOptions mOptions;

    public static synchronized AlbumArtLookupManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlbumArtLookupManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private AlbumArtLookupManager(Context context) {
        // The image loader is process-wide; set it up once.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * The id is the track's id. The lookup runs in the background, in the listener's context; the
     * listener hears back on the main thread.
     */
    public void findAlbumArt(final MediaLibraryActivity.Type type, final long id, final String artist, final String album,
                             final AlbumArtListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Context context = listener.getContext();
                String uri = getStoreArtUri(context, getAlbumIdOfTrack(context, id));
                if (uri == null) {
                    try {
                        URL url = LastFmUtils.getArtworkURL(context, artist, album);
                        uri = (url != null) ? url.toString() : null;
                    } catch (LastFmUtils.NoResultsFoundException e) {
                        CarTunesApp.log(LogLevel.VERBOSE, "AlbumArtLookupManager: no Last.fm art for " + album);
                    }
                }
                return uri;
            }

            @Override
            protected void onPostExecute(String uri) {
                if (uri == null) {
                    listener.showDefaultArt();
                } else {
                    ImageLoader.getInstance().displayImage(uri, listener.getImageAware(), mOptions, listener);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static long getAlbumIdOfTrack(Context context, long trackId) {
        long albumId = -1;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(trackId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(0);
            }
            cursor.close();
        }
        return albumId;
    }

    /**
     * The store's art URI for the album, or null when it has none.
     */
    private static String getStoreArtUri(Context context, long albumId) {
        if (albumId < 0) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        try {
            IoUtils.closeSilently(context.getContentResolver().openInputStream(uri));
            return uri.toString();
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
