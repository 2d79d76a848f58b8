/*
 * Static column-name arrays for the folder table, the temporary file table and the view that joins
 * each file to its folder, for use as query projections.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

/**
 * Column lists of the provider's tables and view, as DataBaseHelper creates them.
 */
public class DataBaseConstants {

    public interface FolderColumns {
        String[] ALL_COLUMNS = {"_id", "cloud_id", "cloud_type", "name", "user_id", "path", "hasfile",
                "upperid", "lastmodifytime", "createtime", "cover_cloud_id", "ext"};
    }

    /**
     * Beyond the view's file columns, it also holds url_expired_time, folderid, the camera and
     * location fields, and ext1 and ext2.
     */
    public interface TempFileColumns {
        String[] ALL_COLUMNS = {"_id", "cloud_id", "name", "mimetype", "mimetype_detail", "url_expired_time",
                "folderid", "thumbnail", "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height",
                "rawfile_uri", "linkuri", "duration", "artist", "track_name", "album", "size", "camera_make",
                "camera_model", "location_latitude", "location_longitude", "location_altitude",
                "lastmodifytime", "createtime", "verify", "sync_status", "ext", "ext1", "ext2"};
    }

    /**
     * File columns come first, then folder columns; folder fields whose names would clash with
     * file ones get a folder_ prefix, e.g. folder_name and folder_createtime.
     */
    public interface ViewColumns {
        String[] ALL_COLUMNS = {"_id", "cloud_id", "name", "mimetype", "mimetype_detail", "thumbnail",
                "thumbnail_uri", "rawfile", "rawfile_width", "rawfile_height", "rawfile_uri", "linkuri",
                "duration", "artist", "track_name", "album", "size", "lastmodifytime", "createtime", "verify",
                "sync_status", "ext", "folder_id", "folder_cloud_id", "cloud_type", "folder_name", "user_id",
                "path", "hasfile", "folder_lastmodifytime", "folder_createtime", "folder_coverid"};
    }
}
