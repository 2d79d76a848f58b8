/*
 * Serves one SQLite table, photoevent, through several content URIs that differ in how they filter
 * rows and reshape results. Every query first checks the projection against a fixed column list
 * and then matches the URI. Numeric-ID URIs add an _id condition and fall through into the shared
 * list path. Link URIs hide legacy events and are rebuilt by getLinkedEventCursor, which replaces
 * each cover with a MediaStore image URI. The weather URI is rebuilt by getPhotoWeatherCursor into
 * one weather JSON object per row, the existence URI reads a preference flag instead of the table,
 * and writes accept only the plain event URIs.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEventContentProvider extends ContentProvider {

    /**
     * Table-wide event URI: queries through it skip the legacy filter, and it and its numeric-ID
     * form are the only URIs that insert, update and delete accept.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.azs/photoevents");   	
    /**
     * Maps to PHOTO_EVENT_DETAIL, which reads the same table with neither the legacy filter nor
     * any row rewriting.
     */
    public static final Uri PRIVATE_URI = Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.azs/photoeventsInternal");
    /**
     * Link URI: legacy rows are hidden, cover is replaced by a MediaStore image URI, and events
     * whose bucket has no image are dropped.
     */
    public static final Uri CAL_CLIENT_CONTENT_URI = Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.azs/photoEventLink");

    /**
     * Rows come back reduced to _id and a single weather JSON object, chosen by the first number
     * found in the caller's selection.
     */
    public static final Uri PHOTO_WEATHER_URI = Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.azs/photoWeather");

    /**
     * Answered from the sync_preference flag rather than from the database; see checkDoMigration.
     */
    public  static final Uri PRVIDER_EXIST = Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.azs/contentProviderExist");

    /**
     * The helper opens the database only on the first getWritableDatabase call, so no file work
     * happens in onCreate.
     */
    private PhotoEventSQLiteOpenHelper database;
    private static final int EVENTS = 1;
    private static final int EVENT_ID = 2;

    private static final int PHOTO_EVENT_LINK = 3;
    private static final int PHOTO_EVENT_LINK_ID = 4;

    private static final int PHOTO_EVENT_DETAIL = 5;
    private static final int PHOTO_EVENT_DETAIL_ID = 6;

    private static final int PHOTO_WEATHER = 7;

    private static final int PRVIDER_EXIST_ID = 8;
    
    private static final String AUTHORITY = "com.teltario.photoclusteringservice.contentprovider.azs";
    private static final String BASE_PATH = "photoevents";
    private static final String PATH_PHOTO_EVENT_LINK = "photoEventLink";
    private static final String PATH_PHOTO_WEATHER = "photoWeather";
    private static final String PATH_PRVIDER_EXIST = "contentProviderExist";
    private static final String PATH_PHOTO_EVENT_DETAIL = "photoeventsInternal";
    
    /**
     * "#" matches only a numeric segment, so photoevents/12 gives EVENT_ID while photoevents/abc
     * gives NO_MATCH and then IllegalArgumentException; weather and existence URIs have no ID
     * form.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
      sURIMatcher.addURI(AUTHORITY, BASE_PATH, EVENTS);
      sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", EVENT_ID);
      sURIMatcher.addURI(AUTHORITY, PATH_PHOTO_EVENT_LINK, PHOTO_EVENT_LINK);
      sURIMatcher.addURI(AUTHORITY, PATH_PHOTO_EVENT_LINK + "/#", PHOTO_EVENT_LINK_ID);
      sURIMatcher.addURI(AUTHORITY, PATH_PHOTO_EVENT_DETAIL, PHOTO_EVENT_DETAIL);
      sURIMatcher.addURI(AUTHORITY, PATH_PHOTO_EVENT_DETAIL + "/#", PHOTO_EVENT_DETAIL_ID);
      sURIMatcher.addURI(AUTHORITY, PATH_PHOTO_WEATHER, PHOTO_WEATHER);
      sURIMatcher.addURI(AUTHORITY, PATH_PRVIDER_EXIST, PRVIDER_EXIST_ID);
  }
    
   @Override
   public void shutdown() {
       super.shutdown();
   }

   /**
    * Schema creation and upgrades are delegated to PhotoEventTable; raising DATABASE_VERSION above
    * 2 is what makes existing installs run onUpgrade.
    */
   private static final class PhotoEventSQLiteOpenHelper extends SQLiteOpenHelper {
       private static final String DATABASE_NAME = "photoevent.db";
       private static final int DATABASE_VERSION = 2;
 

       public PhotoEventSQLiteOpenHelper(Context context) {
           super(context, DATABASE_NAME, null, DATABASE_VERSION);
       }
 
       // Method is called during creation of the database
       @Override
       public void onCreate(SQLiteDatabase database) {
           PhotoEventTable.onCreate(database);
       }
 
       // Method is called during an upgrade of the database,
       @Override
       public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
           PhotoEventTable.onUpgrade(database, oldVersion, newVersion);
       }
   }
 
   @Override
   public boolean onCreate() {
       database = new PhotoEventSQLiteOpenHelper(getContext());
       return true;
   }
 
   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
       // Uisng SQLiteQueryBuilder instead of query() method
       Log.d("nokiaddt", ">>>>>" + uri);
       // The projection check runs before URI matching, so an unknown column fails for every URI,
       // including the existence probe; a null projection always passes.
       SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
 
       // check if the caller has requested a column which does not exists
       checkColumns(projection);
 
       // Set the table
       queryBuilder.setTables("photoevent");
       // Strict mode makes the builder check the caller's selection before running it.
       queryBuilder.setStrict(true);
 
       int uriType = sURIMatcher.match(uri);
       switch (uriType) {
       // No break: the ID cases add "_id=<segment>" and then run the list-case code, so
       // photoevents/12 becomes the photoevents query restricted to row 12.
       case EVENT_ID:
       case PHOTO_EVENT_LINK_ID:
       case PHOTO_EVENT_DETAIL_ID:
           // Adding the ID to the original query
           queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
      
       case EVENTS:
       case PHOTO_EVENT_LINK:
       case PHOTO_EVENT_DETAIL:
       case PHOTO_WEATHER:
           SQLiteDatabase db = database.getWritableDatabase();
           // Client only needs to see non-legacy events
           if (uriType != PHOTO_EVENT_DETAIL && uriType != PHOTO_EVENT_DETAIL_ID && uriType != EVENTS && uriType != PHOTO_WEATHER) {
               // Applies only to EVENT_ID, PHOTO_EVENT_LINK and PHOTO_EVENT_LINK_ID, because the
               // condition excludes every other list type.
               String legacyFilter = "state" + "!=" + PhotoEvent.EVENT_STATE.LEGACY.ordinal();
               if (selection == null || selection.isEmpty()) {
                   selection = legacyFilter;
               } else {
                   // The caller's selection is wrapped in parentheses so its OR cannot escape the
                   // filter, e.g. "a=1 OR b=2" becomes "state!=N AND (a=1 OR b=2)", where N is
                   // LEGACY's ordinal.
                   selection = legacyFilter + " AND (" + selection + ")";
               }
           }

           // The link URI always uses the link columns; the link ID URI only when no projection is given
           if (uriType == PHOTO_EVENT_LINK || (uriType == PHOTO_EVENT_LINK_ID && (projection == null || projection.length == 0))) {
               // The forced columns include path and cover, which getLinkedEventCursor needs in
               // order to find the bucket and replace the cover.
               projection = new String[]{"_id", "calEvent", "path", "cover"};
           }

           // selectionArgs pass through unchanged; the legacy filter adds no "?" placeholders, so
           // argument positions still line up.
           Cursor cursor = queryBuilder.query(db, projection, selection,
                   selectionArgs, null, null, sortOrder);

           // An empty result, or a projection without path, skips the rebuild and returns the raw
           // table cursor through the else branch.
           if ((uriType == PHOTO_EVENT_LINK_ID || uriType == PHOTO_EVENT_LINK) && cursor.getCount() > 0
                   && cursor.getColumnIndex("path") >= 0) {
               cursor = getLinkedEventCursor(cursor, projection, selection);

           } else if(uriType == PHOTO_WEATHER && cursor.getCount() > 0) {
               // Only a non-empty weather result is rebuilt; an empty one is returned raw with a
               // notification URI.
               cursor = getPhotoWeatherCursor(cursor, projection, selection);
           } else {

               // make sure that potential listeners are getting notified
               cursor.setNotificationUri(getContext().getContentResolver(), uri);
               // Only cursors taken through this branch carry a notification URI; the
               // MatrixCursors returned above do not. dumpCursor prints every row to standard
               // output.
               DatabaseUtils.dumpCursor(cursor);
           }

          return cursor;

      case PRVIDER_EXIST_ID:
          // This case never touches the database and ignores selection and sort order.
          return checkDoMigration();

      default:
          throw new IllegalArgumentException("Unknown URI: " + uri);
     }
   }
 
   @Override
   public String getType(Uri uri) {
       // No MIME type is reported for any URI.
       return null;
   }
 
   @Override
   public Uri insert(Uri uri, ContentValues values) {
       int uriType = sURIMatcher.match(uri);
       SQLiteDatabase sqlDB = database.getWritableDatabase();
       long id = 0;
       switch (uriType) {
       case EVENTS:
           // SQLiteDatabase.insert returns -1 on failure, which yields a URI ending in "/-1".
           id = sqlDB.insert("photoevent", null, values);
           getContext().getContentResolver().notifyChange(uri, null);
           return Uri.parse(uri + "/" + id);
      default:
          throw new IllegalArgumentException("Unknown URI: " + uri);
       }
   }
 
   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
       int uriType = sURIMatcher.match(uri);
       SQLiteDatabase sqlDB = database.getWritableDatabase();
       int rowsDeleted = 0;

       switch (uriType) {
       case EVENTS:
           // The caller's selection is used as given; a null selection deletes every row.
           rowsDeleted = sqlDB.delete("photoevent", selection,
                   selectionArgs);
           break;

      case EVENT_ID:
           String id = uri.getLastPathSegment();
           // The ID condition is ANDed with the caller's selection, so a row is deleted only if it
           // has that _id and also matches.
           if (TextUtils.isEmpty(selection)) {
               rowsDeleted = sqlDB.delete("photoevent",
                      "_id" + "=" + id, null);
           } else {
                rowsDeleted = sqlDB.delete("photoevent",
                       "_id" + "=" +id + " and ("
                               + selection + ")", selectionArgs);
          }
       break;

       default:
               throw new IllegalArgumentException("Unknown URI: " + uri);
       }

       // Listeners registered on the URI passed in are notified even when no row changed;
       // unmatched URIs have already thrown.
       getContext().getContentResolver().notifyChange(uri, null);
       return rowsDeleted;
   }
 
   @Override
   public int update(Uri uri, ContentValues values, String selection,
           String[] selectionArgs) {

       int uriType = sURIMatcher.match(uri);
       SQLiteDatabase sqlDB = database.getWritableDatabase();
       int rowsUpdated = 0;
       switch (uriType) {
       case EVENTS:
           // Unlike the EVENT_ID case, this path leaves calEvent links on other rows untouched.
           rowsUpdated = sqlDB.update("photoevent",
                   values,
                   selection,
                   selectionArgs);
          break;

       case EVENT_ID:
           String id = uri.getLastPathSegment();
           // A calendar event is linked to at most one album, so clear any
           // existing link to the newly assigned calendar event first
           if (values.containsKey("calEvent")) {
               // Clearing runs before the targeted update, because the reverse order would wipe
               // the new link. Example: row 3 holds calEvent "42" and row 7 is updated to "42", so
               // row 3 becomes "" and then row 7 gets "42". This clearing ignores the caller's
               // selection.
               String calEvent = values.getAsString("calEvent");
               if (calEvent != null && !calEvent.isEmpty()) {
                   // clear mapping to newly assigned calendar event
                   ContentValues contentValues = new ContentValues();
                   contentValues.put("calEvent", "");
                   sqlDB.update("photoevent",
                           contentValues,
                           "calEvent" + "=?",
                           new String[]{calEvent});
               }
           }

           if (TextUtils.isEmpty(selection)) {
               // "_id=<segment>" is the whole condition, and a non-empty selection is ANDed in the
               // same way as in delete.
               rowsUpdated = sqlDB.update("photoevent",
                       values,
                       "_id" + "=" + id,
                       null);
           } else {
               rowsUpdated = sqlDB.update("photoevent",
                       values,
                       "_id" + "=" + id
                               + " and ("
                               + selection + ")",
                       selectionArgs);
           }
           break;

       default:
           throw new IllegalArgumentException("Unknown URI: " + uri);
       }
       getContext().getContentResolver().notifyChange(uri, null);
       return rowsUpdated;
   }

   /**
    * Rejects any projection that contains a name outside this list. Duplicates collapse in the
    * set, so ["_id","_id"] passes, and an empty array passes too.
    */
   private void checkColumns(String[] projection) {
       String[] available = {"_id",
            "count",
            "cover",
            "coverLat",
            "coverLng",
            "end",
            "lat",
            "lng",
            "path",
            "start",
            "state",
            "title",
            "weather",
            "calEvent"};
       if (projection != null) {
           HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
           HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
           // Check if all columns which are requested are available
           if (!availableColumns.containsAll(requestedColumns)) {
               throw new IllegalArgumentException("Unknown columns in projection");
           }
       }
    }

    // Parent cursor is passed referring to an event cursor.
    // Returned cursor is a linked cursor whose cover column holds
    // the content URI of the newest image in the event's bucket
    private Cursor getLinkedEventCursor(Cursor entryCursor, String[] projection, String selection) {
        // query always passes a projection for link URIs, so this fallback only matters for other
        // callers.
        if (projection == null || projection.length == 0) {
            projection = new String[]{"calEvent", "path", "cover"};
        }
        MatrixCursor linkedEventCursor = new MatrixCursor(projection);
        try {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append(MediaStore.Images.ImageColumns.BUCKET_ID)
                .append(" IN (");
            List<String> bucketIds = new ArrayList<String>();
            // Despite its name, bFirstItem becomes true once the first placeholder is written, so
            // every later one gets a leading comma. Example: paths "a", "", "b" give "bucket_id IN
            // (?,?)" with args [a, b].
            boolean bFirstItem = false;
            while (entryCursor.moveToNext()) {
                String bucketId = entryCursor.getString(entryCursor.getColumnIndex("path"));
                if (bucketId == null || bucketId.isEmpty()) {
                    // ignore the event with an invalid bucket ID
                    continue;
                }
                if (bFirstItem) {
                    selectionBuilder.append(",");
                }
                selectionBuilder.append("?");
                bucketIds.add(entryCursor.getString(
                                    entryCursor.getColumnIndex("path")));
                bFirstItem = true;
            }
            selectionBuilder.append(")");
            Map<String, String> bucketCoverMap = new HashMap<String, String>();

            String[] fullProjection = {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID};

            // Looks up every image in the collected buckets with a single query. The sort order
            // comes from DBUtils.chronologicalSortOrder(true), and the first row seen for each
            // bucket becomes its cover.
            Cursor imageCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    fullProjection, selectionBuilder.toString(), bucketIds.toArray(new String[bucketIds.size()]),
                    DBUtils.chronologicalSortOrder(true));
            if (imageCursor != null) {
                try {
                    while (imageCursor.moveToNext()) {
                        String bucketId = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                        // Only the first image per bucket is kept, so later rows in the sort order
                        // never replace it.
                        if (!bucketCoverMap.containsKey(bucketId)) {
                            String imageId = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            bucketCoverMap.put(bucketId, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    imageId).toString());
                        }
                    }
                } finally {
                    imageCursor.close();
                }
            }

            // The caller guarantees at least one row, so rewinding and reading before the first
            // moveToNext is valid.
            entryCursor.moveToFirst();
            do {
                String bucketId = entryCursor.getString(entryCursor.getColumnIndex("path"));
                // Events whose bucket produced no image are left out of the result rather than
                // returned with their old cover.
                if (bucketCoverMap.containsKey(bucketId)) {
                    List<Object> list = new ArrayList<Object>();
                    for (int i = 0; i < entryCursor.getColumnCount(); i++) {
                        if (entryCursor.getColumnName(i).equals("cover")) {
                            list.add(bucketCoverMap.get(bucketId));
                        } else {
                            // Every value is read with getString, so numeric columns reach the
                            // client as strings. Values follow entryCursor's column order, which
                            // matches the MatrixCursor's because both come from the same
                            // projection.
                            list.add(entryCursor.getString(i));
                        }
                    }
                    linkedEventCursor.addRow(list.toArray(new Object[list.size()]));
                }
            } while (entryCursor.moveToNext());

        } finally {
            // The table cursor is always closed here, so the caller owns only the returned
            // MatrixCursor.
            entryCursor.close();
        }
        return linkedEventCursor;
    }

    /**
     * Select newest photo weather object based on the specified photo taken date
     */
    private Cursor getPhotoWeatherCursor(Cursor entryCursor, String[] projection, String selection) {
        MatrixCursor singlePhotoWeatherCursor = null;
        try {
            singlePhotoWeatherCursor = new MatrixCursor(new String[]{"_id", "weather"});
            // The first run of two or more digits in the selection is taken as the photo time,
            // e.g. "start<=1500000000000" gives 1500000000000. A selection made only of "?"
            // placeholders has no such run and leaves Long.MAX_VALUE.
            String pattern = "(\\d{2,})";
            Pattern r = Pattern.compile(pattern);
            Long datetaken = Long.MAX_VALUE;
            Matcher m = r.matcher(selection == null ? "" : selection);
            if(m.find())
            datetaken = Long.valueOf(m.group());
            while (entryCursor.moveToNext()) {
                Object[] row = new Object[2];
                for (int i = 0; i < entryCursor.getColumnCount(); i++) {
                    if (entryCursor.getColumnName(i).equals("_id")) {
                        row[0] = entryCursor.getLong(i);
                    } else if (entryCursor.getColumnName(i).equals("weather")) {
                        String weatherJSONArrayCandidate = entryCursor.getString(i);
                        if (!TextUtils.isEmpty(weatherJSONArrayCandidate)) {
                            try {
                                JSONArray jsonArray = new JSONArray(weatherJSONArrayCandidate);
                                for (int j = 0; j < jsonArray.length(); j ++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(j);
                                    // Element 0 is always taken; each later element replaces it
                                    // until one has lastupdate_long above the photo time. Example:
                                    // updates 100, 200, 300 with photo time 250 give element 1. An
                                    // element without the key reads -1 and is always taken.
                                    if(j>0) {
                                        long dateLastUpdate = jsonObject.optLong("lastupdate_long", -1);
                                        if (dateLastUpdate > datetaken) // updated after the photo was taken
                                            break;
                                    }
                                    weatherJSONArrayCandidate = jsonObject.toString();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Null or empty weather values pass through unchanged.
                        row[1] = weatherJSONArrayCandidate;
                    }
                }
                // The result always has the columns _id and weather, whatever the projection; a
                // column the projection left out stays null in the row.
                singlePhotoWeatherCursor.addRow(row);
            }
        } finally {
            entryCursor.close();
        }
        return singlePhotoWeatherCursor;
    }

    private Cursor checkDoMigration(){
        // Returns one row with _id 1 once SyncDataService has stored hasBeenSynced, and zero rows
        // otherwise, so callers test the row count.
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id"});
        SharedPreferences settings = getContext().getSharedPreferences("sync_preference", Context.MODE_MULTI_PROCESS);
        boolean migration_done = settings.getBoolean("hasBeenSynced",false);
        if(migration_done){
            List<Object> list = new ArrayList<Object>();
            list.add(1);
            matrixCursor.addRow(list);
        }
        return matrixCursor;
    }
}
