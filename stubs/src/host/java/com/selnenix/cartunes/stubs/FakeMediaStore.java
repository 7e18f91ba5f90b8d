/*
 * Serves a media store provider from an in-memory SQLite database filled from tracks.csv. Each uri
 * is routed through the ROUTES table to the table or view it reads and writes, and any id in the
 * uri is added as a filter. Track durations are handed to ShadowMediaPlayer, and album art is read
 * from cached files.
 */
package com.selnenix.cartunes.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media store (the ContentProvider behind authority "media"), for tests
 * and the start example. An in-memory SQLite database holds the audio table; albums, artists and
 * genre members (joined with the audio columns) are views over it, and playlists keep their members
 * as track ids, all under the store's own column names. install() registers it, fills it from
 * tracks.csv and tells ShadowMediaPlayer each track's duration.
 */
public class FakeMediaStore extends ContentProvider {

    private static final String AUDIO_COLUMNS = "_data TEXT, title TEXT, title_key TEXT, duration INTEGER, "
            + "track INTEGER, year INTEGER, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, "
            + "album_id INTEGER, album_key TEXT, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1";

    /** Per uri pattern: the table or view read, the column the uri's id filters, the table written. */
    private static final String[][] ROUTES = {
            {"*/audio/media", "audio", null, "audio"},
            {"*/audio/media/#", "audio", "_id", "audio"},
            {"*/audio/albums", "albums", null, null},
            {"*/audio/artists", "artists", null, null},
            {"*/audio/playlists", "audio_playlists", null, "audio_playlists"},
            {"*/audio/playlists/#/members", "audio_playlists_map", "playlist_id", "audio_playlists_map"},
            {"*/audio/genres", "audio_genres", null, "audio_genres"},
            {"*/audio/genres/#/members", "genre_members", "genre_id", "audio_genres_map"},
            {"*/fs_id", "fs_id", null, null},
            {"*/audio/albumart/#", null, null, null},
    };
    private static final int ALBUM_ART = ROUTES.length - 1;

    private static FakeMediaStore sInstance;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDb;

    public static FakeMediaStore install() {
        sInstance = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        sInstance.load();
        ShadowMediaPlayer.setMediaInfoProvider(sInstance::mediaInfo);
        return sInstance;
    }

    public static long idOf(String title) {
        return sInstance.idFor("SELECT _id FROM audio WHERE title = ?", title);
    }

    public static long albumIdOf(String album) {
        return sInstance.idFor("SELECT album_id FROM audio WHERE album = ?", album);
    }

