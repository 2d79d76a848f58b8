/*
 * Folder record whose equals and hashCode look at cloud_id only, so copies that differ in id or
 * hasFile count as one entry in a HashSet or as one key in a HashMap.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * Identity is cloud_id alone, as in FileCompareModel.
 */
public class FolderCompareModel {

    public int id;
    public int hasFile;
    public String cloud_id;

    @Override
    public int hashCode() {
        // 0 for null, which matches equals treating two nulls as equal.
        return cloud_id == null ? 0 : cloud_id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FolderCompareModel)) {
            return false;
        }

        FolderCompareModel cm = (FolderCompareModel) obj;

        return cloud_id != null && cloud_id.equals(cm.cloud_id)
                || cloud_id == null && cm.cloud_id == null;
    }
}
