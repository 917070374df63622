/*
 * Owns the schema of the SQLite database remoto.db at version 6. onCreate builds the key, user and
 * tv tables, and onUpgrade adds tv.isBLE to older databases. SQLiteOpenHelper calls one of these
 * the first time a database is opened for a version. newInstance hands out the one helper that
 * KeyUtils and TVUtils share.
 */
package com.valsavo.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "remoto.db";
	private static final int DATABASE_VERSION = 6;
	/**
	 * newInstance fills this on its first call; later calls return it whatever Context they pass.
	 */
	public static DbHelper instanceDbHelper;

	/**
	 * KeyUtils reads rows by index in this column order, from 0 for id to 12 for type, so any new
	 * column belongs at the end.
	 */
	private String keySql = " CREATE TABLE IF NOT EXISTS key "
			+ " ( id " + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ " , keyId VARCHAR not null"
			+ ", name VARCHAR"
			+ ", size VARCHAR"
			+ ", isDelete int DEFAULT 0"
			+ ", left VARCHAR"
			+ ", right VARCHAR"
			+ ", top VARCHAR"
			+ ", bottom VARCHAR"
			+ ", userId VARCHAR"
			+ ", tvId VARCHAR"
			+ ", isClickable int DEFAULT 1"
			+ ", type int);";
	private String userSql = " CREATE TABLE IF NOT EXISTS user "
			+ " ( userId" + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", name VARCHAR"
			+ ", authority VARCHAR DEFAULT 0"
			+ ", img VARCHAR"
			+ ", tvID VARCHAR"
			+ ", AccountID VARCHAR"
			+ ", AccountPWD VARCHAR);";
	/**
	 * tvId is a text primary key supplied by the caller rather than generated. isBLE is column 7,
	 * the one onUpgrade adds.
	 */
	private String tvSql = " CREATE TABLE IF NOT EXISTS tv "
			+ " ( tvId" + " VARCHAR PRIMARY KEY"
			+ ", name VARCHAR"
			+ ", type VARCHAR"
			+ ", img VARCHAR"
			+ ", pageSize int DEFAULT 1"
			+ ", AccountID VARCHAR"
			+ ", AccountPWD VARCHAR"
			+ ", isBLE int DEFAULT 0);";

	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("DbHelper", "###OnCreate###Begin");
		db.execSQL(keySql);
		db.execSQL(userSql);
		db.execSQL(tvSql);
		Log.i("DbHelper", "###OnCreate###Begin");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DbHelper", "###onUpgrade###Begin");
		boolean needUpgrade = true;
		// Versions before 5 take the same 5 to 6 step. For any other version the transaction is
		// never marked successful, so endTransaction rolls it back and the schema is left unchanged.
		if(newVersion > oldVersion){
			db.beginTransaction();
			switch (oldVersion){
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					Log.i("DbHelper", "Data 5->6");
					db.execSQL("ALTER TABLE tv ADD COLUMN isBLE integer DEFAULT 0");
					break;
				default:
					Log.e("DbHelper", "版本異常");
					needUpgrade = false;
					break;
				}

			if (needUpgrade == true) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}else{ // otherwise just make sure the tables exist
			onCreate(db);
		}
		Log.i("DbHelper", "###onUpgrade###End");
	}

	/**
	 * Returns the shared helper; the helper keeps the Context from the first call.
	 */
	public static DbHelper newInstance(Context context) {
		if(instanceDbHelper == null) {
			instanceDbHelper = new DbHelper(context);
		}
		return instanceDbHelper;
	}

}
