/*
 * Stores, reads and removes User rows in the SQLite table named user through one helper obtained
 * from DbHelper. Writes map User getters to named columns, while both finders rebuild User objects
 * from column positions 0 to 6, so the table's column order must match those positions. Each
 * public operation opens its own database handle and closes both the handle and the helper before
 * returning, so obtaining the instance is the only call that must come first.
 */
package com.valsavo.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsavo.sdk.entity.User;

import java.util.ArrayList;
import java.util.List;

public class UserUtils {
	private static final String TABLE_NAME = "user";
	private static UserUtils instance;
	private DbHelper dbHelper;

	/**
	 * Lazily creates the single instance; the Context from the first call builds the helper, and
	 * contexts passed later are ignored.
	 */
	public static UserUtils newInstance(Context context) {
		if (null == instance) {
			instance = new UserUtils(context);
		}
		return instance;
	}

	private UserUtils(Context context) {
		dbHelper = DbHelper.newInstance(context);
	}

	/**
	 * insert an user data
	 * 
	 * @param user
	 */
	public void insert(User user) {
		// userId is left out of the values, so the new row gets whatever userId the table
		// definition assigns.
		ContentValues cv = new ContentValues();
		cv.put("name", user.getName());
		cv.put("authority", user.getAuthority());
		cv.put("img", user.getImg());
		cv.put("tvId", user.getTvId());
		Log.i("UserUtils", "cv.put(AccountID)" + user.getAccountIdx());
		cv.put("AccountID", user.getAccountIdx());
		cv.put("AccountPWD", user.getAccountPassWD());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert(TABLE_NAME, null, cv);
		db.close();
		dbHelper.close();
	}

	/**
	 * update an user data
	 * 
	 * @param user
	 */
	public void update(User user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rows are matched by userId and every other column is overwritten from the User; if no
		// row has that id nothing changes.
		String whereClause = "userId=?";
		String[] whereArgs = { String.valueOf(user.getUserId()) };
		ContentValues cv = new ContentValues();
		cv.put("name", user.getName());
		cv.put("authority", user.getAuthority());
		cv.put("img", user.getImg());
		cv.put("tvId", user.getTvId());
		Log.i("UserUtils", "cv.put(AccountID)" + user.getAccountIdx());
		cv.put("AccountID", user.getAccountIdx());
		cv.put("AccountPWD", user.getAccountPassWD());
		db.update(TABLE_NAME, cv, whereClause, whereArgs);
		db.close();
		dbHelper.close();
	}

	/**
	 * Writes the first PassWDLenght bytes as two lowercase hex digits plus a space, masking with
	 * 0xff so negative bytes do not sign-extend, e.g. {0x0A, (byte) 0xFF} with length 2 gives "0a
	 * ff ". PassWDLenght must not exceed a.length.
	 */
	public String bytArrayToHex(byte[] a, int PassWDLenght) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < PassWDLenght; i++) {
			sb.append(String.format("%02x ", a[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * find all user
	 */
	public List<User> findAll() {
		Log.i("UserUtils", "findAll" + "###Begin");
		List<User> userList = new ArrayList<User>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Null arguments select every column and every row, which is why the loop can read fields
		// by index.
		Cursor cursor = db
				.query(TABLE_NAME, null, null, null, null, null, null);
		// 遍历出表里的所有数据，并把数据显示在控制台上
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// Each row becomes a new User filled by position; on an empty result moveToFirst
			// leaves the cursor past the end, so the loop never runs and an empty list is
			// returned.
			User user = new User();
			user.setUserId(cursor.getInt(0));
			user.setName(cursor.getString(1));
			user.setAuthority(cursor.getString(2));
			user.setImg(cursor.getString(3));
			user.setTvId(cursor.getString(4));
			user.setAccountIdx(cursor.getInt(5));
			user.setAccountPassWD(cursor.getBlob(6));

			Log.i("UserUtils",
					"user.UserId="
							+ cursor.getInt(0));
			Log.i("UserUtils",
					"user.Name="
							+ cursor.getString(1));
			Log.i("UserUtils",
					"user.Authority="
							+ cursor.getString(2));
			Log.i("UserUtils",
					"user.Img="
							+ cursor.getString(3));
			Log.i("UserUtils",
					"user.TvId="
							+ cursor.getString(4));
			Log.i("UserUtils",
					"user.setAccountIdx="
							+ cursor.getInt(5));
			userList.add(user);
		}
		// Rows are already copied into userList, so the returned Users stay usable after the
		// cursor and database close.
		cursor.close();
		db.close();
		dbHelper.close();
		Log.i("UserUtils", "findAll" + "###End");
		return userList;
	}

	/**
	 * find all users of the given tv
	 * 
	 * @param tvId
	 */
	public List<User> findAllByTvId(String tvId) {
		Log.i("UserUtils", "findAllByTvId" + '(' + tvId + ')' + "###Begin");
		List<User> userList = new ArrayList<User>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// tvId is bound as an argument and matched literally; a tvId with no rows gives an empty
		// list.
		String selection = "tvId=?";
		String[] selectionArgs = { tvId };
		Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs,
				null, null, null);
		// 遍历出表里的所有数据，并把数据显示在控制台上
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			User user = new User();
			user.setUserId(cursor.getInt(0));
			user.setName(cursor.getString(1));
			user.setAuthority(cursor.getString(2));
			user.setImg(cursor.getString(3));
			user.setTvId(cursor.getString(4));
			user.setAccountIdx(cursor.getInt(5));
			user.setAccountPassWD(cursor.getBlob(6));

			Log.i("UserUtils",
					"user.UserId="
							+ cursor.getInt(0));
			Log.i("UserUtils",
					"user.Name="
							+ cursor.getString(1));
			Log.i("UserUtils",
					"user.Authority="
							+ cursor.getString(2));
			Log.i("UserUtils",
					"user.Img="
							+ cursor.getString(3));
			Log.i("UserUtils",
					"user.TvId="
							+ cursor.getString(4));
			Log.i("UserUtils",
					"user.setAccountIdx="
							+ cursor.getInt(5));
			userList.add(user);
		}
		cursor.close();
		db.close();
		dbHelper.close();
		Log.i("UserUtils", "findAllByTvId" + '(' + tvId + ')' + "###End");
		return userList;
	}

	/**
	 * delete an user
	 * 
	 * @param user
	 */
	public void delete(User user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only the User's userId decides which row is removed.
		db.delete(TABLE_NAME, "userId=?", new String[] { String.valueOf(user
				.getUserId()) });
		db.close();
		dbHelper.close();
	}

	/**
	 * delete users whose tvId equals param tvId
	 * 
	 * @param tvId
	 */
	public void deleteUserByTvId(String tvId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row with this tvId, possibly several, or none if nothing matches.
		db.delete(TABLE_NAME, "tvId=?", new String[] { tvId });
		db.close();
		dbHelper.close();
	}
}
