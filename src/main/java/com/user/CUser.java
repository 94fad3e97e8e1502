/*
 * Stores one user record as a tagged string in a single-row SQLite table and parses it into public
 * fields: a user name and several BigInteger values. Save and LoadStr work on row _id 1 the same
 * way as the settings helper, inserting or updating and then reading the first row. LoadUserInfo
 * cuts each value out from between its tag pair, reading the <N>, <E>, <PRV> and <S> values as
 * hexadecimal. It then derives m_prvKeyInverse from m_prvKey and m_bnN. LoadUserInfo needs a
 * stored row: LoadStr returns null on an empty table, and the tag lookups then throw.
 */
package com.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brameto.bigInteger.BigInteger;

public class CUser extends SQLiteOpenHelper{
	//=================================================================
	public static final String DB_NAME = "user.db";
	public static final String TB_NAME = "user";
	/**
	 * Passed to the helper constructor; onUpgrade is empty, so raising this leaves existing data
	 * as it is.
	 */
	public static final int version = 2;
	
	public static final String CREATE_TBL = 
			"create table "+TB_NAME+"(_id integer primary key,content text)";
	
	//=====================UserInfo====================================
	public String m_userName;
	/**
	 * These fields are null until LoadUserInfo fills them, and SetKeyInverse and toString
	 * dereference them, so load first.
	 */
	public BigInteger m_prvKey;
	public BigInteger m_prvKeyInverse;
	public BigInteger m_bnN;
	public BigInteger m_bnE;
	public BigInteger m_salt;
	//=================================================================
	public CUser(Context context)
			
	{
		super(context,DB_NAME,null,version);
	}
	//=================================================================
	public void LoadUserInfo(){
		String receiveData = LoadStr();
		
		//Get Modulus and PubKeyExp
		ReadKeyPara(receiveData);
		
		//Get private key
		ReadPrvKey(receiveData);
		
		//Get Salt
		ReadSalt(receiveData);
		
		//Get UserName
		ReadUserName(receiveData);
		
		// Must come after ReadPrvKey and ReadKeyPara, because it reads m_prvKey and m_bnN, which
		// they set.
		SetKeyInverse();
	}
	
	public void SetKeyInverse(){
		m_prvKeyInverse = m_prvKey.modInverse(m_bnN);
	}
	
	//=================================================================
	public void ReadPrvKey(String receiveData)
	{
		int start = receiveData.indexOf("<PRV>");
    	int end = receiveData.indexOf("</PRV>");
    	// start+5 skips "<PRV>", and radix 16 reads the text as hex, so "<PRV>1f</PRV>" gives 31.
    	m_prvKey = new BigInteger(receiveData.substring(start+5, end),16);
	}
	//=================================================================
	public void ReadSalt(String receiveData)
	{
		int start = receiveData.indexOf("<S>");
    	int end = receiveData.indexOf("</S>");
    	// "<S>" is three characters, hence start+3; a missing tag makes indexOf return -1 and
    	// substring throw.
    	m_salt = new BigInteger(receiveData.substring(start+3, end),16);
	}
	//=================================================================
	public void ReadKeyPara(String receiveData)
	{
		int start = receiveData.indexOf("<N>");
    	int end = receiveData.indexOf("</N>");
    	m_bnN = new BigInteger(receiveData.substring(start+3, end),16);
    	
    	start = receiveData.indexOf("<E>");
    	end = receiveData.indexOf("</E>");
    	// Each lookup takes the first occurrence of its tag, so a repeated tag yields only its
    	// first value.
    	m_bnE = new BigInteger(receiveData.substring(start+3, end),16);	
	}
	//================================================================
	public void ReadUserName(String receiveData)
	{
		int start = receiveData.indexOf("<U>");
    	int end = receiveData.indexOf("</U>");
    	// The name is kept as raw text, not parsed as hex like the other tagged values.
    	m_userName = receiveData.substring(start+3, end);	
	}
	//=================================================================
	public boolean exist()
	{
		String sql = "select * from "+TB_NAME;
		SQLiteDatabase rdb = this.getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sql,null);
		int size = cursor.getCount();
		cursor.close();
		// Closing the helper releases the readable database; later calls reopen it.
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
		// Only _id 1 is ever written, so the row count decides between insert and update.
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
					// The loop breaks after the first row, returning its content column (index 1),
					// or null when the table is empty.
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
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("UserName"+this.m_userName);
		// Radix 16 matches the hex parsing in the Read methods; calling this before LoadUserInfo
		// dereferences null fields.
		buf.append("\nN:"+this.m_bnN.toString(16));
		buf.append("\nE:"+this.m_bnE.toString(16));
		buf.append("\nPrvKey:"+this.m_prvKey.toString(16));
		buf.append("\nsalt:"+this.m_salt.toString(16));
		return buf.toString();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created, making the two-column table that Save
		// and LoadStr use.
		db.execSQL(CREATE_TBL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
