/*
 * Mutable holder with public fields and no logic for one folder's local and cloud ids, cloud type,
 * name, cover file id, file flag and timestamps.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * One row of the provider's folder table, as DataProviderHelper reads and writes it.
 */
public class FolderModel {
    public int id;
    public int cloud_type;
    public int hasFile;
    public String cloud_id;
    public String name;
    public String cover_cloud_id;
    public long lastmodifytime;
    public long createtime;
}
