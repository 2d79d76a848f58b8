/*
 * Turns a selection of Google Drive items into a flat list of copy entries with relative paths,
 * download links and a total byte count. The public expandFiles fetches the metadata of each
 * selected id. The private overload then walks folders depth-first, listing each folder's children
 * through childList and adding entries to one shared ExpandGoogleFilesInfo. Any Drive API error
 * propagates to the caller.
 */
package com.teltario.service.cloudstorage.googleDrive;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;

public class GoogleFileUtility {
    
    public static boolean isGoogleDirectory(File file) {
        if (file.getMimeType() == null) {
            return false;
        }
        return "application/vnd.google-apps.folder".equals(file.getMimeType());
    }

    /**
     * Each id costs one metadata request; an empty array yields an empty list and a total of 0.
     */
    public static ExpandGoogleFilesInfo expandFiles(Drive drive, MsgObj.FileObj[] copyFileObj) throws Exception{
        ExpandGoogleFilesInfo expandGoogleFilesInfo = new ExpandGoogleFilesInfo();
        ArrayList<File> files = new ArrayList<File>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            File file = drive.files().get(fileObj.getFileId()).execute();
            files.add(file);
        }
        return expandFiles(drive, files, expandGoogleFilesInfo, "");
    }

    private static ExpandGoogleFilesInfo expandFiles(Drive drive,
            ArrayList<File> files, ExpandGoogleFilesInfo expandGoogleFilesInfo, String parentPath) throws Exception {
        if (files != null && files.size() > 0) {
            for (File file : files) {
                // Paths are built from titles under the parent path. For example, a folder A
                // holding b.txt gives "/A" followed by "/A/b.txt", because a folder's entry is
                // added before recursing into it.
                String path = parentPath + "/" + file.getTitle();
                String downloaderUrl = file.getDownloadUrl();
                // Google documents have no download URL; use the first export link instead
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    // The chosen link is whichever export entry the map's iterator returns first.
                    downloaderUrl = file.getExportLinks().entrySet().iterator().next().getValue();
                }
                CopyFile copyFile = new CopyFile(file.getId(), path, isGoogleDirectory(file), downloaderUrl);                
                expandGoogleFilesInfo.files.add(copyFile);
                if (!isGoogleDirectory(file)) {
                    // Only non-folders add to the total, and a missing size counts as 0.
                    long fileSize = file.getFileSize() == null ? 0 : file.getFileSize();
                    expandGoogleFilesInfo.totalSize += fileSize;
                } else {
                    expandFiles(drive, childList(drive, file.getId()), expandGoogleFilesInfo, path); 
                }
            }
        }
        return expandGoogleFilesInfo;
    }
    
    private static ArrayList<File> childList(Drive drive, String fileID) throws IOException{
        ArrayList<File> result = new ArrayList<File>();
        Drive.Children.List request = drive.children().list(fileID);

        // Pages through the child references until the next-page token is null or empty; each
        // child then needs a separate metadata request.
        do {
          ChildList children = request.execute();

          for (ChildReference child : children.getItems()) {
            File file = drive.files().get(child.getId()).execute();
            result.add(file);
          }
          request.setPageToken(children.getNextPageToken());
        } while (request.getPageToken() != null &&
                 request.getPageToken().length() > 0);
        return result;
    }
    
    
    public static class ExpandGoogleFilesInfo {
        ArrayList<CopyFile> files = new ArrayList<CopyFile>();
        public double totalSize = 0;
    }

    public static class CopyFile {
        public String mFileId;
        public String mPath;
        public boolean mIsDirectory;
        public String mDownloadUrl; 
        public CopyFile(String fileId,String path, boolean isDirectory, String initUrl) {
            mFileId = fileId;
            mPath = path;
            mIsDirectory = isDirectory;
            mDownloadUrl = initUrl;
        }        
    }
}
