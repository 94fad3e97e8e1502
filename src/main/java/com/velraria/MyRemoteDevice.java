/*
 * Keeps one text value, a saved MAC address according to the method comments, in a one-row SQLite
 * table whose row has _id 1. exist counts rows, Load reads the first row's content, and Save
 * inserts row 1 or updates it. Each method closes the helper when done, so every call opens the
 * database again.
 */
package com.velraria;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyRemoteDevice extends SQLiteOpenHelper {
	
	public static final String TB_NAME = "remoteDevices";
	/**
	 * Column order matters: Load reads index 1, which is content.
	 */
	public static final String CREATE_TBL = "create table "+TB_NAME+"(_id integer primary key,"+"content text)";
	public static final int version = 2;
	public static final String DB_NAME = "remoteDevices.db";
	
	public MyRemoteDevice(Context context) {
		super(context,DB_NAME,null,version);
	}
	
	/*
	 * 判断MAC地址是否存在于数据库
	 */
	public boolean exist(){
		// True when the table has any row.
		String query = "select * from "+TB_NAME;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		int rowNum = c.getCount();
		c.close();
		close();
		return rowNum > 0;
	}
	
	/*
	 * 从数据库中读取MAC地址
	 */
	public String Load(){
		String device = null;
		String query = "select * from "+TB_NAME;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		int rowNum = c.getCount();
		if(rowNum>0){
			// moveToFirst already places the cursor on the first row; move(0) is a relative move
			// of zero, and index 1 reads content. An empty table gives null.
			if(c.moveToFirst()){
				c.move(0);
				device = c.getString(1);
			}
		}
		c.close();
		close();
		return device;
	}
	/*
	 * 保存MAC地址到数据库
	 */
	public void Save(String device){
		String query = "select * from "+TB_NAME;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		int rowNum = c.getCount();
		String saveSql;
		// Insert row 1 when the table is empty, otherwise overwrite row 1, so the table never
		// grows past one row.
		if(rowNum <= 0){
			saveSql = "insert into "+TB_NAME+"(_id,content)" + " values(1,?)";
		}
		else{
			saveSql = "update "+TB_NAME+" set content=? where _id=1";
		}
		SQLiteDatabase db1 = getWritableDatabase();
		// The value is bound as a parameter rather than joined into the SQL text.
		db1.execSQL(saveSql, new Object[]{device});
		c.close();
		close();

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called only when the database file is first created.
		db.execSQL(CREATE_TBL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
