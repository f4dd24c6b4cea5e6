/*
 * Opens the SDK's SQLite file ck_sdk.db at schema version 4 through one shared helper. On first
 * creation it builds the ckevent table, which holds one row per recorded event: session id,
 * session index, time and the JSON payload text. onUpgrade only logs the two versions, so a
 * version bump leaves the existing table unchanged.
 */
package com.ck.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ck.sdk.utils.LogUtil;

/**
 * 类说明：数据库辅助类
 * 
 */
public class DBHelper  extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";
    private SQLiteDatabase mSqLiteDatabase;

	
    private static DBHelper instance;
    private static String DB_NAME = "ck_sdk.db";
    public static String CK_EVENT_TABLE_NAME = "ckevent";
    /**
     * The %s placeholder takes a table name; for example, formatting with CK_EVENT_TABLE_NAME
     * gives "delete from ckevent".
     */
    public static final String CLEAR_TABLE_DATA_SQL = "delete from %s";  // 清空数据表格数据


    /**
     * "id integer primary key" makes id the SQLite rowid alias, so inserts that omit it get the
     * next id automatically.
     */
    public static final String CREATE_CK_EVENT_TABLE_SQL = "create table "
            + CK_EVENT_TABLE_NAME + "("
            + "id integer primary key "
            + ",sid varchar"
            + ",sid_index integer"
            + ",occur_time long"
            + ",event_data varchar"
            + ")";

	/**
	 * 同步方法，获取单例
	 * @param context
	 * @return
	 */
	public synchronized static DBHelper getInstance(Context context){
        // The first caller's context builds the helper; later calls return the same instance and
        // ignore their context.
        if(instance == null){
            instance = new DBHelper(context);
        }
        return instance;
	}
	
	
	
	private DBHelper(Context context) {
		super(context, DB_NAME, null, 4);
    }   

    /**
     * 重写方法：获得一个可阅读的数据库对象
     *
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Returns mSqLiteDatabase while it is set and open; otherwise SQLiteOpenHelper opens or
        // reuses its own handle.
        if(mSqLiteDatabase != null && mSqLiteDatabase.isOpen()){
            return mSqLiteDatabase;
        }
        return super.getReadableDatabase();
    }
    
    /**
     * 重写方法：获得一个可写的数据库对象
     *
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if(mSqLiteDatabase != null && mSqLiteDatabase.isOpen()){
            return mSqLiteDatabase;
        }
        return super.getWritableDatabase();
    }

    /**
     * 重写onCreate方法，表在数据库对象第一次被创建时执行
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.iT("DBHelper.onCreate", "第一创建数据库被执行,只被执行一次");
        //创建表格
        db.execSQL(CREATE_CK_EVENT_TABLE_SQL);   // 创建事件表
    }

    /**
     * 更新数据库
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.iT("DBHelper.onUpgrade", "数据库被更新了");
        LogUtil.iT("oldVersion",oldVersion);
        LogUtil.iT("newVersion",newVersion);

    }


}