    /** Stores a PNG as the album's art, served at content://media/external/audio/albumart/<albumId>. */
    public void setAlbumArt(long albumId, byte[] png) {
        File file = new File(getContext().getCacheDir(), "albumart" + albumId + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("_data", file.getPath());
        mDb.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public boolean onCreate() {
        for (int i = 0; i < ROUTES.length; i++) {
            mMatcher.addURI(MediaStore.AUTHORITY, ROUTES[i][0], i);
        }
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")");
        mDb.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        mDb.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
                + "date_added INTEGER, date_modified INTEGER)");
        mDb.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, "
                + "playlist_id INTEGER, play_order INTEGER)");
        mDb.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        mDb.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)");
        mDb.execSQL("CREATE VIEW albums AS SELECT audio.album_id AS _id, audio.album_id AS album_id, album, album_key, "
                + "artist, artist_id, artist_key, album_art._data AS album_art FROM audio "
                + "LEFT JOIN album_art ON album_art.album_id = audio.album_id WHERE is_music = 1 GROUP BY audio.album_id");
        // The id of the storage's file system, which the app saves with its queue.
        mDb.execSQL("CREATE VIEW fs_id AS SELECT 1 AS fsid");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
                + "COUNT(DISTINCT album_id) AS number_of_albums FROM audio "
                + "WHERE is_music = 1 GROUP BY artist_id");
        mDb.execSQL("CREATE VIEW genre_members AS SELECT a.*, m.audio_id AS audio_id, m.genre_id AS genre_id "
                + "FROM audio_genres_map m JOIN audio a ON a._id = m.audio_id");
        // As in the real store, members go with the track or playlist they belong to.
        mDb.execSQL("CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN "
                + "DELETE FROM audio_playlists_map WHERE audio_id = old._id; "
                + "DELETE FROM audio_genres_map WHERE audio_id = old._id; END");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] route = route(uri);
        Cursor cursor = mDb.query(route[1], projection, where(route, selection), args(uri, route, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        if (route[3] == null || "_id".equals(route[2])) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        values = new ContentValues(values);
        if (route[2] != null) {
            // A member row belongs to the playlist or genre its uri names.
            values.put(route[2], idIn(uri, route));
        }
        long id = mDb.insertOrThrow(route[3], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update fails here, unlike the platform's media provider, which updates rows of its
        // tables.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        int count = mDb.delete(writable(uri, route), where(route, selection), args(uri, route, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mMatcher.match(uri) != ALBUM_ART) {
            throw new FileNotFoundException(uri.toString());
        }
        try (Cursor c = mDb.rawQuery("SELECT _data FROM album_art WHERE album_id = ?", new String[] {uri.getLastPathSegment()})) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No album art for " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any uri, unlike the platform's media provider, which reports
        // types for its audio uris.
        return null;
    }

    private String[] route(Uri uri) {
        int match = mMatcher.match(uri);
        if (match < 0 || match == ALBUM_ART) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ROUTES[match];
    }

    /** The id a uri names: its last segment for an item, else the owner's id (".../playlists/3/members"). */
    private static String idIn(Uri uri, String[] route) {
        return "_id".equals(route[2]) ? uri.getLastPathSegment() : uri.getPathSegments().get(3);
    }

    private static String writable(Uri uri, String[] route) {
        if (route[3] == null) {
            throw new UnsupportedOperationException("Cannot change " + uri);
        }
        return route[3];
    }

    private static String where(String[] route, String selection) {
        return route[2] == null ? selection : DatabaseUtils.concatenateWhere(route[2] + " = ?", selection);
    }

    private static String[] args(Uri uri, String[] route, String[] selectionArgs) {
        if (route[2] == null) {
            return selectionArgs;
        }
        String[] id = {idIn(uri, route)};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private long idFor(String sql, String value) {
        try (Cursor c = mDb.rawQuery(sql, new String[] {value})) {
            if (!c.moveToFirst()) {
                throw new IllegalArgumentException("Not in the media store: " + value);
            }
            return c.getLong(0);
        }
    }

    /** The rows of tracks.csv: path|title|artist|album|track|year|duration_ms|genre. */
    static List<String[]> tracks() {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                FakeMediaStore.class.getResourceAsStream("/tracks.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\\|"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private void load() {
        List<String[]> rows = tracks();
        Map<String, Long> artists = new HashMap<>();
        Map<String, Long> albums = new HashMap<>();
        Map<String, Long> genres = new HashMap<>();
        // One day apart, the last row the newest, so "recently added" has an order.
        long dateAdded = System.currentTimeMillis() / 1000 - rows.size() * 86400L;
        for (String[] row : rows) {
            dateAdded += 86400;
            ContentValues values = new ContentValues();
            values.put("_data", row[0]);
            values.put("title", row[1]);
            values.put("title_key", MediaStore.Audio.keyFor(row[1]));
            values.put("artist", row[2]);
            values.put("artist_id", nextId(artists, row[2]));
            values.put("artist_key", MediaStore.Audio.keyFor(row[2]));
            values.put("album", row[3]);
            values.put("album_id", nextId(albums, row[3]));
            values.put("album_key", MediaStore.Audio.keyFor(row[3]));
            values.put("track", Integer.parseInt(row[4]));
            values.put("year", Integer.parseInt(row[5]));
            values.put("duration", Long.parseLong(row[6]));
            values.put("date_added", dateAdded);
            values.put("date_modified", dateAdded);
            long audioId = mDb.insertOrThrow("audio", null, values);
            if (!genres.containsKey(row[7])) {
                ContentValues genre = new ContentValues();
                genre.put("name", row[7]);
                genres.put(row[7], mDb.insertOrThrow("audio_genres", null, genre));
            }
            ContentValues member = new ContentValues();
            member.put("audio_id", audioId);
            member.put("genre_id", genres.get(row[7]));
            mDb.insertOrThrow("audio_genres_map", null, member);
        }
    }

    private static long nextId(Map<String, Long> ids, String name) {
        return ids.computeIfAbsent(name, n -> ids.size() + 1L);
    }

    /** The duration of the track a data source names, by path or by content uri. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try (Cursor c = mDb.rawQuery("SELECT _id, _data, duration FROM audio", null)) {
            while (c.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                if (source.equals(DataSource.toDataSource(c.getString(1))) || source.equals(DataSource.toDataSource(uri.toString()))) {
                    return new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
                }
            }
        }
        return new ShadowMediaPlayer.MediaInfo();
    }
}
