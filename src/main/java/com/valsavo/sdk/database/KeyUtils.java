/*
 * Data access for the key table through the shared DbHelper. Rows are addressed by the keyId and
 * tvId pair, plus a query for rows of type 1. Each method opens the database, runs its statement,
 * then closes the database and the helper before returning, so no connection is held between
 * calls. Reads map columns by position, so they depend on the column order of the key table in
 * DbHelper.
 */
package com.valsavo.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valsavo.sdk.entity.Key;

import java.util.ArrayList;
import java.util.List;

public class KeyUtils {

	private DbHelper dbHelper;
	private final static String TABLE_NAME = "key";
	/**
	 * The single shared instance built by newInstance; it wraps DbHelper.newInstance, so both use
	 * one helper.
	 */
	private static KeyUtils instance;

	private KeyUtils(Context context) {
		dbHelper = DbHelper.newInstance(context);
	}

	public static KeyUtils newInstance(Context context) {
		if (instance == null) {
			instance = new KeyUtils(context);
		}

		return instance;
	}

	/**
	 * Writes every column except id, which AUTOINCREMENT assigns, so inserting the same keyId and
	 * tvId twice creates two rows.
	 */
	public void insert(Key key) {
		ContentValues cv = new ContentValues();
		cv.put("keyId", key.getKeyId());
		cv.put("name", key.getName());
		cv.put("size", key.getSize());
		cv.put("isDelete", key.getIsDelete());
		cv.put("left", key.getLeft());
		cv.put("right", key.getRight());
		cv.put("top", key.getTop());
		cv.put("bottom", key.getBottom());
		cv.put("userId", key.getUserId());
		cv.put("tvId", key.getTvId());
		cv.put("isClickable", key.getIsClickable());
		cv.put("type", key.getType());

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert(TABLE_NAME, null, cv);
		db.close();
		dbHelper.close();
	}

	/**
	 * Removes every row matching both keyId and tvId, so duplicates go together; when nothing
	 * matches, nothing is deleted.
	 */
	public void delete(Key key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String where = "keyId=? and tvId=?";
		String whereArgs[] = { key.getKeyId(), key.getTvId() };
		db.delete(TABLE_NAME, where, whereArgs);

		db.close();
		dbHelper.close();
	}

	/**
	 * Removes every key that belongs to one tvId, whatever its keyId.
	 */
	public void deletByParams(String tvId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String where = "tvId=?";
		String whereArgs[] = { tvId };
		db.delete(TABLE_NAME, where, whereArgs);

		db.close();
		dbHelper.close();
	}

	/**
	 * Rewrites only the four edge columns of the matching rows; all other columns keep their
	 * stored values.
	 */
	public void updateDeriction(Key key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String where = "keyId=? and tvId=?";
		String whereArgs[] = { key.getKeyId(), key.getTvId() };
		ContentValues cv = new ContentValues();
		cv.put("left", key.getLeft());
		cv.put("right", key.getRight());
		cv.put("top", key.getTop());
		cv.put("bottom", key.getBottom());
		db.update(TABLE_NAME, cv, where, whereArgs);

		db.close();
		dbHelper.close();
	}

	/**
	 * Updates name, isDelete and size only, leaving position, clickability and type untouched.
	 */
	public void updateParams(Key key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String where = "keyId=? and tvId=?";
		String whereArgs[] = { key.getKeyId(), key.getTvId() };
		ContentValues cv = new ContentValues();
		cv.put("name", key.getName());
		cv.put("isDelete", key.getIsDelete());
		cv.put("size", key.getSize());
		db.update(TABLE_NAME, cv, where, whereArgs);

		db.close();
		dbHelper.close();
	}

