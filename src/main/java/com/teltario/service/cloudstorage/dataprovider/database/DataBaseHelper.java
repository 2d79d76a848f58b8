/*
 * Keeps one SQLite helper for data.db at schema version 22 that stores cloud file and folder rows.
 * onCreate builds a file table, a folder table, one joined view and three views filtered by
 * mimetype code, plus tmp_ copies of both tables. It then runs ANALYZE and requests a sync. Any
 * version change in either direction drops everything and rebuilds through onCreate. After a
 * creation that ran ANALYZE, the first getWritableDatabase call reopens the connection once.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static DataBaseHelper sSingleton = null;

    private final Context mContext;
    /**
     * Set by onCreate after ANALYZE and cleared by the first getWritableDatabase;
     * getReadableDatabase is not overridden and does not check it.
     */
    private boolean mReopenDatabase = false;
    /**
     * Fixed at construction; getInstance always passes true.
     */
    private final boolean mDatabaseOptimizationEnabled;

    private DataBaseHelper(Context context, String dbName, boolean optimizationEnabled) {
        super(context, dbName, null, 22);

        mContext = context;
        mDatabaseOptimizationEnabled = optimizationEnabled;
    }

    /**
     * Synchronized so two threads cannot each build an instance. The context from the first call
     * is kept; contexts passed later are ignored.
     */
    public synchronized static DataBaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new DataBaseHelper(context, "data.db", true);
        }

        return sSingleton;
    }

    /**
     * Runs when data.db does not exist yet, and also from onUpgrade and onDowngrade after they
     * drop everything. The if not exists clauses keep a rerun from failing on objects that are
     * still present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each file row points at its folder through folderid. cloud_id is unique in both tables,
        // so inserting a row with a cloud_id already present fails the constraint unless the
        // insert resolves conflicts.
        String createTableColumns_file = "_id INTEGER NOT NULL PRIMARY KEY," +
                "cloud_id TEXT unique," +
                "name TEXT," +
                "mimetype INTEGER," +
                "mimetype_detail TEXT," +
                "url_expired_time INTEGER," +
                "folderid INTEGER REFERENCES [Folder]([_id])," +
                "thumbnail TEXT," +
                "thumbnail_uri TEXT," +
                "rawfile TEXT," +
                "rawfile_width INTEGER," +
                "rawfile_height INTEGER," +
                "rawfile_uri TEXT," +
                "linkuri TEXT," +
                "duration INTEGER," +                                                //play time for video and music
                "artist TEXT," +                                                //artist name for music
                "track_name TEXT,"+                                             //track name for music
                "album TEXT," +                                                    //album name for music
                "size INTEGER," +
                "camera_make INTEGER," +
                "camera_model INTEGER," +
                "location_latitude INTEGER," +
                "location_longitude INTEGER," +
                "location_altitude INTEGER," +
                "lastmodifytime INTEGER," +
                "createtime INTEGER," +
                "verify TEXT," +
                "sync_status INTEGER," +
                "ext TEXT";

        // upperid and cover_cloud_id are plain columns with no constraint tying them to other
        // rows.
        String createTableColumns_folder = "_id INTEGER NOT NULL PRIMARY KEY," +
                "cloud_id TEXT unique," +
                "cloud_type INTEGER," +
                "name TEXT," +
                "user_id TEXT," +
                "path TEXT," +
                "hasfile INTEGER," +
                "upperid INTEGER," +
                "lastmodifytime INTEGER," +
                "createtime INTEGER," +
                "cover_cloud_id TEXT," +
                "ext TEXT";

        // Because the join starts from folder, every folder appears. A folder with no files yields
        // one row whose file columns are null, and a file whose folderid matches no folder is left
        // out. Folder columns that share names with file columns get folder_ aliases, so the
        // view's column names stay unique.
        String createViewStatement = "select " +
                "file.[_id], " +
                "file.[cloud_id], " +
                "file.[name], " +
                "file.[mimetype], " +
                "file.[mimetype_detail], " +
                "file.[thumbnail], " +
                "file.[thumbnail_uri], " +
                "file.[rawfile], " +
                "file.[rawfile_width], " +
                "file.[rawfile_height], " +
                "file.[rawfile_uri], " +
                "file.[linkuri], " +
                "file.[duration], " +
                "file.[artist], " +
                "file.[track_name], " +
                "file.[album], " +
                "file.[size], " +
                "file.[lastmodifytime], " +
                "file.[createtime], " +
                "file.[verify], " +
                "file.[sync_status], " +
                "file.[ext], " +
                "folder.[_id] as folder_id, " +
                "folder.[cloud_id] as folder_cloud_id, " +
                "folder.[cloud_type], " +
                "folder.[name] as folder_name, " +
                "folder.[user_id], " +
                "folder.[path], " +
                "folder.[hasfile], " +
                "folder.[lastmodifytime] as folder_lastmodifytime, " +
                "folder.[createtime] as folder_createtime, " +
                "folder.[cover_cloud_id] as folder_coverid " +
                "from folder " +                                                        //attention: LEFT JOIN
                "left join " +
                "file on folder.[_id]=file.[folderid]";

        // The where clause on a file column drops the null-file rows the left join makes for empty
        // folders, so this view holds only files with mimetype 1, each joined to its folder. It
        // adds the camera and location columns and leaves out duration, artist, track_name and
        // album.
        String createViewImageStatement = String.format("select " +
                "file.[_id], " +
                "file.[cloud_id], " +
                "file.[name], " +
                "file.[mimetype], " +
                "file.[mimetype_detail], " +
                "file.[thumbnail], " +
                "file.[thumbnail_uri], " +
                "file.[rawfile], " +
                "file.[rawfile_width], " +
                "file.[rawfile_height], " +
                "file.[rawfile_uri], " +
                "file.[linkuri], " +
                "file.[size], " +
                "file.[camera_make], " +
                "file.[camera_model], " +
                "file.[location_latitude], " +
                "file.[location_longitude], " +
                "file.[location_altitude], " +
                "file.[lastmodifytime], " +
                "file.[createtime], " +
                "file.[verify], " +
                "file.[sync_status], " +
                "file.[ext], " +
                "folder.[_id] as folder_id, " +
                "folder.[cloud_id] as folder_cloud_id, " +
                "folder.[cloud_type], " +
                "folder.[name] as folder_name, " +
                "folder.[user_id], " +
                "folder.[path], " +
                "folder.[hasfile], " +
                "folder.[lastmodifytime] as folder_lastmodifytime, " +
                "folder.[createtime] as folder_createtime, " +
                "folder.[cover_cloud_id] as folder_coverid " +
                "from folder " +                                                        //attention: LEFT JOIN
                "left join " +
                "file on folder.[_id]=file.[folderid] " +
                "where file.[mimetype]=%s", Integer.valueOf(1));

        // Same join and filter pattern with mimetype 2. It keeps duration, artist, track_name and
        // album, but has no rawfile width or height and no camera or location columns.
        String createViewVideoStatement = String.format("select " +
                "file.[_id], " +
                "file.[cloud_id], " +
                "file.[name], " +
                "file.[mimetype], " +
                "file.[mimetype_detail], " +
                "file.[thumbnail], " +
                "file.[thumbnail_uri], " +
                "file.[rawfile], " +
                "file.[rawfile_uri], " +
                "file.[linkuri], " +
                "file.[duration], " +
                "file.[artist], " +
                "file.[track_name], " +
                "file.[album], " +
                "file.[size], " +
                "file.[lastmodifytime], " +
                "file.[createtime], " +
                "file.[verify], " +
                "file.[sync_status], " +
                "file.[ext], " +
                "folder.[_id] as folder_id, " +
                "folder.[cloud_id] as folder_cloud_id, " +
                "folder.[cloud_type], " +
                "folder.[name] as folder_name, " +
                "folder.[user_id], " +
                "folder.[path], " +
                "folder.[hasfile], " +
                "folder.[lastmodifytime] as folder_lastmodifytime, " +
                "folder.[createtime] as folder_createtime, " +
                "folder.[cover_cloud_id] as folder_coverid " +
                "from folder " +                                                        //attention: LEFT JOIN
                "left join " +
                "file on folder.[_id]=file.[folderid] " +
                "where file.[mimetype]=%s", Integer.valueOf(2));

        // Same column list as the mimetype 2 view, filtered on mimetype 4.
        String createViewMusicStatement = String.format("select " +
                "file.[_id], " +
                "file.[cloud_id], " +
                "file.[name], " +
                "file.[mimetype], " +
                "file.[mimetype_detail], " +
                "file.[thumbnail], " +
                "file.[thumbnail_uri], " +
                "file.[rawfile], " +
                "file.[rawfile_uri], " +
                "file.[linkuri], " +
                "file.[duration], " +
                "file.[artist], " +
                "file.[track_name], " +
                "file.[album], " +
                "file.[size], " +
                "file.[lastmodifytime], " +
                "file.[createtime], " +
                "file.[verify], " +
                "file.[sync_status], " +
                "file.[ext], " +
                "folder.[_id] as folder_id, " +
                "folder.[cloud_id] as folder_cloud_id, " +
                "folder.[cloud_type], " +
                "folder.[name] as folder_name, " +
                "folder.[user_id], " +
                "folder.[path], " +
                "folder.[hasfile], " +
                "folder.[lastmodifytime] as folder_lastmodifytime, " +
                "folder.[createtime] as folder_createtime, " +
                "folder.[cover_cloud_id] as folder_coverid " +
                "from folder " +                                                        //attention: LEFT JOIN
                "left join " +
                "file on folder.[_id]=file.[folderid] " +
                "where file.[mimetype]=%s", Integer.valueOf(4));

        // Tables are created first, then the views that select from them.
        db.execSQL("CREATE TABLE if not exists file (" + createTableColumns_file + ");");
        db.execSQL("CREATE TABLE if not exists folder (" + createTableColumns_folder + ");");
        db.execSQL("CREATE VIEW if not exists view_file AS " + createViewStatement);
        db.execSQL("CREATE VIEW if not exists view_files_image AS " + createViewImageStatement);
        db.execSQL("CREATE VIEW if not exists view_files_video AS " + createViewVideoStatement);
        db.execSQL("CREATE VIEW if not exists view_files_music AS " + createViewMusicStatement);

        // tmp_file gets the file columns plus ext1 and ext2, while tmp_folder uses the folder
        // columns unchanged. The extra columns are appended only after file was created, so file
        // itself lacks them.
        createTableColumns_file += "," +
                "ext1 TEXT," +
                "ext2 TEXT";

        db.execSQL("CREATE TABLE if not exists tmp_file (" + createTableColumns_file + ");");
        db.execSQL("CREATE TABLE if not exists tmp_folder (" + createTableColumns_folder + ");");

        // ANALYZE gathers statistics for the query planner; the flag then makes the next
        // getWritableDatabase close and reopen the connection once.
        if (this.mDatabaseOptimizationEnabled) {
            db.execSQL("ANALYZE;");
            this.mReopenDatabase = true;
        }

        // Requests a sync of the dataprovider authority with no account and empty extras, once the
        // empty schema is in place.
        ContentResolver.requestSync(null, "com.teltario.service.cloudstorage.dataprovider", new Bundle());
    }

    /**
     * Any downgrade, e.g. 23 to 22, loses all stored rows: every view and table is dropped and the
     * empty schema is rebuilt through onCreate, which also reruns ANALYZE and requests a sync.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
        Log.w("DataBaseHelper", "Downgrade database from version " + oldV + " to " + newV + ".");

        db.execSQL("DROP VIEW if exists view_file");
        db.execSQL("DROP VIEW if exists view_files_image");
        db.execSQL("DROP VIEW if exists view_files_video");
        db.execSQL("DROP VIEW if exists view_files_music");
        db.execSQL("DROP TABLE if exists file");
        db.execSQL("DROP TABLE if exists folder");
        db.execSQL("DROP TABLE if exists tmp_file");
        db.execSQL("DROP TABLE if exists tmp_folder");
        onCreate(db);
    }

    /**
     * Same drop-and-rebuild as onDowngrade, so an upgrade such as 21 to 22 also starts from empty
     * tables; the views go before the tables they read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

        Log.w("DataBaseHelper", "Upgrade database from version " + oldV + " to " + newV + ".");

        db.execSQL("DROP VIEW if exists view_file");
        db.execSQL("DROP VIEW if exists view_files_image");
        db.execSQL("DROP VIEW if exists view_files_video");
        db.execSQL("DROP VIEW if exists view_files_music");
        db.execSQL("DROP TABLE if exists file");
        db.execSQL("DROP TABLE if exists folder");
        db.execSQL("DROP TABLE if exists tmp_file");
        db.execSQL("DROP TABLE if exists tmp_folder");
        onCreate(db);
    }


    /**
     * Shares the instance lock with other synchronized callers, so the reopen cannot interleave
     * with another fetch. The flag is cleared before close, so only this one reopen happens, and
     * every later call returns the parent's database directly.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
            // reopen once after ANALYZE ran in onCreate
            if(this.mReopenDatabase) {
                this.mReopenDatabase = false;
                this.close();
                db = super.getWritableDatabase();
            }

        return db;
    }

}
