/*
 * Creates and versions the SQLite database autouploud_db. It holds one table of pending homecloud
 * uploads, where each row ties a local file path to a user, a device and a destination folder id.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper{
	public DbHelper(Context context) {
		super(context, "autouploud_db", null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "Create table if not exists hc_upload_table("
				+ "_id integer primary key autoincrement,"
				+ "user_id text,"
				+ "device_id text,"
				+ "file_path text,"
				+ "dest_path text"
				+ ");";
		db.execSQL(sql);
	}

	/**
	 * Any version change, up or down, drops the table and recreates it, so all stored rows are
	 * lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("SQLiteOpenHelper", "onUpgrade oldVersion:" + oldVersion
				+ " newVersion:"+ newVersion);
		dropAllTable(db);
		onCreate(db);
	}

	/**
	 * Same as onUpgrade; without this override, SQLiteOpenHelper throws on a downgrade.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("SQLiteOpenHelper", "onDowngrade oldVersion:" + oldVersion
				+ " newVersion:"+ newVersion);

		dropAllTable(db);
		onCreate(db);
	}

	private void dropAllTable(SQLiteDatabase db) {
		String sql = " DROP TABLE IF EXISTS hc_upload_table";
		db.execSQL(sql);
	}
	
}
