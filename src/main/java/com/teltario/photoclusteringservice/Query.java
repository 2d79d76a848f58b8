/*
 * Builds the arguments for a ContentResolver query over MediaStore Files. It selects images and
 * videos in the two camera buckets, oldest first, leaving out rows whose description already
 * carries the tag of one of the given events. generateQuery() with no ids applies only the type
 * and bucket filter. The public fields are filled once and handed as they are to a query call.
 */
package com.teltario.photoclusteringservice;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The MediaStore query for the camera images and videos that no current event has tagged yet. */
public class Query {
    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;

    public static Query generateQuery() {
        return generateQuery(new String[0]);
    }

    /** Oldest first: DBSCAN grows each cluster along this order. */
    public static Query generateQuery(String[] eventIds) {
        Query query = new Query();
        query.uri = MediaStore.Files.getContentUri("external");
        query.projection = new String[] {MediaStore.Files.FileColumns._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE};
        StringBuilder where = new StringBuilder();
        where.append("(media_type = ").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                .append(" OR media_type = ").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                .append(") AND ").append(MediaStore.Files.FileColumns.BUCKET_ID).append(" IN (?,?)");
        List<String> args = new ArrayList<>();
        // Bound in this order to the two placeholders of IN (?,?).
        args.add(ImageClusteringService.INTERNAL_CAMERA_BUCKET_ID);
        args.add(ImageClusteringService.SD_CAMERA_BUCKET_ID);
        // Each event id adds one clause and two more arguments, so ids {5} give four arguments in
        // all. ifnull turns a NULL description into '', because NOT LIKE on NULL yields NULL and
        // would drop untagged rows.
        for (String id : eventIds) {
            where.append(" AND ifnull(").append(MediaStore.Images.ImageColumns.DESCRIPTION)
                    .append(", '') NOT LIKE ? ESCAPE ?");
            // The underscores are escaped so LIKE matches them literally rather than as any one
            // character. For id 7 the pattern is PE\_7\_%, which matches descriptions starting
            // with PE_7_.
            args.add("PE\\_" + id + "\\_%");
            args.add("\\");
        }
        query.selection = where.toString();
        query.selectionArgs = args.toArray(new String[args.size()]);
        query.sortOrder = DBUtils.chronologicalSortOrder(false);
        return query;
    }
}