	/**
	 * Changes only isClickable for the rows matching keyId and tvId.
	 */
	public void updateIsClickable(Key key) {
	SQLiteDatabase db = dbHelper.getWritableDatabase();

	String where = "keyId=? and tvId=?";
	String whereArgs[] = { key.getKeyId(), key.getTvId() };
	ContentValues cv = new ContentValues();
	cv.put("isClickable", key.getIsClickable());

	db.update(TABLE_NAME, cv, where, whereArgs);

	db.close();
	dbHelper.close();

	}

	/**
	 * Returns the first matching row as a Key, or null when no row has this keyId and tvId. Cursor
	 * positions 0 to 12 follow the table's column order.
	 */
	public Key findByParams(String keyId, String tvId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String where = "keyId=? and tvId=?";
		String whereArgs[] = { keyId, tvId };
		Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null,
				null, null);
		Key key = null;
		if (cursor.getCount() > 0) {
			key = new Key();
			cursor.moveToFirst();
			key.setId(cursor.getInt(0));
			key.setKeyId(cursor.getString(1));
			key.setName(cursor.getString(2));
			key.setSize(cursor.getInt(3));
			key.setIsDelete(cursor.getInt(4));
			key.setLeft(cursor.getInt(5));
			key.setRight(cursor.getInt(6));
			key.setTop(cursor.getInt(7));
			key.setBottom(cursor.getInt(8));
			key.setUserId(cursor.getString(9));
			key.setTvId(cursor.getString(10));
			key.setIsClickable(cursor.getInt(11));
			key.setType(cursor.getInt(12));
		}

		cursor.close();
		db.close();
		dbHelper.close();

		return key;
	}

	/**
	 * Inserts the keys one at a time with no shared transaction, each call opening and closing the
	 * database. An empty list does nothing, and a failure midway leaves the earlier keys stored.
	 */
	public void insertList(List<Key> keys) {
		for (Key key : keys) {
			insert(key);
		}
	}

	/**
	 * Collects the rows with type 1 for one tvId. When nothing matches, isAfterLast is true right
	 * after moveToFirst, so the method returns an empty list. Unlike findByParams, it does not set
	 * the row id on these keys.
	 */
	public List<Key> findAllNewKeys(String tvId) {
		List<Key> keys = new ArrayList<Key>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String where = "type=? and tvId=?";
		String whereArgs[] = { String.valueOf(1), tvId };
		Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null,
				null, null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			Key key = new Key();
			key.setKeyId(cursor.getString(1));
			key.setName(cursor.getString(2));
			key.setSize(cursor.getInt(3));
			key.setIsDelete(cursor.getInt(4));
			key.setLeft(cursor.getInt(5));
			key.setRight(cursor.getInt(6));
			key.setTop(cursor.getInt(7));
			key.setBottom(cursor.getInt(8));
			key.setUserId(cursor.getString(9));
			key.setTvId(cursor.getString(10));
			key.setIsClickable(cursor.getInt(11));
			key.setType(cursor.getInt(12));

			keys.add(key);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		dbHelper.close();

		return keys;
	}

	/**
	 * Performs the same lookup as findByParams: it matches keyId and tvId and returns the first
	 * row, or null.
	 */
	public Key findNewKeys(String keyNewId, String tvId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String where = "keyId=? and tvId=?";
		String whereArgs[] = { keyNewId, tvId };
		Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null,
				null, null);
		Key key = null;
		if (cursor.getCount() > 0) {
			key = new Key();
			cursor.moveToFirst();
			key.setId(cursor.getInt(0));
			key.setKeyId(cursor.getString(1));
			key.setName(cursor.getString(2));
			key.setSize(cursor.getInt(3));
			key.setIsDelete(cursor.getInt(4));
			key.setLeft(cursor.getInt(5));
			key.setRight(cursor.getInt(6));
			key.setTop(cursor.getInt(7));
			key.setBottom(cursor.getInt(8));
			key.setUserId(cursor.getString(9));
			key.setTvId(cursor.getString(10));
			key.setIsClickable(cursor.getInt(11));
			key.setType(cursor.getInt(12));
		}

		cursor.close();
		db.close();
		dbHelper.close();

		return key;
	}
}
