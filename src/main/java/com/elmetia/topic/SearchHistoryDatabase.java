/*
 * Stores search keywords in a single SQLite table, search, with an autoincrement _id and a
 * search_info text column. The nested helper creates the table on first open, and again when
 * upgrading to version 1. The outer class holds one helper and one database handle. The handle is
 * null until openDatabase runs, so callers must open before saving, deleting, clearing or
 * querying, and close afterwards. getAllSearches hands back a raw cursor over every row, and the
 * caller owns that cursor.
 */
package com.elmetia.topic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.community.SearchRecord;

public class SearchHistoryDatabase {

    public class SearchDbHelper extends SQLiteOpenHelper {

        public SearchDbHelper(Context pContext, String pDbName,
                SQLiteDatabase.CursorFactory pFactory, int pVersion) {
            super(pContext, pDbName, pFactory, pVersion);
        }

        private void createTable(SQLiteDatabase pDb) {
            String sql = "CREATE TABLE IF NOT EXISTS search (_id  INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "search_info TEXT);";
            pDb.execSQL(sql);
        }

        @Override
        public void onCreate(SQLiteDatabase pDb) {
            createTable(pDb);
        }

        @Override
        public void onUpgrade(SQLiteDatabase pDb, int pOldVersion,
                int pNewVersion) {
            // Only a target version of 1 runs createTable; any other version leaves the schema as
            // it stands.
            switch (pNewVersion) {
                case 1:
                    createTable(pDb);
                    break;
            }
        }
    }

    protected static String dbName = "seach.db";
    private SearchDbHelper dbHelper;
    private SQLiteDatabase database;

    public SearchHistoryDatabase(Context pContext) {
        dbHelper = new SearchDbHelper(pContext, dbName, null, 1);
    }

    public void openDatabase() {
        // Reopening closes any handle that is still open, so only one handle is held at a time.
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = dbHelper.getWritableDatabase();
    }

    public void deleteRecord(int pId) {
        database.delete("search", "_id = ?", new String[] {
                String.valueOf(pId)
        });
    }

    public void saveSearch(SearchRecord pSearchInfo) {
        database.beginTransaction();
        try {
            // The null first value lets SQLite assign the next _id; only the keyword is stored, in
            // search_info.
            String sql = "INSERT INTO search VALUES(null, ?)";
            database.execSQL(sql, new Object[] {
                pSearchInfo.keyword
            });
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    public void clearSearches() {
        // Rows added by saveSearch get positive ids, so the _id >= 0 filter matches every one of
        // them.
        database.delete("search", "_id >= ?", new String[] {
                String.valueOf(0)
        });
    }

    public Cursor getAllSearches() {
        return database.rawQuery("SELECT * FROM search", null);
    }

    public void closeDatabase() {
        database.close();
    }
}
