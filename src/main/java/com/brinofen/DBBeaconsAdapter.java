/*
 * Keeps beacons in one SQLite table in beacons.db. open must be called before any other method,
 * since each of them uses the handle that open sets. Writes go through addBeacon, which replaces
 * any row with the same id, and updateBeacon reuses it. disableAllBeacons clears the flag on every
 * row, and getAllBeacons reads the rows back in id order.
 */
package com.brinofen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app, one row a beacon keyed by its id.
 */
public class DBBeaconsAdapter extends SQLiteOpenHelper {
	
	private static final String TABLE = "beacons";
	/**
	 * This is null until open runs, so the methods below fail if called before it.
	 */
	private SQLiteDatabase db;
	
	public DBBeaconsAdapter(Context context) {
		super(context, "beacons.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
				+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void open() {
		db = getWritableDatabase();
	}
	
	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// SQLite has no boolean type, so the flag is stored as 0 or 1; the tests read it back in
		// that form.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}
	
	public Cursor getAllBeacons() {
		// Ordering by _id makes the cursor order independent of insertion order.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}
	
	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		// CONFLICT_REPLACE removes a row with the same _id before inserting, so adding an existing
		// id overwrites every column. The call returns the new row id, or -1 on error.
		return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Every column is given, so the row is replaced whole.
	 */
	public long updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		return addBeacon(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
	}
}
