/*
 * Stores media names by their normalized form and type in a private SQLite table, and looks them
 * up. open() must run before any search or insert, because both use the database it sets, and
 * close() closes the helper's database. A lookup matches the normalized text and the type exactly
 * and returns only the row with the lowest _id.
 */
package com.selnenix.cartunes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnenix.cartunes.voice.DatabaseRowNormalized;

/**
 * The app's own database of normalized media names, filled by DatabaseSyncService and read by
 * voice search.
 */
public class CustomDatabaseManager {

    private static final String DATABASE_NAME = "normalized.db";
    private static final String TABLE = "normalized_names";

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public CustomDatabaseManager(Context context) {
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The type column holds the enum constant's name(), which addRow writes and
                // doNormalizedNameSearch matches.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, normalized TEXT, type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * @throws android.database.sqlite.SQLiteException when the database cannot be opened
     */
    public void open() {
        mDatabase = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
    }

    /**
     * @return the first row of this type with exactly this normalized name, or null
     */
    public DatabaseRowNormalized doNormalizedNameSearch(String normalized, DatabaseRowNormalized.Type type) {
        // Ordering by _id with limit "1" returns the earliest inserted match when duplicates
        // exist. Only the name is read; the other fields are filled from the arguments.
        Cursor cursor = mDatabase.query(TABLE, new String[] { "name" }, "normalized = ? AND type = ?",
                new String[] { normalized, type.name() }, null, null, "_id", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DatabaseRowNormalized row = new DatabaseRowNormalized();
            row.setName(cursor.getString(0));
            row.setNormalized(normalized);
            row.setType(type);
            return row;
        } finally {
            // The finally block closes the cursor on the null-return path too.
            cursor.close();
        }
    }

    public void addRow(DatabaseRowNormalized row) {
        ContentValues values = new ContentValues();
        values.put("name", row.getName());
        values.put("normalized", row.getNormalized());
        values.put("type", row.getType().name());
        mDatabase.insert(TABLE, null, values);
    }
}
