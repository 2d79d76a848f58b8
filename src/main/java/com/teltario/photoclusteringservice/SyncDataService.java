/*
 * Moves every event row from the provider behind CONTENT_URI_WHATSNEXT into the one behind
 * CONTENT_URI_PHOTOCLUSTER. onStartCommand queries the old provider on the calling thread, and a
 * worker thread then inserts a copy of each row into the new provider and deletes the original by
 * id. The worker reports success or failure as a message to mSyncDataHandler. handleMessage
 * records the hasBeenSynced flag that PhotoEventContentProvider's existence URI reads, and sends
 * the broadcasts that announce the outcome.
 */
package com.teltario.photoclusteringservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class SyncDataService extends Service {
	private final String TAG = "SyncDataService";
	@SuppressLint("HandlerLeak")
	SyncDataHandler mSyncDataHandler = new SyncDataHandler();
	final int SYNC_COMPLETE = 1;
	final int SYNC_NOT_COMPLETE = 2;
	/**
	 * The source provider; its authority lacks the ".azs" suffix that PhotoEventContentProvider
	 * uses.
	 */
	public static final Uri CONTENT_URI_WHATSNEXT = Uri
			.parse("content://com.teltario.photoclusteringservice.contentprovider/photoevents");

	/**
	 * Same URI as PhotoEventContentProvider.CONTENT_URI, so inserts reach its EVENTS case.
	 */
	public static final Uri CONTENT_URI_PHOTOCLUSTER = Uri
			.parse("content://com.teltario.photoclusteringservice.contentprovider.azs/photoevents");

	public SyncDataService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	void sendMigraDoneBroadcast() {
		Intent intent = new Intent("com.teltario.photoclusteringservice.azs.MIGRATION_DONE");
		sendBroadcast(intent);
	}
	
	void sendStartImageClusterBroadcast(boolean ignore_preference) {
		// Every call in this file passes true for ignore_preference.
		Intent intent = new Intent("com.teltario.photoclusteringservice.azs.synccomplete");
		intent.putExtra("ignore_preference", ignore_preference);
		sendBroadcast(intent);
	}
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Sync Service Start");
		
		// A null projection returns all columns, which getContentValues and getLong(0) depend on.
		final Cursor cursor_w = getContentResolver().query(CONTENT_URI_WHATSNEXT, null, null, null, null);
		
		// Move every event to the new provider and remove it from the old one
		new Thread(new Runnable(){
			public void run() {
				ContentValues contentvaluesToInsert;
				if(cursor_w == null) {
					Log.d(TAG, "Sync status 03");
	    			Message msg = mSyncDataHandler.obtainMessage(SYNC_NOT_COMPLETE);
					// Both codes are removed first, so only the latest outcome stays queued.
					mSyncDataHandler.removeMessages(SYNC_COMPLETE);
					mSyncDataHandler.removeMessages(SYNC_NOT_COMPLETE);
	    			mSyncDataHandler.sendMessage(msg);
					return;
				}
	    		try {
	    			// An empty cursor skips the loop and still reports SYNC_COMPLETE.
	    			cursor_w.moveToFirst();
	    			if (cursor_w.getCount() > 0) {
						do {
							contentvaluesToInsert = getContentValues(cursor_w);
							
							// start insert to db
							Uri inserted_uri = getContentResolver().insert(CONTENT_URI_PHOTOCLUSTER, contentvaluesToInsert);
							// Each row is inserted before it is deleted, so a failed insert throws
							// before the delete and the row stays in the old provider.
							if (inserted_uri == null) {
								throw new IllegalStateException("Insert into new provider failed");
							}
							
							// delete item from db
							Uri delete_uri = ContentUris.withAppendedId(CONTENT_URI_WHATSNEXT, cursor_w.getLong(0));
							getContentResolver().delete(delete_uri, null, null);
							
						} while (cursor_w.moveToNext());
					}
	    			Log.d(TAG, "Sync status 01");
	    			Message msg = mSyncDataHandler.obtainMessage(SYNC_COMPLETE);
					mSyncDataHandler.removeMessages(SYNC_COMPLETE);
					mSyncDataHandler.removeMessages(SYNC_NOT_COMPLETE);
	    			mSyncDataHandler.sendMessage(msg);
	    		} catch(Exception e) {
	    			Log.d(TAG, "Sync status 02");
	    			Log.d(TAG, "e: " + e);
	    			Message msg = mSyncDataHandler.obtainMessage(SYNC_NOT_COMPLETE);
					mSyncDataHandler.removeMessages(SYNC_COMPLETE);
					mSyncDataHandler.removeMessages(SYNC_NOT_COMPLETE);
	    			mSyncDataHandler.sendMessage(msg);
	    		}finally{
	    			cursor_w.close();
	    		}
			}
		}).start();
		
		// After being killed, the service is not restarted, so the move runs only when explicitly
		// started again.
		return START_NOT_STICKY;
	}
	
	/**
	 * Copies thirteen columns as strings and leaves out _id, so the new provider assigns a fresh
	 * id. A missing column makes getColumnIndex return -1 and getString throw, and the worker
	 * turns that into SYNC_NOT_COMPLETE.
	 */
	ContentValues getContentValues(Cursor cursor_w) {
		ContentValues contentvaluesToInsert;
		contentvaluesToInsert = new ContentValues();

		contentvaluesToInsert.clear();
		
		
		String lat = cursor_w.getString(cursor_w.getColumnIndex("lat"));
		String lng = cursor_w.getString(cursor_w.getColumnIndex("lng"));
		String title = cursor_w.getString(cursor_w.getColumnIndex("title"));
		String path = cursor_w.getString(cursor_w.getColumnIndex("path"));
		String state = cursor_w.getString(cursor_w.getColumnIndex("state"));
		String count = cursor_w.getString(cursor_w.getColumnIndex("count"));
		String start = cursor_w.getString(cursor_w.getColumnIndex("start"));
		String end = cursor_w.getString(cursor_w.getColumnIndex("end"));
		String cover = cursor_w.getString(cursor_w.getColumnIndex("cover"));
		String coverLat = cursor_w.getString(cursor_w.getColumnIndex("coverLat"));
		String coverLng = cursor_w.getString(cursor_w.getColumnIndex("coverLng"));
		String calEvent = cursor_w.getString(cursor_w.getColumnIndex("calEvent"));
        String weather = cursor_w.getString(cursor_w.getColumnIndex("weather"));
		
		contentvaluesToInsert.put("lat", lat);
		contentvaluesToInsert.put("lng", lng);
		contentvaluesToInsert.put("title", title);
		contentvaluesToInsert.put("path", path);
		contentvaluesToInsert.put("state", state);
		contentvaluesToInsert.put("count", count);
		contentvaluesToInsert.put("start", start);
		contentvaluesToInsert.put("end", end);
		contentvaluesToInsert.put("cover", cover);
		contentvaluesToInsert.put("coverLat", coverLat);
		contentvaluesToInsert.put("coverLng", coverLng);
		contentvaluesToInsert.put("calEvent", calEvent);
        contentvaluesToInsert.put("weather", weather);
		return contentvaluesToInsert;
	}


	@SuppressLint("HandlerLeak")
	public class SyncDataHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d("TAG", "msg.what: " + msg.what);
			switch (msg.what) {
			case SYNC_COMPLETE:
				SharedPreferences settings = getSharedPreferences("sync_preference",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("hasBeenSynced", true);
				// commit writes before returning, so the flag is stored before either broadcast
				// goes out.
				editor.commit();
				sendStartImageClusterBroadcast(true);
				sendMigraDoneBroadcast();
				break;
			case SYNC_NOT_COMPLETE:
				// Failure still starts clustering, but it sets no flag and sends no
				// MIGRATION_DONE.
				sendStartImageClusterBroadcast(true);
				break;
			default:
				Log.v(TAG, "SyncDataHandler unknown MSG");
				break;
			}

		}
	}
}
