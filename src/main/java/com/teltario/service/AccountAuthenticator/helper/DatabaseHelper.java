/*
 * Builds the schema behind CloudsProvider, filling five tables with fixed INSERT statements. A new
 * database goes through onCreate, and any version change, up or down, drops all five tables and
 * recreates them. That rebuild discards rows written through the provider's raw_sql path. Locale
 * and caller-app ids are single bits, and relation stores bit sums that CloudsProvider tests with
 * &.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The name comes from CloudsProvider, and only this fixed version number decides whether the
	 * upgrade or downgrade rebuild runs.
	 */
	public DatabaseHelper(Context context,String DBName) {

		// a changed version number rebuilds the tables on upgrade or downgrade
		super(context, DBName, null, 20160411);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only IOException is caught; an SQLException from execSQL is unchecked and propagates out
		// of onCreate.
		try {
			createDataBase(db);
		} catch (IOException e) {
			e.printStackTrace();
		};
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			// The drop must come first, because the CREATE TABLE statements have no IF NOT EXISTS
			// and would fail on existing tables.
			cleanDatabase(db);
			createDataBase(db);
		} catch ( IOException e) {
	        throw new Error("Error onUpgrade database");
	    }

	};
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			cleanDatabase(db);
			createDataBase(db);
	    } catch ( IOException e) {
	        throw new Error("Error onDowngrade database");
	    }
	};
	
	private void createDataBase(SQLiteDatabase db) throws IOException{
		
		// A NULL package or version marks a cloud whose availability is not tied to an installed
		// app.
		String sql = "CREATE TABLE [clouds] ( [id] INT,"
				+ "[name] TEXT, [account_type] TEXT, [authtoken_type] TEXT,"
				+ " [package] TEXT, [version] TEXT); ";
		db.execSQL(sql);
		
		String values = "INSERT INTO [clouds] VALUES"
			+ "(1,'googledrive','com.google','oauth2: https://www.googleapis.com/auth/drive','com.google.android.gsf.login','-1'),"
			+ "(2,'webstorage','com.teltario.account.asusservice','com.teltario.asusservice.aws',NULL,NULL),"
			+ "(3,'homecloud','com.teltario.account.asusservice','com.teltario.asusservice.aae',NULL,NULL),"
			+ "(4,'onedrive','com.teltario.account.skydriver','com.teltario.service.authentication.sd',NULL,NULL),"
			+ "(5,'dropbox','com.dropbox.android.account','',NULL,NULL),"
			+ "(6,'baidu','com.teltario.account.baidupcs','com.teltario.service.authentication.bd',NULL,NULL),"
			+ "(7,'aucloud','com.teltario.account.aucloud','com.teltario.service.authentication.auc',NULL,NULL),"
			+ "(8,'officalAWS','com.asus.account.webstorage','','com.ecareme.asuswebstorage','2.1.3'),"
			+ "(9,'yandex','com.teltario.account.ydcloud','com.teltario.service.authentication.yd',NULL,NULL)"
			;
		db.execSQL(values);

		
		sql = "CREATE TABLE [actions] ( [cloud_id] INT, "
				+  " [intent] TEXT"
				+  ");";
		db.execSQL(sql);
		
		// cloud_id refers to clouds.id; each row pairs a cloud with the intent that CloudsProvider
		// may report for filtering out.
		values = "INSERT INTO [actions] VALUES"
				+ "(8,'com.ecareme.asuswebstorage.awsaccountsetting'),"
				+ "(2,'android.intent.action.START_AUTOUPLOADSETTING')" 
				+ ";"
				;
		db.execSQL(values);
		
		/*
		 * The table is used to manage which cloud needs to be excluded and
		 * which one needs to be included.
		 */
		sql = "CREATE TABLE [locale] (  [id] INT,"
				+ "   [zone] CHAR"
				+ ");";
		db.execSQL(sql);

		// Ids are distinct bits so that one relation value can name several zones, for example 13
		// = ww 1 + jp 4 + ru 8.
		values = "INSERT INTO [locale] VALUES" 
				+ "(1,'ww'),"
				+ "(2,'cn'),"
				+ "(4,'jp'),"
				+ "(8,'ru'),"
				+ "(16,'att')"
				;
		db.execSQL(values);
		
		
		sql = "CREATE TABLE [relation] (  [cloud_id] INT,"
				+ "   [locale_ids] INT,"
				+ "   [caller_app_ids] INT,"
				+ "   [comment] TEXT"
				+ ");";
		db.execSQL(sql);
		
		// For example, googledrive's 29 = 1+4+8+16 covers every zone but cn, and caller_app_ids 7
		// = 1+2+4 covers all three apps.
		values = "INSERT INTO [relation] VALUES" 
				+ "(1,29,7,'googledrive'),"
				+ "(2,13,7,'webstorage'),"
				+ "(3,9,7,'homecloud'),"
				+ "(4,13,7,'onedrive'),"
				+ "(5,29,7,'dropbox'),"
				+ "(6,2,7,'baidu'),"
				+ "(7,4,2,'aucloud'),"
				+ "(8,0,0,'officialAWS'),"
				+ "(9,13,3,'yandex')"
				;
		db.execSQL(values);
		
		
		sql = "CREATE TABLE [caller_app] (  [id] INT,"
				+ "   [name] TEXT"
				+ ");";
		db.execSQL(sql);
		
		// "all" has id 7, the union of the other bits, so the default caller matches any cloud
		// that has any caller bit set.
		values = "INSERT INTO [caller_app] VALUES" 
				+ "(1,'filemanager'),"
				+ "(2,'gallery'),"
				+ "(4,'music'),"
				+ "(7,'all')"
				;
		db.execSQL(values);

		
	}
	
	/**
	 * IF EXISTS lets the rebuild run even when some tables were never created.
	 */
	private void cleanDatabase(SQLiteDatabase db) throws IOException{

		String sql = "DROP TABLE IF EXISTS [clouds];";
		db.execSQL(sql);	
		
		sql = "DROP TABLE IF EXISTS [actions];";
		db.execSQL(sql);


		sql = "DROP TABLE IF EXISTS [locale];";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS [relation];";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS [caller_app];";
		db.execSQL(sql);
	}
	
	
}
