/*
 * Holds a file's identity, name and change time for comparisons in which equals and hashCode use
 * cloud_id alone. Two entries with the same cloud_id match even if their names or times differ,
 * and two null cloud_ids also match.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FileCompareModel {

    public int id;
    public long lastmodifytime;
    public String cloud_id;
    public String folder_cloud_id;
    public String file_name;

    @Override
    public int hashCode() {
        return cloud_id == null ? 0 : cloud_id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FileCompareModel)) {
            return false;
        }

        FileCompareModel cm = (FileCompareModel) obj;

        return cloud_id != null && cloud_id.equals(cm.cloud_id)
                || cloud_id == null && cm.cloud_id == null;
    }

}
