/*
 * Serves a content provider over a local clouds.db database: three fixed paths return lists of
 * cloud accounts and actions filtered for this device, and a raw_sql path gives plain query,
 * insert, update and delete on whichever table its last segment names. Each list path runs a join
 * once, caches the resulting CloudObj rows in a field, and on every call builds a new MatrixCursor
 * by checking each cached row against the installed package's version and the device locale. The
 * locale comes from system properties and is one of ww, cn, jp or att. The list methods are
 * synchronized on the provider, and onLowMemory takes the same lock to empty the caches so the
 * next query reloads them.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CloudsProvider extends ContentProvider {

	/**
	 * Maps the authority's paths to codes 0 to 3; match returns -1 for any other URI, which every
	 * switch below sends to its default branch and throws IllegalArgumentException.
	 */
	static protected UriMatcher uriMatcher;
	private final String DROPBOX_ACCOUNT_TYPE = "com.dropbox.android.account";
	private final String HOMECLOUD_TOKEN_TYPE = "com.teltario.asusservice.aae";

	static {
		// Setup URI matcher
		uriMatcher = new UriMatcher(-1);
		uriMatcher.addURI("com.teltario.service.account.clouds", "available", 0);
		uriMatcher.addURI("com.teltario.service.account.clouds", "exclude", 1);
		uriMatcher.addURI("com.teltario.service.account.clouds",
				"action_filterout", 2);
		// The * matches a single path segment, which query, insert, update and delete all use as
		// the table name.
		uriMatcher.addURI("com.teltario.service.account.clouds", "raw_sql/*", 3);
	}

	private DatabaseHelper mOpenHelper;
	/**
	 * Keyed by caller app name, taken from projection[0] or "all"; each list holds every joined
	 * row for that key, before the per-call version checks.
	 */
	private HashMap<String, List<CloudObj>> mCachedAvailableClouds = new HashMap<String, List<CloudObj>>();
	/**
	 * Filled only while empty and shared by all callers; an empty query result leaves the list
	 * empty, so the query runs again on the next call.
	 */
	private List<CloudObj> mCachedExcludeClouds = new ArrayList<CloudObj>();
	private List<CloudObj> mCachedFilteroutActions = new ArrayList<CloudObj>();

	/**
	 * One joined row; a field stays null when the query that filled it did not select that column,
	 * e.g. the filter-out query selects no account_type.
	 */
	public class CloudObj {
		String name;
		String account_type;
		String authtoken_type;
		String packageName;
		String version;
		String intent;
		String action;
	}

	/**
	 * Reads the cursor's current row; getColumnIndex gives -1 for a column the query did not
	 * select, and that field is left null.
	 */
	private CloudObj getCloudFromCursor(Cursor cursor) {

		CloudObj cloud = new CloudObj();

		int index = cursor.getColumnIndex("name");
		if (index != -1) {
			cloud.name = cursor.getString(index);
		}
		index = cursor.getColumnIndex("account_type");
		if (index != -1) {
			cloud.account_type = cursor.getString(index);
		}
		index = cursor.getColumnIndex("authtoken_type");
		if (index != -1) {
			cloud.authtoken_type = cursor.getString(index);
		}
		index = cursor.getColumnIndex("package");
		if (index != -1) {
			cloud.packageName = cursor.getString(index);
		}
		index = cursor.getColumnIndex("version");
		if (index != -1) {
			cloud.version = cursor.getString(index);
		}
		index = cursor.getColumnIndex("intent");
		if (index != -1) {
			cloud.intent = cursor.getString(index);
		}
		index = cursor.getColumnIndex("action");
		if (index != -1) {
			cloud.action = cursor.getString(index);
		}

		return cloud;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext(), "clouds.db");
		return true;
	}

	// callback for application must clear cached data.
	@Override
	public void onLowMemory() {
		// Locks the same monitor as the synchronized list methods, so a cache is never emptied
		// while one of them is filling or reading it.
		synchronized (this) {
			Set<String> keys = mCachedAvailableClouds.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				mCachedAvailableClouds.get(it.next()).clear();
			}

			mCachedAvailableClouds.clear();
			mCachedExcludeClouds.clear();
			mCachedFilteroutActions.clear();
		}
	}

	@Override
	public String getType(Uri uri) {

		// Only the available path has a MIME type; the other three codes and unmatched URIs throw.
		switch (uriMatcher.match(uri)) {
		case 0:
			return "vnd.android.cursor.dir/clouds.db";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
		case 0:
			cursor = getAvailableClouds(projection);
			break;
		case 1:
			cursor = getExcludeClouds();
			break;
		case 2:
			cursor = getFilteroutActions();
			break;
		case 3:
			// the table named in the path, filtered by the selection and its arguments
			cursor = getForceEnabledClouds(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}

		return cursor;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final String NO_NULL_COLUMN_HACK = null;
		final String TABLE = uri.getLastPathSegment();
		SQLiteDatabase db = null;
		switch (uriMatcher.match(uri)) {
		case 3:
			db = mOpenHelper.getWritableDatabase();
			// insert returns the new row id, or -1 on failure, so observers are notified only when
			// a row was added; the returned URI is the request URI either way, not one naming the
			// new row.
			if (db.insert(TABLE, NO_NULL_COLUMN_HACK, values) > 0L) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return uri;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final String TABLE = uri.getLastPathSegment();
		SQLiteDatabase db = null;
		switch (uriMatcher.match(uri)) {
		case 3:
			db = mOpenHelper.getWritableDatabase();
			int count = db.delete(TABLE, selection, selectionArgs);
			// Observers of this table URI are notified only when rows were actually removed.
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return count;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final String TABLE = uri.getLastPathSegment();
		SQLiteDatabase db = null;
		switch (uriMatcher.match(uri)) {
		case 3:
			db = mOpenHelper.getWritableDatabase();
			int count = db.update(TABLE, values, selection, selectionArgs);
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return count;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}
	}

	private synchronized Cursor getAvailableClouds(String[] project) {

		// With no projection the cache key and the bound caller name are both "all".
		String caller_app = "all";
		if (project != null && project.length > 0) {
			caller_app = project[0];
		}

		if (!mCachedAvailableClouds.containsKey(caller_app)) {
			String locale = getLocaleBySKU();
			Log.d("CloudsProvider", "getAvailableClouds locale:" + locale);
			// Both conditions test bit masks: a row qualifies when its caller_app_ids shares a bit
			// with the caller's id, e.g. ids 6 and id 4 give 4, non-zero, so it matches, while id
			// 1 gives 0 and it does not.
			String condition_app = " caller_app_ids & (select id from caller_app where name=?) != 0";
			String condition_locale = " locale_ids & (select id from locale where zone='"
					+ locale + "') != 0";

			String sql = "select [name],[account_type],[authtoken_type],[package],[version]"
					+ ",[caller_app_ids],[locale_ids]  from clouds inner join [relation]"
					+ " on clouds.[id]=relation.[cloud_id] where "
					+ condition_app + " AND " + condition_locale;

			List<CloudObj> clouds = new ArrayList<CloudObj>();

			Cursor cursor = null;
			try {
				// caller_app is bound to the single ? in condition_app; the locale is already part
				// of the SQL text.
				cursor = mOpenHelper.getReadableDatabase().rawQuery(sql, new String[] { caller_app });
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CloudObj cloud = getCloudFromCursor(cursor);
						clouds.add(cloud);
					}
				}
			} finally {

				if (cursor != null) {
					cursor.close();
				}
			}

			mCachedAvailableClouds.put(caller_app, clouds);
		}
		// Only these three columns reach the caller; package and version are used just for
		// filtering.
		String[] cloudInfo = new String[] { "name", "account_type",
				"authtoken_type" };
		MatrixCursor matrixcursor = new MatrixCursor(cloudInfo);
		
		Boolean isATT_pf450cl = isPF450CL_ATT();
		if(!isATT_pf450cl){		//PF450CL - ATT shows no available clouds
			for (CloudObj cloud : mCachedAvailableClouds.get(caller_app)) {
				// Validity is checked on every call, not cached, so installing or upgrading a
				// package changes the result without reloading; rows with no package or version
				// pass.
				Boolean toBeAdded = isValidAccount(cloud.packageName,cloud.version);
	
				// This account type is listed whatever the version check says.
				if(DROPBOX_ACCOUNT_TYPE.equals(cloud.account_type)){
					toBeAdded = true;
				}
				
				if (toBeAdded) {
					matrixcursor.addRow(new Object[] { cloud.name,
							cloud.account_type, cloud.authtoken_type });
				}
			}
		}

		return matrixcursor;
	}

	private synchronized Cursor getExcludeClouds() {
		String locale = getLocaleBySKU();
		// Selects rows whose locale mask has no bit in common with the current locale's id.
		if (mCachedExcludeClouds.isEmpty()) {
			String condition_locale = " locale_ids & (select id from locale where zone='"
					+ locale + "') == 0";

			String sql = "select [name],[account_type],[authtoken_type],[package],[version]"
					+ ",[locale_ids]  from clouds inner join [relation]"
					+ " on clouds.[id]=relation.[cloud_id] where "
					+ condition_locale;

			Cursor cursor = null;
			try {
				cursor = mOpenHelper.getReadableDatabase().rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CloudObj cloud = getCloudFromCursor(cursor);
						mCachedExcludeClouds.add(cloud);
					}
				}
			} finally {

				if (cursor != null) {
					cursor.close();
				}
			}

		}

		String[] cloudInfo = new String[] { "name", "account_type" };
		MatrixCursor matrixcursor = new MatrixCursor(cloudInfo);
		for (CloudObj cloud : mCachedExcludeClouds) {
			Boolean toBeAdded = isValidAccount(cloud.packageName,cloud.version);
			// The same account type that available always lists is never listed here.
			if(DROPBOX_ACCOUNT_TYPE.equals(cloud.account_type)){
				toBeAdded = false;
			}
			// The home-cloud token type is not excluded when the locale is jp.
			if(HOMECLOUD_TOKEN_TYPE.equals(cloud.authtoken_type) && "jp".equals(locale)){
				toBeAdded = false;
			}
			
			if (toBeAdded) {
				matrixcursor.addRow(new Object[] { cloud.name,
						cloud.account_type });
			}
		}

		return matrixcursor;

	};

	private Cursor getForceEnabledClouds(String table, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Passes the request straight to SQLiteDatabase.query; the returned cursor belongs to the
		// caller, who must close it.
		return mOpenHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Returns true when package or version is empty, false when the package is not installed, and
	 * otherwise whether the installed versionName is at least the expected version.
	 */
	private boolean isValidAccount(String packageName,String expectedVersion){
		boolean ret = false;
		
		if(!TextUtils.isEmpty(packageName)
				&& !TextUtils.isEmpty(expectedVersion)){
			
			PackageManager mpackMan = getContext().getPackageManager();
			try {
				PackageInfo pinfo = mpackMan.getPackageInfo(packageName, 0);
				String packVersion = pinfo.versionName;
				ret = expectVersion(packVersion,expectedVersion);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			ret = true;
		}
		
		return ret;
	}
	
	private synchronized Cursor getFilteroutActions() {

		String locale = getLocaleBySKU();
		Boolean isPf450_ATT= isPF450CL_ATT();
		
		if (mCachedFilteroutActions.isEmpty()) {

			String sql = " select [intent],[package],[authtoken_type],[version],[name] "
					+ "from actions join clouds on actions.cloud_id = clouds.id  ";

			Cursor cursor = null;
			try {
				cursor = mOpenHelper.getReadableDatabase().rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CloudObj cloud = getCloudFromCursor(cursor);
						mCachedFilteroutActions.add(cloud);
					}
				}
			} finally {

				if (cursor != null) {
					cursor.close();
				}
			}

		}

		String[] cloudInfo = new String[] { "intent", "name" };
		MatrixCursor matrixcursor = new MatrixCursor(cloudInfo);
		for (CloudObj cloud : mCachedFilteroutActions) {
			// filter platform
			Boolean toBeAdded = false;
			// Inverted check: an action is listed when its cloud's package is missing or older
			// than the required version.
			toBeAdded = !isValidAccount(cloud.packageName,cloud.version);
			// The home-cloud token type's actions are listed regardless for the jp locale or when
			// the product-and-SKU check holds.
			if(HOMECLOUD_TOKEN_TYPE.equals(cloud.authtoken_type) && (locale.equals("jp") || isPf450_ATT)){
					toBeAdded = true;
			}
			
			
			if (toBeAdded) {
				matrixcursor.addRow(new Object[] { cloud.intent, cloud.name });
			}
		}

		return matrixcursor;
	}

	/**
	 * Compares part by part up to expect's length; e.g. actual 2.10.1 against 2.9 gives [2,10,1]
	 * and [2,9], the first parts tie and 10 > 9 returns true, while all parts equal also gives
	 * true.
	 */
	private Boolean expectVersion(String actualV, String expectV) {
		Boolean ret = false;
		int[] actual = getSubVersions(actualV);
		int[] expect = getSubVersions(expectV);

		// An expected version with more parts than the actual one, e.g. 2.9 against 2.9.1, returns
		// false even if the shared parts match.
		if (actual != null && expect != null && expect.length <= actual.length) {

			for (int i = 0; i < expect.length; i++) {
				if (actual[i] != expect[i]) {
					if (actual[i] > expect[i]) {
						ret = true;
					} else {
						ret = false;
					}
					return ret;
				}
			}
			ret = true;

		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Splits on dots into integers, e.g. 1.a.3 gives [1,0,3]; an empty or null version gives null,
	 * which expectVersion treats as a failed match.
	 */
	private int[] getSubVersions(String version) {

		int[] subversion = null;

		if (!TextUtils.isEmpty(version)) {

			String[] codes = version.split("\\.");
			if (codes != null) {

				int len = codes.length;
				subversion = new int[len];

				for (int i = 0; i < len; i++) {

					int subcode = 0;
					try {
						// A non-numeric part stays 0 instead of failing the whole parse.
						subcode = Integer.parseInt(codes[i]);
					} catch (NumberFormatException e) {

					}

					subversion[i] = subcode;
				}
			}
		}
		return subversion;
	}
	//Return platform SKU: ww, cn, jp or att
		public static String getLocaleBySKU() {
			// Checked in order: the listed product-name prefixes, then the OEM region, then the
			// one exact jp product name, else ww; the product-and-SKU check runs last and
			// overrides any of these with att.
			String locale = "ww";
			String sku = AsusSystemProperties.get("ro.product.name").toLowerCase();
			if(sku != null){
				if (sku.startsWith("cn")||sku.startsWith("iqy")||sku.startsWith("cucc")||sku.startsWith("cmcc")||sku.startsWith("ctcc")) {
					locale = "cn";
				}else if(isCN()){
					locale = "cn";
				}else if(sku.equals("k015_jp_kdi")){
					locale = "jp";
				}
			}
			
			if(isPF450CL_ATT()){
				locale = "att";
			}
	    
			return locale;
		}
		
		/**
		 * True when the OEM region property starts with cn, in any case.
		 */
		public static Boolean isCN() {
			boolean isCN = false;
			String sku_oem_region = AsusSystemProperties.get("ro.build.asus.oem.region");
			
			if(sku_oem_region != null){
				if (sku_oem_region.toLowerCase().startsWith("cn")) {
					isCN = true;
				}
			}
			return Boolean.valueOf(isCN);
		}
		/**
		 * Both the build product and the SKU property must match exactly after lowercasing.
		 */
		public static Boolean isPF450CL_ATT(){
			String product = AsusSystemProperties.get("ro.build.product").toLowerCase();
			String sku_att = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
			
			return ("pf450cl".equals(product) && "att".equals(sku_att));
		}


}
