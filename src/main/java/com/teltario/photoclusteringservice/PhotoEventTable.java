/*
 * Holds the SQL for the photoevent table and static create and upgrade hooks for a database helper
 * to call. The column names match those PhotoEvent reads and writes. onUpgrade drops the table and
 * builds it again, so any version change loses every stored event and clustering starts from
 * empty. _id is an integer primary key, so SQLite assigns it when an insert leaves it out.
 */
package com.teltario.photoclusteringservice;

import android.database.sqlite.SQLiteDatabase;

/** The `photoevent` table: one row per photo event. */
public class PhotoEventTable {

    public static final String TABLE_PHOTOEVENT = "photoevent";

    private static final String DATABASE_CREATE = "create table " + TABLE_PHOTOEVENT + "("
            + "_id integer primary key, "
            + "count integer, "
            + "cover text, "
            + "coverLat text, "
            + "coverLng text, "
            + "end integer, "
            + "lat text, "
            + "lng text, "
            + "path text, "
            + "start integer, "
            + "state integer, "
            + "title text, "
            + "weather text, "
            + "calEvent text"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOEVENT);
        onCreate(database);
    }
}
