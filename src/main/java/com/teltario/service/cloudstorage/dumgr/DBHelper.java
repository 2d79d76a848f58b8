/*
 * Opens the SQLite database file download_db_9 at schema version 11 and defines seventeen tables:
 * one download and upload cache table, plus a task table and a task-group table for each of eight
 * storage services. Their columns mirror the arrays in ConstantValue. SQLiteOpenHelper calls
 * onCreate for a new database, and onUpgrade or onDowngrade when the stored version differs from
 * 11. Both of those drop every table named by getTableList and rerun onCreate, so any version
 * change discards all cache entries and saved tasks. Cached files are also removed through
 * DownloadAndUploadCache before the tables are dropped or freshly created.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 *Control database updates, adding or deleting
 */
public class DBHelper extends SQLiteOpenHelper {
    
 // Logging
 private static final boolean DBG = MgrLog.DBG; 
    
 private static final String LOG_TAG = "SQLiteOpenHelper";

 // Database Version
 private static final int DATABASE_VERSION = 11;
    
 /**
  * Passes no CursorFactory, so the default cursor is used. SQLiteOpenHelper opens the file lazily
  * on the first getReadableDatabase or getWritableDatabase call, and that is when onCreate,
  * onUpgrade or onDowngrade runs.
  */
 public DBHelper(Context context){
  // The file name and the version are independent. Raising DATABASE_VERSION triggers onUpgrade
  // against this same file, while a new name would start a separate database and leave this file
  // where it is.
  super(context, "download_db_9", null, DATABASE_VERSION);
 }

