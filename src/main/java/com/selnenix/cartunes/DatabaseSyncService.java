/*
 * Copies music names incrementally from the platform MediaStore into the app's own normalized-name
 * database, running on the IntentService worker thread. run starts the service, and onHandleIntent
 * only logs the action and calls sync. sync queries the tracks added or modified since the stored
 * lastDatabaseUpdateTime and passes each artist, album and title through syncRow. syncRow adds a
 * row only when no row with the same normalized name and type exists, and sync then saves the new
 * timestamp.
 */
package com.selnenix.cartunes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.selnenix.cartunes.data.CustomDatabaseManager;
import com.selnenix.cartunes.utils.StringUtils;
import com.selnenix.cartunes.voice.DatabaseRowNormalized;

import java.util.Date;
import java.util.HashSet;

public class DatabaseSyncService extends IntentService {

    public DatabaseSyncService() {
        super("DatabaseSyncService");
    }

    /**
     * onHandleIntent only logs the action string; every start runs the same sync.
     */
    public static void run(Context context) {

        Intent serviceIntent = new Intent(context, DatabaseSyncService.class);
        serviceIntent.setAction("HOWDY!");
        context.startService(serviceIntent);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        String action = workIntent.getAction();
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DatabaseSyncService.onHandleIntent(), action=%s", action);

        sync();
    }

    private void sync() {

        //Open up the database for Read-Write..
        CustomDatabaseManager dbManager = new CustomDatabaseManager(this);
        // If the database can't be opened, the error goes to Mint and the method returns before
        // any timestamp is saved, so the next run retries the same time window.
        try {
            dbManager.open();
        } catch (SQLiteException e) {
            CarTunesApp.sendException(e);
            return;
        }

        int newTrackCount = 0;
        int newAlbumCount = 0;
        int newArtistCount = 0;
        int totalTrackCount = 0;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        long lastDatabaseUpdateTime = preferences.getLong("lastDatabaseUpdateTime", 0L);

        // Captured before the query, so items that change while the sync runs carry later
        // timestamps and are picked up by the next run.
        long newDatabaseUpdateTime = new Date().getTime();


        Cursor cursor = null;

        try {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE,
            };

            // MediaStore date columns hold seconds while the saved time is in milliseconds, hence
            // the division; e.g. 5,000 ms becomes ">5". With the default of 0, the first run
            // selects every music item.
            String where = "(" + MediaStore.Audio.Media.DATE_ADDED + ">" + lastDatabaseUpdateTime / 1000;
            where += " or " + MediaStore.Audio.Media.DATE_MODIFIED + ">" + lastDatabaseUpdateTime / 1000 + ") ";
            where += "and " + MediaStore.Audio.Media.IS_MUSIC + "==1 ";

            String[] selectionArgs = null;
            String sortOrder = null;

            cursor = MusicUtils.query(this, uri, projection, where, selectionArgs, sortOrder);


            //Create a set to very quickly see what are dupes
            HashSet<String> examinedArtists = new HashSet<>();
            // These sets spare repeat database lookups for artists and albums already seen in this
            // run; titles have no set and are looked up for every row.
            HashSet<String> examinedAlbums = new HashSet<>();

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    totalTrackCount++;

                    //Once the sets hold more than 150 artists/albums combined, clear them
                    //to keep memory use bounded.
                    if (examinedArtists.size() + examinedAlbums.size() > 150) {
                        // After a clear, an artist that shows up again is looked up once more, but
                        // syncRow's lookup finds the existing row, so no duplicate is added.
                        examinedArtists.clear();
                        examinedAlbums.clear();
                    }


                    // Column indices follow the projection order: 0 is _ID, 1 is artist, 2 is
                    // album and 3 is title.
                    String artist = cursor.getString(1);
                    String album = cursor.getString(2);
                    String title = cursor.getString(3);

                    if (!examinedArtists.contains(artist)) {
                        boolean isNew = syncRow(dbManager, DatabaseRowNormalized.Type.ARTIST, artist);
                        examinedArtists.add(artist);
                        if (isNew) {
                            newArtistCount++;
                        }
                    }

                    if (!examinedAlbums.contains(album)) {
                        boolean isNew = syncRow(dbManager, DatabaseRowNormalized.Type.ALBUM, album);
                        examinedAlbums.add(album);
                        if (isNew) {
                            newAlbumCount++;
                        }
                    }

                    boolean isNew = syncRow(dbManager, DatabaseRowNormalized.Type.TITLE, title);
                    if (isNew) {
                        newTrackCount++;
                    }

                }
            }


        } finally {
            // Runs even if the query or a row sync throws, so the cursor and the database are
            // closed; in that case the timestamp below is not saved.
            if (cursor != null) {
                cursor.close();
            }

            dbManager.close();
        }


        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, String.format("Added %d artists, %d albums, %d tracks out of %d recently modified items.", newArtistCount, newAlbumCount, newTrackCount, totalTrackCount));

        // Saved only after a completed pass, so a run that fails repeats the same time window.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastDatabaseUpdateTime", newDatabaseUpdateTime);
        editor.commit();


    }

    /**
     * Returns true only when it inserts a row. Lookup and insert both use the normalized name and
     * type, so two spellings that normalize alike map to one row, which keeps the first original
     * name seen.
     */
    private boolean syncRow(CustomDatabaseManager dbManager, DatabaseRowNormalized.Type myDbRowType, String mediaStoreName) {

        boolean isNew = false;

        String normalizedName = StringUtils.normalize(mediaStoreName);

        DatabaseRowNormalized dbRow = dbManager.doNormalizedNameSearch(normalizedName, myDbRowType);
        if (dbRow == null) {

            isNew = true;

            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "********* New Addition to Database: Type=%s, Original=%s, ShortName=%s", myDbRowType.name(), mediaStoreName, normalizedName);


            DatabaseRowNormalized newRow = new DatabaseRowNormalized();
            newRow.setName(mediaStoreName);
            newRow.setNormalized(normalizedName);
            newRow.setType(myDbRowType);
            dbManager.addRow(newRow);

        } else {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Already in Database: Type=%s, Original=%s, ShortName=%s", myDbRowType.name(), mediaStoreName, normalizedName);
        }

        return isNew;
    }

}
