package com.selnenix.cartunes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SubMenu;

import com.selnenix.cartunes.engine.MediaPlaybackEngine;

import java.io.File;

/**
 * Reads from and writes to the device media store for the library, voice search and the engine.
 */
public class MusicUtils {

    /** Menu item ids that the album menu matches on. */
    private static final int PLAYLIST_SELECTED = 3;
    private static final int NEW_PLAYLIST = 4;

    /** Tracks added within this many weeks count as recently added. */
    private static final int RECENTLY_ADDED_WEEKS = 2;

    /**
     * @return the cursor, or null when the media store is missing
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Reads the first column of every row as an id and closes the cursor. A null cursor gives an
     * empty list.
     */
    private static long[] getSongList(Cursor cursor) {
        if (cursor == null) {
            return new long[0];
        }
        try {
            long[] list = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                list[i] = cursor.getLong(0);
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    /** @return the album's music ids in track order */
    public static long[] getSongListForAlbum(Context context, long albumId) {
        String where = MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        return getSongList(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, where, new String[]{String.valueOf(albumId)},
                MediaStore.Audio.Media.TRACK));
    }

    /** @return the playlist's track ids in play order */
    public static long[] getSongListForPlaylist(Context context, long playlistId) {
        return getSongList(query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER));
    }

    /** @return the genre's track ids by title */
    public static long[] getSongListForGenre(Context context, long genreId) {
        return getSongList(query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER));
    }

    /** @return the music added within the last RECENTLY_ADDED_WEEKS weeks, newest first */
    public static long[] getRecentlyAddedSongs(Context context) {
        long since = System.currentTimeMillis() / 1000 - RECENTLY_ADDED_WEEKS * 7 * 24 * 3600;
        String where = MediaStore.Audio.Media.DATE_ADDED + ">? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        return getSongList(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, where, new String[]{String.valueOf(since)},
                MediaStore.Audio.Media.DATE_ADDED + " DESC"));
    }

    /** Appends the tracks to the end of the playlist. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = getSongListForPlaylist(context, playlistId).length;
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
        }
        context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * Adds a "new playlist" item and one item per playlist, by name, whose intent carries the
     * playlist id as the long extra "playlist".
     */
    public static void makePlaylistMenu(Context context, SubMenu sub) {
        sub.add(0, NEW_PLAYLIST, 0, R.string.new_playlist);
        Cursor cursor = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Intent intent = new Intent();
                intent.putExtra("playlist", cursor.getLong(0));
                sub.add(0, PLAYLIST_SELECTED, 0, cursor.getString(1)).setIntent(intent);
            }
            cursor.close();
        }
    }

    /**
     * Takes the tracks out of the play queue, the media store and storage; a file left on
     * storage would come back with the next media scan.
     */
    public static void deleteTracks(Context context, long[] ids) {
        MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
        if (engine != null) {
            for (long id : ids) {
                engine.getController().removeTrack(id);
            }
        }

        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        where.append(")");

        Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, where.toString(), args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!new File(cursor.getString(0)).delete()) {
                    CarTunesApp.log(CarTunesApp.LogLevel.WARN, "MusicUtils.deleteTracks(): could not delete " + cursor.getString(0));
                }
            }
            cursor.close();
        }
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where.toString(), args);
    }
}
