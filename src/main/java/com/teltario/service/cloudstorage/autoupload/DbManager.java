/*
 * Stores and reads homecloud upload tasks in hc_upload_table through DbHelper. Writes (addTask and
 * cleanAll) are queued on one single-thread executor, so they run one at a time in call order and
 * return to the caller at once. readHcUploadTasks and close run on the caller's thread. The
 * private insert, query and update wrappers catch every exception and report failure through their
 * return values: -1, null and 0.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbManager {
	private static final String tag = "DbManager";
	private DbHelper mDbHelper;
	/**
	 * With a single worker thread, the check-then-write in addTask cannot interleave with another
	 * queued write.
	 */
	private ExecutorService mDbWriteExecutor;
	private static final boolean DBG = ConstantValues.DBG;

	public DbManager(Context context) {
		mDbHelper = new DbHelper(context);
		mDbWriteExecutor = Executors.newSingleThreadExecutor();
	}
	private long insert(String table, ContentValues values) {
		// -1 matches what SQLiteDatabase.insert returns on failure, so callers test for a negative
		// id.
		long rowId = -1;
		try {
			SQLiteDatabase database = mDbHelper.getWritableDatabase();
			rowId = database.insert(table, null, values);
		} catch (Exception e) {
			Log.e(tag, "insert Exception:" + e.toString());
		}
		return rowId;
	}
	private Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// Null on any exception; callers must check it before iterating.
		Cursor cur = null;
		try {		
			SQLiteDatabase database = mDbHelper.getReadableDatabase();
			cur = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		} catch (Exception e) {
			Log.e(tag, "query Exception:" + e.toString());
		}
		return cur;
	}
	private int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		int nCount = 0;
		try {
			SQLiteDatabase database = mDbHelper.getWritableDatabase();
			nCount = database.update(table, values, whereClause, whereArgs);
			
		} catch (Exception e) {
			Log.e(tag, "update Exception:" + e.toString());	
		}
		return nCount;
	}

	/**
	 * Returns one UploadTask with the homecloud type for each row whose user, device and
	 * destination match the folder. The list is empty when nothing matches or on error.
	 */
	public ArrayList<UploadTask> readHcUploadTasks(HcFolder hcFolder) {
		if (DBG) Log.d(tag, "....readHcUploadTasks");
		ArrayList<UploadTask> tasksList = new ArrayList<UploadTask> ();
		try {

			String where = "(user_id=?) AND ("
					+ "device_id=?) AND ("
					+ "dest_path=?)";
			String[] whereArgs = { hcFolder.getOwnerId(), hcFolder.getDeviceId(), hcFolder.getFolderId() };
			Cursor cur = query ("hc_upload_table",ConstantValues.COLS_HC_UPLOAD, where, whereArgs, null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					// Index 3 is the fourth column of the ConstantValues.COLS_HC_UPLOAD
					// projection.
					String filePath = cur.getString(3);
					if (DBG) Log.d(tag, "readHcUploadTasks() add Task, path = " + filePath);
					tasksList.add(new UploadTask(hcFolder, filePath, "homecloud"));
				}							
				cur.close();
			}
		} catch (Exception e) {
			Log.e(tag, "readHcUploadTasks Exception:" + e.toString());	
		}
		return tasksList;		
	}
	
	/**
	 * Returns before the row is written. A path already in the table, under any folder, is updated
	 * in place to the new folder; a new path is inserted.
	 */
	public void addTask(final HcFolder folder, final String filePath) {
		mDbWriteExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The lookup is by file_path alone, and the same where clause then chooses the
					// rows to update.
					String where = "(file_path = ?)";
					String[] whereArgs = { filePath };
					Cursor cur = query("hc_upload_table", ConstantValues.COLS_HC_UPLOAD, where, whereArgs, null, null, null);
					
					boolean bExist = false;
					if(cur != null) {
						if (cur.moveToNext()) {
								bExist = true;
						}
						cur.close();
					}

					ContentValues values = new ContentValues();
					values.put("user_id", folder.getOwnerId());
					values.put("device_id", folder.getDeviceId());
					values.put("file_path", filePath);
					values.put("dest_path", folder.getFolderId());
					
					if( bExist ){
						if (DBG) Log.d(tag, "addTask(), by update, path = " + filePath);
						int nCount = update("hc_upload_table", values, where, whereArgs);
						if (nCount == 0 && DBG) Log.e(tag,"addTask(),update db fail");
					} else {
						if (DBG) Log.d(tag, "addTask(), by insert, path = " + filePath);
						long id = insert("hc_upload_table", values);
						if (id < 0 && DBG) Log.e(tag,"addTask(),insert db fail");
					}
				}catch (Exception e){
					Log.e(tag, "addTask Exception:" + e.toString());
				}
			}
		});
	}

	/**
	 * Removes every row. It is queued after any pending addTask calls, so those are written first
	 * and then deleted.
	 */
	public void cleanAll() {
		mDbWriteExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (DBG) Log.d(tag, "cleanAll");
				try {
					SQLiteDatabase database = mDbHelper.getWritableDatabase();
            		database.execSQL("DELETE FROM hc_upload_table");
				} catch (Exception e) {
					Log.e(tag, "cleanAll Exception:" + e.toString());
				}
			}
		});
	}
	/**
	 * Runs on the caller's thread, not through the write executor; getWritableDatabase may open
	 * the database just to close it.
	 */
	public void close() {
		try {
			SQLiteDatabase database = mDbHelper.getWritableDatabase();
			database.close();
		} catch (Exception e) {
			Log.e(tag, "devuser close db connection!!!");
		}
	}
}
