/*
 * Wraps FileUtility.expandFiles, copying its expanded list and total size into the manager's own
 * ExpandLocalFilesInfo type.
 */
package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;

/**
 * The name the SkyDrive manager uses for FileUtility.expandFiles.
 */
class ExpandLocalFile {
    static class ExpandLocalFilesInfo extends FileUtility.ExpandFilesInfo {
    }

    static ExpandLocalFilesInfo expandLocalFiles(MsgObj.FileObj[] files, boolean alreadyExpanded) {
        FileUtility.ExpandFilesInfo expanded = FileUtility.expandFiles(files, alreadyExpanded);
        ExpandLocalFilesInfo info = new ExpandLocalFilesInfo();
        // Only these two fields are carried over; any other field of the result stays at its
        // default.
        info.expandfiles = expanded.expandfiles;
        info.totalSize = expanded.totalSize;
        return info;
    }
}
