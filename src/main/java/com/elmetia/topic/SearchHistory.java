/*
 * Keeps a short list of recent search keywords in SearchHistoryDatabase through static methods.
 * Each public method opens the database, works through a cursor from getAllSearches and closes it
 * again. Adding skips a keyword already present, ignoring case, and caps the store at maxEntries
 * by deleting the first row the cursor returns.
 */
package com.elmetia.topic;

import android.content.Context;
import android.database.Cursor;

import com.elmetia.community.SearchRecord;

import java.util.ArrayList;

public class SearchHistory
{
	private static int maxEntries = 10; 
	/**
	 * Replaced by a new helper on every public call.
	 */
	private static SearchHistoryDatabase dbHelper;
	
	public static ArrayList<SearchRecord> getSearchHistory(Context context) 
	{
	     dbHelper = new SearchHistoryDatabase(context);
         dbHelper.openDatabase();

         ArrayList<SearchRecord> searchHistories = new ArrayList<SearchRecord>();
         Cursor cursor = dbHelper.getAllSearches();
         // An empty cursor yields an empty list.
         if (cursor.getCount() > 0) {
             searchHistories = readHistory(searchHistories, cursor);
         }
         cursor.close();
         dbHelper.closeDatabase();
     
         return searchHistories; 
    }
    
    private static ArrayList<SearchRecord>  readHistory(ArrayList<SearchRecord>  list, Cursor cursor) 
	{
    	 cursor.moveToFirst();
         while (!cursor.isAfterLast()) {
        	 SearchRecord record = new SearchRecord();
             record.keyword = cursor.getString(cursor.getColumnIndex("search_info"));
             list.add(record);
             cursor.moveToNext();
         }			
		return list;
	}
    
    public static void addSearchInfo(Context context, SearchRecord info) 		{
         dbHelper = new SearchHistoryDatabase(context);
         dbHelper.openDatabase();

         boolean added = false;
         Cursor cursor = dbHelper.getAllSearches();
         cursor.moveToFirst();
         while (!cursor.isAfterLast()) {
             String searchKey = cursor.getString(cursor.getColumnIndex("search_info"));
             // Example: with "Cats" stored, adding "cats" finds a match and writes nothing.
             if (searchKey.equalsIgnoreCase(info.keyword)) {
                 added = true;
                 break;
             }
             cursor.moveToNext();
         }

         if (!added) {
             // The count is read before removal: with 10 rows and a new keyword, one row is
             // deleted and the new one saved, leaving 10.
             if (cursor.getCount() >= maxEntries) {
                 removeOldest( dbHelper, context);
             }
             dbHelper.saveSearch(info);
         }

         cursor.close();
         dbHelper.closeDatabase();
    }
    
    private static void removeOldest(SearchHistoryDatabase db, Context context) 
    {
        Cursor cursor = db.getAllSearches(); 
        // Deletes the first row returned, by its _id; an empty table deletes nothing.
        if (cursor.moveToFirst()) {
            db.deleteRecord(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
    }
    
    public static void clearSearchHistory(Context context) 
    {
        dbHelper = new SearchHistoryDatabase(context);
        dbHelper.openDatabase();
        dbHelper.clearSearches();
        dbHelper.closeDatabase();
    }
}
