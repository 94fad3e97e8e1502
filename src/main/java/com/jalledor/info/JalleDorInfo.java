/*
 * Persists two string settings in a single-row SQLite table and reads them back. Save writes one
 * content string into row _id 1: it inserts the row the first time and updates it afterward.
 * LoadStr returns that row's content. LoadInfo copies the text between the <BTC> tag pair and the
 * <LGE> tag pair into the public fields. Each database method closes the helper before returning.
 */
package com.jalledor.info;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/********************************************************
			Logon State Setting Information
********************************************************/
public class JalleDorInfo extends SQLiteOpenHelper {

	//=================================================================
	public static final String DB_NAME = "lgset.db";
	public static final String TB_NAME = "lgset";
	/**
	 * Passed to the helper constructor; onUpgrade is empty, so raising this leaves an existing
	 * table and row untouched.
	 */
	public static final int version = 2;

	//Create Table
	public static final String CREATE_TBL = 
			"create table "+TB_NAME+"(_id integer primary key,content text)";
	
	//======================JalleDor Paras===============================
	public String btCtrl = null;
	/**
	 * Both fields stay null until LoadInfo runs, and they hold raw tag text such as "true" rather
	 * than parsed booleans.
	 */
	public String lgsExit = null;

	//===================================================================
	public JalleDorInfo(Context context)
			
	{
		super(context,DB_NAME,null,version);
	}
	
	//Load settings from database, defaults when nothing is stored
	public void LoadInfo()
	{
		// With no stored row the defaults are set but not written back, so exist stays false until
		// Save is called.
		if(!exist()){
			btCtrl = "true";
			lgsExit = "false";
		}else{
			String receiveData = LoadStr();
			
			// start+5 skips the five characters of "<BTC>"; for "<BTC>true</BTC><LGE>false</LGE>",
			// start is 0 and end is 9, so substring(5, 9) gives "true". A missing tag makes
			// indexOf return -1 and substring throw.
			int start = receiveData.indexOf("<BTC>");
	    	int end = receiveData.indexOf("</BTC>");
	    	btCtrl = receiveData.substring(start+5, end);
	    	
	    	start = receiveData.indexOf("<LGE>");
	    	end = receiveData.indexOf("</LGE>");
	    	lgsExit =  receiveData.substring(start+5, end);
		}
    }
	//=================================================================
	public boolean exist()
	{
		String sql = "select * from "+TB_NAME;
		SQLiteDatabase rdb = this.getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sql,null);
		int size = cursor.getCount();
		cursor.close();
		// Closing the helper releases the database that getReadableDatabase opened; the next call
		// reopens it.
		this.close();
		return size>0;
	}
	
	//======================Save one record============================
	public boolean Save(String content){
		String sql = "select * from "+TB_NAME;
		SQLiteDatabase rdb = this.getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sql,null);
		String opstr;
		int size = cursor.getCount();
		// Rows are only ever written as _id 1, so the row count alone decides between insert and
		// update.
		if(size<=0){
			opstr = "insert into "+TB_NAME+"(_id,content) values(1,?)";
		}else{
			opstr = "update "+TB_NAME+" set content=?"+" where _id=1";
		}
		SQLiteDatabase wdb = this.getWritableDatabase();
		wdb.execSQL(opstr, new Object[]{content});
		
		cursor.close();
		close();
		return true;
	}
	//==================================================================
	public String LoadStr(){
		String receiveData = null;
		String sql = "select * from "+TB_NAME;
		SQLiteDatabase rdb = this.getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sql,null);
		int size = cursor.getCount();
		if(size>0){
			if(cursor.moveToFirst()){
				do{
					// The body breaks after the first row, so only its content column (index 1,
					// after _id) is returned; an empty table leaves null.
					cursor.move(0);
					receiveData = cursor.getString(1);
					break;
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		close();
		return receiveData;
	}
	//==================================================================
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
