/*
 * Mutable holder with public fields and no logic for one file's ids, media and camera metadata,
 * thumbnail and raw-file locations, position and timestamps.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * One row of the provider's file table, as DataProviderHelper reads and writes it.
 */
public class FileModel {
    public int id;
    public int folderId;
    public int mimetype;
    public int rawFile_Width;
    public int rawFile_Height;
    public String cloud_id;
    public String name;
    /**
     * The file table has no such column; the joined view supplies it as folder_cloud_id.
     */
    public String folder_cloud_id;
    public String mimetype_detail;
    public String thumbnail;
    public String thumbnail_uri;
    public String rawFile;
    public String rawfile_uri;
    public String linkuri;
    public String artist;
    public String track_name;
    public String album;
    public String camera_make;
    public String camera_model;
    public String verify;
    public String fileExt;
    public long url_expired_time;
    public long duration;
    public long lastmodifytime;
    public long createtime;
    public double size;
    public double location_altitude;
    public double location_latitude;
    public double location_longitude;
}
