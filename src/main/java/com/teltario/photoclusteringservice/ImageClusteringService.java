/*
 * Runs one photo-event clustering pass per handled intent: load stored events, set aside the
 * non-virtual ones, recount images tagged to each remaining event and retire events with none,
 * cluster images returned for the remaining event ids, then write dirty events to the event
 * provider. An image is tied to an event through its MediaStore description, rewritten to begin
 * with "PE_<event index>_", and the recount query relies on that prefix. New events from
 * DBSCAN.clustering keep negative indices until insertion gives them the provider's row id. The
 * neeedToNotifyForUpdate flag decides whether the update broadcast is sent.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageClusteringService extends BounedIntentService {
    /**
     * The SD-card mount point comes from a system property, with a fixed path as default, and the
     * camera folder is appended to it.
     */
    private static final String SD_CAMERA_BUCKET_PATH = AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD") + "/DCIM/Camera";
    /**
     * Bucket ids are the String hashCode of the lower-cased folder path, the form MediaStore uses
     * for its bucket_id column; both ids fill the two placeholders of the bucket IN clause in
     * checkExistingCluster.
     */
    static final  String SD_CAMERA_BUCKET_ID = String.valueOf(SD_CAMERA_BUCKET_PATH.toLowerCase(Locale.ENGLISH).hashCode());
    static final String INTERNAL_CAMERA_BUCKET_ID = String.valueOf((Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera").toLowerCase(Locale.ENGLISH).hashCode());
    /**
     * Shared across one pass: cleared in onHandleIntent, set when an event is retired or written,
     * read at the end of updatePhotoEvents.
     */
    private boolean neeedToNotifyForUpdate = false;

    public ImageClusteringService() {
        super("ImageClusteringService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does no work; otherwise the flag is cleared first so the broadcast
        // reflects only this pass.
        if(intent != null) {

            neeedToNotifyForUpdate = false;
            updatePhotoEvents();
        }

    }

    private void updatePhotoEvents() {
        try {
            // 1. Get all active photo events
            List<PhotoEvent> existingClusters = getAllNonLegacyPhotoEvents();

            List<PhotoEvent> concreteEvents = new ArrayList<>();

            Log.d(ImageClusteringService.class.getName(), "We got " + existingClusters.size() + " photo events before analyze");
            Collections.sort(existingClusters);
            Iterator<PhotoEvent> photoEventItr = existingClusters.iterator();

            // Non-virtual events are moved out of the working list, so the recount, clustering and
            // write-back steps below see only virtual events; the removed ones are only counted in
            // the log.
            while(photoEventItr.hasNext()) {
                PhotoEvent event = photoEventItr.next();
                if (event.getState() != PhotoEvent.EVENT_STATE.VIRTUAL) {
                    photoEventItr.remove();
                    concreteEvents.add(event);
                }
            }
            Log.d(ImageClusteringService.class.getName(), "Concrete event count " + concreteEvents.size());
            Log.d(ImageClusteringService.class.getName(), "Active event count " + existingClusters.size());
            // 2. Check each even has images belong to it
            checkExistingCluster(existingClusters);

            // 3. Check if there exists images that haven't been clustered
            existingClusters = processUnClusteredImages(existingClusters);

            // 4. Update all Clusters
            updateExistingClusters(existingClusters);

            // Sent only if some event was retired or written during this pass.
            if(neeedToNotifyForUpdate) {
                sendBroadcast(new Intent("com.teltario.sitd.pkg.photoclustering.azs.EVENT_UPDATE"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(ImageClusteringService.class.getName(), "Exception caught duing doiong photo clustering"+ e.getMessage());
        }
    }

    private List<PhotoEvent> getAllNonLegacyPhotoEvents() {
        List<PhotoEvent> allNonLegacyPhotoEvents = new ArrayList<>();
        // A null projection returns every column; rows come newest id first, a null cursor yields
        // an empty list, and the cursor is closed in finally even if fromCursor throws.
        Cursor cur = getContentResolver().query(PhotoEventContentProvider.PRIVATE_URI, null, null, null, "_id DESC");
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    allNonLegacyPhotoEvents.add(PhotoEvent.fromCursor(cur));
                }
            } finally {
                cur.close();
            }
        }
        return allNonLegacyPhotoEvents;
    }

    /**
     * Rewrites the description of every image in the given events to start with "PE_<index>_", the
     * tag checkExistingCluster searches for; events must already carry their final provider index.
     */
    private void updateImageDescription(List<PhotoEvent> clusters) {

       ArrayList<ContentProviderOperation> updateOperations = new ArrayList<>();
       for (PhotoEvent c: clusters) {
           for (Image img:c.getImages()) {
               StringBuilder newDescriptionBuilder = new StringBuilder();
               // Any old tag is stripped first so tags do not pile up. Example: event 12 with
               // "PE_5_beach" gives "beach" after the replace, then "PE_12_beach";
               // "Event_3__beach" is stripped the same way.
               String newDescription = img.getDescription().replaceAll("_*(PE_|Event_)[0-9]+_+", "");
               newDescriptionBuilder.append("PE_").append(c.getIndex()).append("_").append(newDescription);
               ContentProviderOperation updateOp = ContentProviderOperation.newUpdate(
                       Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(img.getId()))).
                       withValue(MediaStore.Images.Media.DESCRIPTION, newDescriptionBuilder.toString()).
                       build();
               updateOperations.add(updateOp);
           }

       }

        // All updates go to MediaStore as one batch; a failure is only logged and not retried
        // here.
        try {
            getContentResolver().applyBatch(MediaStore.AUTHORITY, updateOperations);
        } catch (RemoteException e) {
            Log.w(ImageClusteringService.class.getName(), "Batch update fail e1");
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.w(ImageClusteringService.class.getName(), "Batch update fail e2");
            e.printStackTrace();
        }

    }

    /**
     * Writes each dirty event to the event provider, latest end time first, attaching weather data
     * to events taken today, then retags the images of every event written.
     */
    private void updateExistingClusters(List<PhotoEvent> clusters) {

        List<PhotoEvent> updatedClusters = new ArrayList<>();
        // Passing rhs before lhs to Long.compare sorts by descending end time.
        Collections.sort(clusters, new Comparator<PhotoEvent>() {
            @Override
            public int compare(PhotoEvent lhs, PhotoEvent rhs) {
                return Long.compare(rhs.getEndTime(), lhs.getEndTime());
            }
        });

        for(PhotoEvent event : clusters) {
            if(event.isDirty()) {

                neeedToNotifyForUpdate = true;
                Log.d(ImageClusteringService.class.getName(), "Update event: id " + event.getIndex() + ", count " + event.getImageCount());
                ContentValues cv = event.toContentValues();
                // -1 means no weather update time is stored in the "migration" preferences; the
                // value is reread for each event, so a reset below is seen by later events.
                long lastWeatherUpdateTime = getSharedPreferences("migration", MODE_MULTI_PROCESS).getLong("latest_weather_update_time", -1);

                if (event.isTodayEvent()) {
                    JSONObject simpleWeather;
                    simpleWeather = getLocalForecast(this);
                    if(event.getInstaWeatherJSON() != null && !event.getInstaWeatherJSON().isEmpty()) {
                        // Existing weather is extended only when a stored update time exists and
                        // the event ends after it; the time is then reset to -1, so at most one
                        // event per stored time gets the appended forecast.
                        if (lastWeatherUpdateTime != -1 && event.getEndTime() > lastWeatherUpdateTime) {
                            getSharedPreferences("migration", MODE_MULTI_PROCESS).edit().putLong("latest_weather_update_time", -1).apply();
                            String weatherData = event.getInstaWeatherJSON();
                            JSONArray weatherArray = null;
                            // Stored weather may be a JSON array or a single object: it is parsed
                            // as an array first, else wrapped in a new array; if neither parses,
                            // the array holds only the new forecast.
                            try {
                                weatherArray = new JSONArray(weatherData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                weatherArray = new JSONArray();
                                JSONObject weatherObj;
                                try {
                                    weatherObj = new JSONObject(weatherData);
                                    weatherArray.put(weatherObj);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            weatherArray.put(simpleWeather);

                            cv.put("weather", weatherArray.toString());
                        }
                    } else if (DBUtils.isWeatherTimeExisted(this)) {
                        // No weather data stored for this event yet, keep the current local forecast
                        JSONArray weatherArray = new JSONArray();
                        weatherArray.put(simpleWeather);
                        cv.put("weather", weatherArray.toString() );
                        Log.d(ImageClusteringService.class.getName(), "Event " + event.getIndex() + " is taken today, and we need to keep weather data");
                    }



                }

                // A non-negative index is an existing provider row, updated by _id; negative
                // indices come from DBSCAN.clustering for new events, which are inserted instead.
                if (event.getIndex() >= 0) {

                    getContentResolver().update(PhotoEventContentProvider.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(event.getIndex())});
                    Log.i(ImageClusteringService.class.getName(), "Event " + event.getIndex() + " updated");

                }else {

                   Uri photoEventUri = getContentResolver().insert(PhotoEventContentProvider.CONTENT_URI, cv);
                    Log.d(ImageClusteringService.class.getName(),"PhotoEvent Uri" + photoEventUri);
                    // The new row id, the last path segment of the returned Uri, replaces the
                    // negative index so the description rewrite tags images with the real id.
                    event.setIndex(Integer.valueOf(photoEventUri.getLastPathSegment()));
                    Log.i(ImageClusteringService.class.getName(), "Event " + event.getIndex() + " inserted");
                }

                // Collected only after insertion, so each event handed to updateImageDescription
                // has its final index.
                updatedClusters.add(event);
            }
        }
        if(!updatedClusters.isEmpty()) {
            updateImageDescription(updatedClusters);
        }
    }

    /**
     * Collects images returned by the Query built from the remaining event ids, or from no ids
     * when there are none, and feeds them to DBSCAN.clustering together with the events.
     */
    private List<PhotoEvent> processUnClusteredImages(List<PhotoEvent> photoEvents) {
        Query query;
        if (photoEvents.isEmpty()) {
            query = Query.generateQuery();
        } else {
            String[] ids = new String[photoEvents.size()];
            int index = 0;
            for(PhotoEvent c:photoEvents) {
                ids[index++] = String.valueOf(c.getIndex());
            }
            query = Query.generateQuery(ids);
        }
        Cursor cur  = getContentResolver().query(query.uri, query.projection, query.selection, query.selectionArgs, query.sortOrder);

        // A LinkedList, since DBSCAN.clustering repeatedly removes from and inserts at the front
        // of this list.
        List<Image>  images = new LinkedList<>();
        if (cur != null) {
            Log.d(ImageClusteringService.class.getName(), "Unclustered Images " + cur.getCount());
            try {
                while (cur.moveToNext()) {
                    Image image = Image.createFromCursor(cur);

                    images.add(image);
                }
            }

            finally {
                cur.close();
            }
        }

        if (images.isEmpty()) {
            Log.d(ImageClusteringService.class.getName(), "No un clustered image");
        } else {
            Log.d(ImageClusteringService.class.getName(), "Start analyze " + images.size() + " photos");
            // clustering adds new events to photoEvents itself and returns that same list, so
            // existing events may also gain images here.
            List<PhotoEvent> newClusters = DBSCAN.clustering(photoEvents, images);
            Log.d(ImageClusteringService.class.getName(), "Now we have " + newClusters.size() + " clusters");
            photoEvents = newClusters;
        }

        return photoEvents;
    }
    /**
     * Check whether event still exist.
     */
    private void checkExistingCluster(List<PhotoEvent> mExistingClusters) {
        // With no events there is nothing to recount, and skipping also keeps the OR group of the
        // query below from being empty.
        if (!mExistingClusters.isEmpty()) {


            Iterator<PhotoEvent> photoEventItr = mExistingClusters.iterator();

            // Every count starts at zero and events are looked up by index, so counts reflect only
            // the query below.
            SparseArray<PhotoEvent> photoEventLookup = new SparseArray<>();
            int[] eventIds = new int[mExistingClusters.size()];
            int i=0;
            for (PhotoEvent e: mExistingClusters) {
                e.setTempCount(0);
                eventIds[i++] = e.getIndex();
                photoEventLookup.put(e.getIndex(), e);
            }

            // Matches images and videos in the internal or SD camera bucket whose description
            // starts with the tag of one of the events.
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("(media_type = ").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            .append(" OR media_type = ").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                    .append(") AND ")
                    .append(MediaStore.Files.FileColumns.BUCKET_ID).append(" IN ")
                    .append("(?,?) AND ")
                    .append("( ");
            List<String> args = new ArrayList<>();
            args.add(INTERNAL_CAMERA_BUCKET_ID);
            args.add(SD_CAMERA_BUCKET_ID);
            for (int eventIndex=0; eventIndex<eventIds.length; eventIndex++) {

                  // Underscore is a LIKE wildcard, hence the backslash escapes. Example: for
                  // events 7 and 9 the arguments are the two bucket ids, "PE\_7\_%", "\",
                  // "PE\_9\_%", "\"; unescaped, the pattern for event 1 would also match
                  // "PE_12_x".
                  whereBuilder.append(MediaStore.Images.ImageColumns.DESCRIPTION).append(" LIKE ? ESCAPE ?");
                  args.add("PE\\_"+ eventIds[eventIndex] + "\\_%");
                  args.add("\\");
                if (eventIndex != eventIds.length-1) {
                    whereBuilder.append(" OR ");
                }
            }
            whereBuilder.append(" )");
            // Rows come newest first by capture time, with date_modified as fallback, so the first
            // row seen for an event is its newest item.
            Cursor imageCur = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                         new String[] {MediaStore.Files.FileColumns._ID,
                                MediaStore.Images.Media.LATITUDE,
                                MediaStore.Images.Media.LONGITUDE,
                                MediaStore.Images.Media.DESCRIPTION}, whereBuilder.toString(), args.toArray(new String[args.size()]),
                        DBUtils.chronologicalSortOrder(true));
            if (imageCur != null) {
                try {
                    while (imageCur.moveToNext()) {
                        String description = imageCur.getString(3);
                        // The index is the text between "PE_" and the next underscore. Example:
                        // "PE_12_beach" gives substring(3, 5), that is "12".
                        String pefix = description.substring(3, description.indexOf("_", 3));
                        int id = Integer.parseInt(pefix);
                        PhotoEvent pe = photoEventLookup.get(id);
                        if (pe != null) {
                            // A count of zero marks the first, newest row for this event, which
                            // supplies its cover image and location.
                            if (pe.getTempCount() == 0) {
                                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageCur.getInt(0)));
                                String lat = imageCur.getString(1);
                                String lng = imageCur.getString(2);
                                pe.setCoverImageUriAndGeoLoc(uri, lat, lng);
                            }

                            pe.setTempCount(pe.getTempCount() + 1);
                        }

                    }
                } finally {
                    imageCur.close();
                }
            }

            // Every event gets the fresh count; events with none are dropped from the working list
            // and marked LEGACY in the provider rather than deleted, which also triggers the
            // broadcast.
            while (photoEventItr.hasNext()) {
                PhotoEvent photoEvent = photoEventItr.next();
                photoEvent.setImageCount(photoEvent.getTempCount());
                if (photoEvent.getTempCount() == 0) {
                    neeedToNotifyForUpdate = true;
                    photoEventItr.remove();
                    Log.d(ImageClusteringService.class.getName(), "Delete event"+ photoEvent.getUri());
                    ContentValues cv = new ContentValues();
                    cv.put("state", PhotoEvent.EVENT_STATE.LEGACY.ordinal());
                    getContentResolver().update(photoEvent.getUri(), cv, null, null);
                }
            }
        }
    }

    /**
     * Builds a weather JSON object from the first cityweather row whose currentLocation is 0, plus
     * the temperature unit from the first widgetcity row; the result is empty when there is no
     * cursor or no row.
     */
    private JSONObject getLocalForecast(Context context) {
        Uri uri = Uri.parse("content://com.teltario.weathertime.provider/cityweather");
        Cursor cur = context.getContentResolver().query(uri, null, "currentLocation = 0", null, null);
        JSONObject simpleWeatherData = new JSONObject();

        if (null != cur) {
            try {
                if (cur.moveToNext()) {
                    Cursor weatherUnit = context.getContentResolver().query(Uri.parse("content://com.teltario.weathertime.provider/widgetcity"), null, null, null, null);

                    if (weatherUnit != null) {
                        try {
                            if (weatherUnit.moveToNext()) {
                                simpleWeatherData.put("tempunits", weatherUnit.getString(weatherUnit.getColumnIndex("tempunits")));
                            }
                        } finally {
                            weatherUnit.close();
                        }
                    }

                    simpleWeatherData.put("cityname", cur.getString(cur.getColumnIndex("cityname")));
                    simpleWeatherData.put("weathericon", cur.getInt(cur.getColumnIndex("weathericon")));
                    // Float readings are rounded with Math.round; example: 21.5 becomes 22 and
                    // -3.6 becomes -4.
                    simpleWeatherData.put("temperature", Math.round(cur.getFloat(cur.getColumnIndex("temperature"))));
                    simpleWeatherData.put("weathertext", cur.getString(cur.getColumnIndex("weathertext")));
                    simpleWeatherData.put("adminArea", cur.getString(cur.getColumnIndex("adminArea")));
                    simpleWeatherData.put("country", cur.getString(cur.getColumnIndex("country")));

                    simpleWeatherData.put("realfeel", Math.round(cur.getFloat(cur.getColumnIndex("realfeel"))));
                    simpleWeatherData.put("humidity", cur.getString(cur.getColumnIndex("humidity")));
                    simpleWeatherData.put("windspeed", cur.getString(cur.getColumnIndex("windspeed")));
                    simpleWeatherData.put("winddirection", cur.getString(cur.getColumnIndex("winddirection")));
                    simpleWeatherData.put("speedunits", cur.getString(cur.getColumnIndex("speedunits")));
                    simpleWeatherData.put("sunrise", cur.getString(cur.getColumnIndex("sunrise0")));
                    simpleWeatherData.put("sunset", cur.getString(cur.getColumnIndex("sunset0")));
                    simpleWeatherData.put("hightemp_day", Math.round(cur.getFloat(cur.getColumnIndex("hightemp_day0"))));
                    simpleWeatherData.put("lowtemp_day", Math.round(cur.getFloat(cur.getColumnIndex("lowtemp_day0"))));
                    simpleWeatherData.put("hightemp_night", Math.round(cur.getFloat(cur.getColumnIndex("hightemp_night0"))));
                    simpleWeatherData.put("lowtemp_night", Math.round(cur.getFloat(cur.getColumnIndex("lowtemp_night0"))));
                    simpleWeatherData.put("feel_hightemp", Math.round(cur.getFloat(cur.getColumnIndex("feel_hightemp0"))));
                    simpleWeatherData.put("feel_lowtemp", Math.round(cur.getFloat(cur.getColumnIndex("feel_lowtemp0"))));
                    simpleWeatherData.put("lastupdate_long", cur.getLong(cur.getColumnIndex("lastupdate_long")));

                }
            } catch (JSONException e) {
                // A JSON error stops filling and returns the fields put so far; the cursor is
                // still closed in finally.
                e.printStackTrace();
                Log.e(ImageClusteringService.class.getName(), "Error while parsing weather data.");
            } finally {
                cur.close();
            }
        }

        return simpleWeatherData;
    }

}
