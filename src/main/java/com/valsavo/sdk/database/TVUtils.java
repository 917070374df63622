/*
 * Data access for the tv table through the shared DbHelper, keyed by the text tvId. insert and
 * update write all columns from a Television, and delete removes rows by tvId. findById and
 * findAll read rows back by column position, matching the column order in DbHelper. The write
 * methods and findAll close the database and the helper after their statement.
 */
package com.valsavo.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsavo.sdk.entity.Television;

import java.util.ArrayList;
import java.util.List;

public class TVUtils {

	private DbHelper dbHelper;
	private final static String TABLE_NAME = "tv";
	private static TVUtils instance;

	private TVUtils(Context context) {
		dbHelper = DbHelper.newInstance(context);
	}

	public static TVUtils newInstance(Context context) {
		if (instance == null) {
			instance = new TVUtils(context);
		}
		return instance;
	}

	/**
	 * Formats the first ArrayLen bytes as two-digit lowercase hex, each followed by a space.
	 * Masking with 0xff keeps negative bytes positive, so {0x0A, (byte)0xB0} gives "0a b0 " with a
	 * trailing space. An ArrayLen beyond a.length throws.
	 */
	public String bytArrayToHex(byte[] a, int ArrayLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ArrayLen; i++) {
			sb.append(String.format("%02x ", a[i]&0xff));
		}
		return sb.toString();
	}

	/**
	 * Inserts a new row with every tv column, taking tvId from tv.getId(). Because tvId is the
	 * primary key, a second insert with the same id fails inside SQLiteDatabase.insert, which
	 * returns -1 rather than throwing.
	 */
	public void insert(Television tv) {
		Log.i("TVUtils", "###insert###Begin");
		ContentValues cv = new ContentValues();
		cv.put("tvId", tv.getId());
		cv.put("name", tv.getName());
		cv.put("type", tv.getType());
		cv.put("img", tv.getImg());
		cv.put("pageSize", tv.getPageSize());
		Log.i("TVUtils", "cv.put(AccountID)"+tv.getAccountIdx());
		Log.i("TVUtils", "cv.put(AccountPWD)=***");
		Log.i("TVUtils", "cv.put(isBLE)"+tv.getIsBLE());
		cv.put("AccountID", tv.getAccountIdx());
		cv.put("AccountPWD", tv.getAccountPassWD());
		cv.put("isBLE", tv.getIsBLE());

		Log.i("TAG", "setNameddddddddd" + tv.getName());

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert(TABLE_NAME, null, cv);
		db.close();
		dbHelper.close();
		Log.i("TVUtils", "###insert###End");
	}

	/**
	 * Returns the row for tvId as a Television, or null if there is none. Positions 0 to 7 follow
	 * the tv table's column order, and AccountPWD is read as a blob.
	 */
	public Television findById(String tvId) {
		Log.i("TVUtils", "###findByID###Begin");
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String where = "tvId=?";
		String whereArgs[] = { tvId };
		Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null,
				null, null);

		Television tv = null;
		if (cursor.getCount() > 0) {
			tv = new Television();
			cursor.moveToFirst();
			tv.setId(cursor.getString(0));
			tv.setName(cursor.getString(1));
			tv.setType(cursor.getString(2));
			tv.setImg(cursor.getString(3));
			tv.setPageSize(cursor.getInt(4));
			tv.setAccountIdx(cursor.getInt(5));
			tv.setAccountPassWD(cursor.getBlob(6));
			tv.setIsBLE(cursor.getInt(7));

			Log.i("TVUtils", "tv.setAccountIdx="+cursor.getInt(5));
			Log.i("TVUtils", "tv.setAccountPassWD="+cursor.getBlob(6));
			Log.i("TVUtils", "tv.setIsBLE="+cursor.getInt(7));

		}
		cursor.close();

		Log.i("TVUtils", "###findByID###End");
		return tv;
	}

	/**
	 * Builds one Television per tv row, in query order. An empty table gives an empty list because
	 * isAfterLast is true at once.
	 */
	public List<Television> findAll() {
		Log.i("TVUtils", "###findAll###Begin");
		List<Television> listTv = new ArrayList<Television>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			Television tv = new Television();
			tv.setId(cursor.getString(0));
			tv.setName(cursor.getString(1));
			tv.setType(cursor.getString(2));
			tv.setImg(cursor.getString(3));
			tv.setPageSize(cursor.getInt(4));

			Log.i("TVUtils", "tv.setAccountIdx="+cursor.getInt(5));
			Log.i("TVUtils", "tv.setAccountPassWD=***");
			Log.i("TVUtils", "tv.setIsBLE="+cursor.getInt(7));

			tv.setAccountIdx(cursor.getInt(5));
			tv.setAccountPassWD(cursor.getBlob(6));
			tv.setIsBLE(cursor.getInt(7));

			Log.i("TAG", "setName" + cursor.getString(2));

			listTv.add(tv);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		dbHelper.close();

		Log.i("TVUtils", "###findAll###End");
		return listTv;
	}

	/**
	 * Deletes by the television's id only, so key rows with that tvId stay until
	 * KeyUtils.deletByParams removes them.
	 */
	public void delete(Television tv) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String where = "tvId=?";
		String whereArgs[] = { tv.getId() };
		db.delete(TABLE_NAME, where, whereArgs);

		db.close();
		dbHelper.close();
	}

	/**
	 * Overwrites every column except tvId for the row matching tv.getId(); if no row matches,
	 * nothing changes.
	 */
	public void update(Television tv) {
		Log.i("TVUtils", "###update###Begin");

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String where = "tvId=?";
		String whereArgs[] = { tv.getId() };
		ContentValues cv = new ContentValues();
		cv.put("name", tv.getName());
		cv.put("type", tv.getType());
		cv.put("img", tv.getImg());
		cv.put("pageSize", tv.getPageSize());
		Log.i("TVUtils", "cv.put(AccountID)="+tv.getAccountIdx());
		Log.i("TVUtils", "cv.put(AccountPWD)=***");
		Log.i("TVUtils", "cv.put(isBLE)"+tv.getIsBLE());
		cv.put("AccountID", tv.getAccountIdx());
		cv.put("AccountPWD", tv.getAccountPassWD());
		cv.put("isBLE", tv.getIsBLE());

		db.update(TABLE_NAME, cv, where, whereArgs);

		db.close();
		dbHelper.close();

		Log.i("TVUtils", "###update###End");
	}

}
