/*
 * Stores tracked events in SQLite and reads them back as JSON. One shared instance from
 * getInstance wraps a DBHelper. Each public method opens the database, runs one SQL statement or
 * query, and closes it again before returning. The methods are synchronized, so calls on the
 * instance run one at a time. Events are read and trimmed oldest first by id, and rows older than
 * a cutoff of `dates` days can be counted or deleted.
 */
package com.ck.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ck.sdk.bean.CkEventBean;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CkEventDaoDbImpl implements CkEventBeanDao {
    private DBHelper mDbHelper;
    /**
     * Shared by several methods and reassigned on each of their calls; each such call closes it
     * before returning.
     */
    private SQLiteDatabase mSqliteDatabase;
    private static CkEventBeanDao sInstance;

    private CkEventDaoDbImpl(Context context){
        mDbHelper = DBHelper.getInstance(context);
    }

    private static final String TABLE_IS_EXITS_SQL = "select count(*) as c from Sqlite_master  where type ='table' and name ='%s'";

    private SQLiteDatabase createEventTable(DBHelper helper, SQLiteDatabase db){
        if(!db.isOpen()){
            db = helper.getReadableDatabase();
        }
        db.execSQL(DBHelper.CREATE_CK_EVENT_TABLE_SQL);
        db.close();
        return db;
    }

    /**
     * The first caller's context builds the helper; later contexts are ignored.
     */
    public synchronized static CkEventBeanDao getInstance(Context context) {
        if (null == sInstance){
            sInstance = new CkEventDaoDbImpl(context);
        }
        return sInstance;
    }

    /**
     * Counts rows in sqlite_master with this table name. It returns false for a null name, for a
     * count of zero, or if the query throws.
     */
    public static boolean tableIsExists(SQLiteDatabase mdb, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = String.format(TABLE_IS_EXITS_SQL, tableName);
            LogUtil.iT("tableIsExists>>sql", sql);
            cursor = mdb.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 事件插入数据库
     * @param ckEvent
     */
    @Override
    public synchronized void addCkEvent(CkEventBean ckEvent) {
        mSqliteDatabase = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid", ckEvent.sid);
        values.put("sid_index", ckEvent.sid_index);
        values.put("occur_time", ckEvent.occur_time);
        values.put("event_data", ckEvent.event_data);
        LogUtil.iT("插入的event_data",ckEvent.event_data);
        mSqliteDatabase.insert(DBHelper.CK_EVENT_TABLE_NAME, null, values);
        mSqliteDatabase.close();
    }
    /**
     * 删除event表中的所有数据
     */
    @Override
    public synchronized void delAllCkEvent() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if(!db.isOpen()){
            db = mDbHelper.getWritableDatabase();
        }
        String sql = String.format("delete from %s", DBHelper.CK_EVENT_TABLE_NAME);
        db.execSQL(sql);
        db.close();
    }

    /**
     * 删除多少个数据，从前几
     * @param count
     */
    @Override
    public synchronized void delEventByCount(int count) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if(!db.isOpen()){
            db = mDbHelper.getWritableDatabase();
        }
        String sql = "delete  from "
                + DBHelper.CK_EVENT_TABLE_NAME
                + " where id  in(select  id from "
                + DBHelper.CK_EVENT_TABLE_NAME
                + " order by id limit "+count+")";
        db.execSQL(sql);
        db.close();
    }

    /**
     * Age limit in days used by delOldEvent and finEventCountByTime. The day product is int
     * arithmetic, so it stays exact only while dates is at most 24; with 7 it is 604,800,000 ms.
     */
    public static int dates = 7;



    @Override
    public synchronized int delOldEvent() {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Cutoff is the value TimeUtils.getZeroTime returns minus dates whole days.
        long timeInMillis = TimeUtils.getZeroTime()-24*60*60*1000*dates;
        String  selectSql = "select sid from "
                + DBHelper.CK_EVENT_TABLE_NAME
                + " where occur_time <" +timeInMillis;
        // Deletes by sid rather than by time, so any row that shares a sid with an old row is
        // removed too, even if that row is newer. The method returns 1 whatever the number of
        // deleted rows.
        String sql = "delete  from "
                + DBHelper.CK_EVENT_TABLE_NAME
                + " where sid  in("+selectSql+")";
        LogUtil.iT("delEventBySid  >>  sql===", sql);
        db.execSQL(sql);
        db.close();
        return 1;
    }

    @Override
    public synchronized int finEventCountByTime() {
        mSqliteDatabase = mDbHelper.getWritableDatabase();
        int count = 0;
        long timeInMillis = TimeUtils.getZeroTime()-24*60*60*1000*dates;
        // Counts by occur_time alone, so it can report fewer rows than delOldEvent's sid-based
        // delete removes.
        String sql = "select count(id) from "
                + DBHelper.CK_EVENT_TABLE_NAME
                + " where occur_time <" +timeInMillis;
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        mSqliteDatabase.close();
        return count;
    }

    /**
     * 将所有的事件都拿出来
     */
    @Override
    public synchronized JSONArray findAllEvents() {
        mSqliteDatabase = mDbHelper.getWritableDatabase();
        String sql = "select * from " + DBHelper.CK_EVENT_TABLE_NAME;
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        String eventData;
        JSONArray eventArr = new JSONArray();
        while (cursor.moveToNext()) {
            eventData = cursor.getString(cursor.getColumnIndex("event_data"));
            try {
                // A row whose event_data is not valid JSON is skipped, with a printed stack trace,
                // so the array can be shorter than the row count.
                eventArr.put(new JSONObject(eventData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        mSqliteDatabase.close();
        return eventArr;
    }

    /**
     *
     * @param count 拿出count条数据
     */
    @Override
    public synchronized JSONArray findEventsByCount(int count) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Picks the lowest ids first, matching delEventByCount. A non-positive count yields
        // whatever SQLite's LIMIT does with that value.
        String sql = "select  * from " + DBHelper.CK_EVENT_TABLE_NAME
                +" order by id limit  " +count ;
        LogUtil.iT("findEventsByCount>>sql==",sql);
        Cursor cursor = db.rawQuery(sql,null);
        String str;
        JSONArray eventArr = new JSONArray();
        while (cursor.moveToNext()) {
            str = cursor.getString(cursor.getColumnIndex("event_data"));
            try {
                eventArr.put(new JSONObject(str));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();
        return eventArr;
    }
}