 /**
  * SQLiteOpenHelper runs this inside its creation or upgrade transaction. Every statement uses IF
  * NOT EXISTS, so rerunning it after dropAllTable, as onUpgrade and onDowngrade do, recreates only
  * what is missing.
  */
 @Override
 public void onCreate(SQLiteDatabase db) {

  // The cache table is missing both on a brand-new database and right after dropAllTable. So in
  // the upgrade and downgrade paths the cache-file deletion runs here a second time.
  boolean isExist = isExistTable(db, "download_and_upload_cache_table");
  Log.d(LOG_TAG, "onCreate isExist:"+isExist);
  if (!isExist) {
   //need delete all file in cache when create table
   DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
  }  
  
  // Types follow SQLite affinity rules: "long integer" contains INT and gets INTEGER affinity, and
  // "boolean" gets NUMERIC affinity. Column order here is the order mCols_Cache lists.
  String DATABASE_CREATE = 
    "Create table if not exists download_and_upload_cache_table("+ 
    "_id integer primary key autoincrement,"+   
    "url_src text,"+
    "file_path text,"+  
    "file_size long integer,"+  
    "request_counter integer,"+  
    "last_modify_date text,"+
    "storage_type integer,"+
    "_index text,"+
    "success boolean,"+
    "file_name text,"+
    "dest_path text,"+
    "file_md5 text "+ 
    ");";
  
  db.execSQL(DATABASE_CREATE);
  
  // create skydrive_task_table table
     DATABASE_CREATE = "Create table if not exists skydrive_task_table("+ 
      "_id integer primary key autoincrement,"+   
      "task_uuid text,"+
      "task_state integer,"+  
      "task_type integer,"+  
      "task_directory integer,"+
      "task_file_scr_path text,"+
      "task_file_tmp_path text,"+  
      "task_file_parent_path text,"+  
      "task_file_dst_path text,"+  
      "task_file_size long integer,"+
      "task_file_name text,"+
      "task_file_id text,"+
      "task_group_uuid text,"+
      "task_msg_id text,"+
      "task_progress long integer "+ 
      ");";

     // Skydrive's task table names its key column task_uuid, unlike the task_id of every other
     // service, and its order matches COLS_SKYDIRVE_TASK.
     db.execSQL(DATABASE_CREATE);
     
  // create skydrive_task_group_table table  
     DATABASE_CREATE = "Create table if not exists skydrive_task_group_table("+ 
      "_id integer primary key autoincrement,"+   
      "group_uuid text,"+
      "group_token text,"+  
      "group_file_size long integer,"+  
      "group_app_name text,"+  
      "group_app_type integer,"+
      "group_net_type integer,"+  
      "group_account_name text,"+ 
      "group_externa_sdcard integer "+ 
      ");";
     
     // Every service's group table declares these same nine columns, matching the identical
     // ConstantValue group arrays.
     db.execSQL(DATABASE_CREATE);

     // create dropbox_resume_table

     DATABASE_CREATE = "Create table if not exists dropbox_resume_table("+
             "_id integer primary key autoincrement,"+
             "task_id text,"+
             "task_state integer,"+
             "task_type integer,"+
             "directory integer,"+
             "file_scr_path text,"+
             "file_tmp_path text,"+
             "file_parent_path text,"+
             "file_dst_path text,"+
             "file_size long integer,"+
             "file_name text,"+
             "file_id text,"+
             "task_group_uuid text,"+
             "task_msg_id text,"+
             "task_progress long integer,"+

             "task_uploadid text,"+
             "task_offset long integer"+
             ");";

     // Dropbox adds task_uploadid and task_offset after the shared columns, which are the last two
     // entries of COLS_DROPBOX.
     db.execSQL(DATABASE_CREATE);

     // create dropbox_task_group_table

     DATABASE_CREATE = "Create table if not exists dropbox_task_group_table("+
             "_id integer primary key autoincrement,"+
             "group_uuid text,"+
             "group_token text,"+
             "group_file_size long integer,"+
             "group_app_name text,"+
             "group_app_type integer,"+
             "group_net_type integer,"+
             "group_account_name text,"+
             "group_externa_sdcard integer "+
             ");";

     db.execSQL(DATABASE_CREATE);

     // create asuswebstorage_task_table table
     DATABASE_CREATE = "Create table if not exists asuswebstorage_task_table("+
             "_id integer primary key autoincrement,"+
             "task_id text,"+
             "task_state integer,"+
             "task_type integer,"+
             "task_directory integer,"+
             "task_file_scr_path text,"+
             "task_file_tmp_path text,"+
             "task_file_parent_path text,"+
             "task_file_dst_path text,"+
             "task_file_size long integer,"+
             "task_file_name text,"+
             "task_file_id text,"+
             "task_group_uuid text,"+
             "task_msg_id text,"+
             "task_progress long integer,"+
             "task_attribute text,"+
             "file_check_sum text,"+
             "translation_id text "+
             ");";
     // AsusWebStorage adds task_attribute, file_check_sum and translation_id, at indexes 15 to 17.
     db.execSQL(DATABASE_CREATE);

     // create asuswebstorage_task_group_table table
     DATABASE_CREATE = "Create table if not exists asuswebstorage_task_group_table("+
             "_id integer primary key autoincrement,"+
             "group_uuid text,"+
             "group_token text,"+
             "group_file_size long integer,"+
             "group_app_name text,"+
             "group_app_type integer,"+
             "group_net_type integer,"+
             "group_account_name text,"+
             "group_externa_sdcard integer "+
             ");";

     db.execSQL(DATABASE_CREATE);

     // create homecloud_task_table table
     DATABASE_CREATE = "Create table if not exists homecloud_task_table("+
             "_id integer primary key autoincrement,"+
             "task_id text,"+
             "task_state integer,"+
             "task_type integer,"+
             "task_directory integer,"+
             "task_file_scr_path text,"+
             "task_file_tmp_path text,"+
             "task_file_parent_path text,"+
             "task_file_dst_path text,"+
             "task_file_size long integer,"+
             "task_file_name text,"+
             "task_file_id text,"+
             "task_group_uuid text,"+
             "task_msg_id text,"+
             "task_progress long integer,"+
             "task_attribute text,"+
             "task_device_id text,"+
             "file_check_sum text,"+
             "translation_id text "+
             ");";
     // HomeCloud inserts task_device_id before file_check_sum, so its last two columns sit one
     // place later than in the AsusWebStorage table. For example, translation_id is index 18 here
     // but 17 there.
     db.execSQL(DATABASE_CREATE);

     // create homecloud_task_group_table table
     DATABASE_CREATE = "Create table if not exists homecloud_task_group_table("+
             "_id integer primary key autoincrement,"+
             "group_uuid text,"+
             "group_token text,"+
             "group_file_size long integer,"+
             "group_app_name text,"+
             "group_app_type integer,"+
             "group_net_type integer,"+
             "group_account_name text,"+
             "group_externa_sdcard integer "+
             ");";

     db.execSQL(DATABASE_CREATE);

     // create googledrive_resume_table table

     DATABASE_CREATE = "Create table if not exists googledrive_resume_table("+
             "_id integer primary key autoincrement,"+
             "task_id text,"+
             "task_state integer,"+
             "task_type integer,"+
             "directory integer,"+
             "file_scr_path text,"+
             "file_tmp_path text,"+
             "file_parent_path text,"+
             "file_dst_path text,"+
             "file_size long integer,"+
             "file_name text,"+
             "file_id text,"+
             "task_group_uuid text,"+
             "task_msg_id text,"+
             "task_progress long integer,"+
             "task_upload_url text "+
             ");";

     // GoogleDrive adds task_upload_url at index 15. Its group table is named
     // google_task_group_table rather than googledrive_, and getTableList repeats that exact name.
     db.execSQL(DATABASE_CREATE);

     // create google_task_group_table table

     DATABASE_CREATE = "Create table if not exists google_task_group_table("+
             "_id integer primary key autoincrement,"+
             "group_uuid text,"+
             "group_token text,"+
             "group_file_size long integer,"+
             "group_app_name text,"+
             "group_app_type integer,"+
             "group_net_type integer,"+
             "group_account_name text,"+
             "group_externa_sdcard integer "+
             ");";

     db.execSQL(DATABASE_CREATE);

     // create baidupcs_resume_table table

     DATABASE_CREATE = "Create table if not exists baidupcs_resume_table("+
             "_id integer primary key autoincrement,"+
             "task_id text,"+
             "task_state integer,"+
             "task_type integer,"+
             "directory integer,"+
             "file_scr_path text,"+
             "file_tmp_path text,"+
             "file_parent_path text,"+
             "file_dst_path text,"+
             "file_size long integer,"+
             "file_name text,"+
             "file_id text,"+
             "task_group_uuid text,"+
             "task_msg_id text,"+
             "task_progress long integer,"+
             "task_upload_url text,"+
             "file_md5 text "+
             ");";

     // BaiduPCS adds task_upload_url and then file_md5, ending at index 16.
     db.execSQL(DATABASE_CREATE);

     // create baidupcs_task_group_table table

     DATABASE_CREATE = "Create table if not exists baidupcs_task_group_table("+
             "_id integer primary key autoincrement,"+
             "group_uuid text,"+
             "group_token text,"+
             "group_file_size long integer,"+
             "group_app_name text,"+
             "group_app_type integer,"+
             "group_net_type integer,"+
             "group_account_name text,"+
             "group_externa_sdcard integer "+
             ");";

     db.execSQL(DATABASE_CREATE);

     // create aucloud_resume_table table

     DATABASE_CREATE = "Create table if not exists aucloud_resume_table("+
             "_id integer primary key autoincrement,"+
             "task_id text,"+
             "task_state integer,"+
             "task_type integer,"+
             "directory integer,"+
             "file_scr_path text,"+
             "file_tmp_path text,"+
             "file_parent_path text,"+
             "file_dst_path text,"+
             "file_size long integer,"+
             "file_name text,"+
             "file_id text,"+
             "task_group_uuid text,"+
             "task_msg_id text,"+
             "task_progress long integer,"+
             "task_upload_url text "+
             ");";

     // AuCloud has the same column set as the GoogleDrive resume table.
     db.execSQL(DATABASE_CREATE);

     // create aucloud_task_group_table table

     DATABASE_CREATE = "Create table if not exists aucloud_task_group_table("+
             "_id integer primary key autoincrement,"+
             "group_uuid text,"+
             "group_token text,"+
             "group_file_size long integer,"+
             "group_app_name text,"+
             "group_app_type integer,"+
             "group_net_type integer,"+
             "group_account_name text,"+
             "group_externa_sdcard integer "+
             ");";

     db.execSQL(DATABASE_CREATE);

     // create yandex_resume_table table

     DATABASE_CREATE = "Create table if not exists yandex_resume_table("+
             "_id integer primary key autoincrement,"+
             "task_id text,"+
             "task_state integer,"+
             "task_type integer,"+
             "directory integer,"+
             "file_scr_path text,"+
             "file_tmp_path text,"+
             "file_parent_path text,"+
             "file_dst_path text,"+
             "file_size long integer,"+
             "file_name text,"+
             "file_id text,"+
             "task_group_uuid text,"+
             "task_msg_id text,"+
             "task_progress long integer,"+
             "task_upload_url text "+
             ");";

     // Yandex has the same column set as the AuCloud and GoogleDrive resume tables.
     db.execSQL(DATABASE_CREATE);

     // create yandex_task_group_table table

     DATABASE_CREATE = "Create table if not exists yandex_task_group_table("+
             "_id integer primary key autoincrement,"+
             "group_uuid text,"+
             "group_token text,"+
             "group_file_size long integer,"+
             "group_app_name text,"+
             "group_app_type integer,"+
             "group_net_type integer,"+
             "group_account_name text,"+
             "group_externa_sdcard integer "+
             ");";

     // Last table. A table added to onCreate must also be added to getTableList, or version
     // changes will not drop it.
     db.execSQL(DATABASE_CREATE);
 }
 
 
 /**
  * @return false if the table does not exist (or tableName is null), true otherwise
  */
 public boolean isExistTable(SQLiteDatabase db, String tableName) {
  // Checks sqlite_master, SQLite's catalog of schema objects. Its name is matched
  // case-insensitively, so "Sqlite_master" resolves. The type='table' filter ignores indexes,
  // views and triggers.
  Log.d(LOG_TAG, "tabbleIsExist tableName:"+tableName);
  boolean result = false;
  // Null is rejected before trim() would dereference it.
  if(tableName == null){
   return false;
  }
  try {
   String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ? ";
   // The name is trimmed and passed as a bound argument. For example, " yandex_task_group_table "
   // matches yandex_task_group_table.
   Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });
   // count(*) always yields one row. Because schema object names are unique, it holds 0 or 1, and
   // 1 means the table exists.
   if(cursor.moveToNext()){
    int count = cursor.getInt(0);
    if(count>0){
     result = true;
    }
   }
   cursor.close();
  } catch (Exception e) {
   // Any query failure is logged and reported as false. In onCreate, false leads to the cache-file
   // deletion.
   Log.e(LOG_TAG, "tabbleIsExist Exception:"+e.toString());
  }
  return result;
 }
 
 /**
  * There is no stepwise migration: every older version is handled the same way. For example,
  * oldVersion 10 drops all seventeen tables and rebuilds them empty at version 11.
  */
 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  if (DBG) Log.d(LOG_TAG, "onUpgrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
  dropAllTable(db);
  onCreate(db);
 }
 
 /**
  * SQLiteOpenHelper's default onDowngrade throws. Here a file from a higher version, say 12, is
  * wiped and rebuilt at 11 instead.
  */
 @Override
 public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  if (DBG) Log.d(LOG_TAG, "onDowngrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
  dropAllTable(db);
  onCreate(db);
 }
 
 /**
  * Cache files are deleted first, while the cache table still exists, and only then are the tables
  * dropped.
  */
 private void dropAllTable(SQLiteDatabase db) {
  
  //need delete all file in cache when delete all table
  DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
  
  // get  all table
  ArrayList<String> mTableList = getTableList();
  if (DBG) Log.d(LOG_TAG, "dropAllTable mTableList.size():"+mTableList.size());
  // Drops tables one at a time by name. The names are fixed literals from getTableList,
  // concatenated into the statement.
  for (int i = 0; i < mTableList.size(); i++) {
   String tableName = mTableList.get(i);
   if (DBG) {
    if (DBG) Log.d(LOG_TAG, "dropAllTable tableName:"+tableName);
   }
   // IF EXISTS lets the loop pass over any listed table that the current file never had.
   String mysql = " DROP TABLE IF EXISTS "+tableName;
   db.execSQL(mysql);
  }
 }
 
 /**
  * Builds a new list of the seventeen table names on each call. It must name every table onCreate
  * creates. An omitted table would survive dropAllTable, and because onCreate uses IF NOT EXISTS,
  * it would keep its old columns after an upgrade.
  */
 private ArrayList<String> getTableList() {
  ArrayList<String> mTableList = new ArrayList<String>();
  mTableList.add("download_and_upload_cache_table");
  mTableList.add("skydrive_task_group_table");
  mTableList.add("skydrive_task_table");
  mTableList.add("dropbox_resume_table");
  mTableList.add("dropbox_task_group_table");
  mTableList.add("asuswebstorage_task_table");
  mTableList.add("asuswebstorage_task_group_table");
  mTableList.add("homecloud_task_table");
  mTableList.add("homecloud_task_group_table");
  mTableList.add("googledrive_resume_table");
  mTableList.add("google_task_group_table");
  mTableList.add("baidupcs_resume_table");
  mTableList.add("baidupcs_task_group_table");
  mTableList.add("aucloud_resume_table");
  mTableList.add("aucloud_task_group_table");
  mTableList.add("yandex_resume_table");
  mTableList.add("yandex_task_group_table");
  return mTableList;
 }
}
