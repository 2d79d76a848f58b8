/*
 * Turns a set of selected items into one flat list of copy entries by walking the Live Connect
 * API. Each selected id is fetched and parsed, then a depth-first walk requests the children of
 * every folder or album. Each entry gets a slash-joined path, and the sizes of non-directory
 * entries are summed into a shared accumulator. Separate helpers pick an image URL of a given type
 * out of an item's image list.
 */
package com.teltario.service.cloudstorage.skyDrive;

import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SkyDriveFileUtility 
{
    /**
     * An item counts as a directory only when its type is "folder" or "album"; any other type,
     * including a null one, is treated as a file.
     */
    public static boolean isSkyDriveDirectory(SkyDriveFile skyDriveFile)
    {
        return "folder".equals(skyDriveFile.getType())
                || "album".equals(skyDriveFile.getType());
    }
    
    /**
     * Makes one blocking get per selected id and parses its JSON result, then expands from an
     * empty parent path so top-level entries get paths like "/name". Any failed request or parse
     * throws, and no partial result is returned.
     */
    public static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient connectClient, MsgObj.FileObj[] copyFileObj) throws LiveOperationException, IOException, JSONException 
    {
        ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo = new ExpandSkyDriveFilesInfo();
        
        ArrayList<SkyDriveFile> files = new ArrayList<SkyDriveFile>();
        for(MsgObj.FileObj fileObj : copyFileObj){
            LiveOperation operation = connectClient.get(fileObj.getFileId());
            SkyDriveFile skyDriveFile = SkyDriveFile.create(operation.getResult());
            files.add(skyDriveFile);
        }
        return expandFiles(connectClient, files, expandSkyDriveFilesInfo, "");
    }
    
        /**
         * Each entry is appended before its children, so a directory always comes before its
         * contents in the list. For example, file "b.txt" inside top-level folder "a" gets the
         * path "/a/b.txt". Directories keep size 0 and add nothing to totalSize. A null or empty
         * list returns the accumulator unchanged.
         */
        private static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient connectClient,
                ArrayList<SkyDriveFile> files, ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo, String parentPath)
                throws IOException, LiveOperationException, JSONException
        {

            if (files != null && files.size() > 0) {
                for (SkyDriveFile file : files) {
                    MyLog.d("SkyDriveFileUtility", "File expand - " + file.getName() + " : file Size = "
                            + file.getSize() + " , source = " + file.getSource(), false);
                    String path = parentPath + "/" + file.getName();
                    CopyFile copyFile = new CopyFile(file.getId(), path,
                            isSkyDriveDirectory(file), file.getSource(), file.getName(),
                            file.getParentId());
                    expandSkyDriveFilesInfo.files.add(copyFile);
                    if (!isSkyDriveDirectory(file)) {
                        long size = file.getSize();
                        copyFile.setSize(size);
                        expandSkyDriveFilesInfo.totalSize += size;
                    }
                    else {
                        // Costs one extra request per directory, and the recursion gets one level
                        // deeper for each level of folder nesting.
                        expandFiles(connectClient, SkyDriveFileUtility.childList(connectClient,
                                file.getId()), expandSkyDriveFilesInfo, path);
                    }
                }
            }
            return expandSkyDriveFilesInfo;
        }
    
    /**
     * Requests "<id>/files" and reads its "data" array; if the array is missing, the result is an
     * empty list.
     */
    private static ArrayList<SkyDriveFile> childList(LiveConnectClient connectClient, String fileID) throws IOException, LiveOperationException, JSONException
    {
        ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
        LiveOperation operation = connectClient.get(fileID + "/files");
        JSONArray skyDriveObjectArray = operation.getResult().optJSONArray("data");
        if (skyDriveObjectArray != null)
        {
            for (int i = 0; i < skyDriveObjectArray.length(); i++)
            {
                SkyDriveFile skyDriveObj = SkyDriveFile.create(skyDriveObjectArray.optJSONObject(i));
                result.add(skyDriveObj);
            }
        }
        return result;
        
    }
    
    /**
     * A single instance is shared through the whole recursion. totalSize is a double that sums
     * long per-file sizes.
     */
    public static class ExpandSkyDriveFilesInfo{
        ArrayList<CopyFile> files = new ArrayList<CopyFile>();
        public double totalSize = 0;
    }
    
    /**
     * Prefers a "thumbnail" image over a "small" one. If several images share a type, the last one
     * wins. Returns null when there are no images or neither type is present.
     */
    public static String getThumbnailSource(SkyDriveFile skyDriveFile){
        String thumbnailSource = null;
        String smallSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null){
            for(SkyDriveFile.Image image : images){
                if(image.getType().equals("small")){
                    smallSource = image.getSource();
                }
                
                if(image.getType().equals("thumbnail")){
                    thumbnailSource = image.getSource();
                }
            }
        }
        
        return (thumbnailSource != null) ? thumbnailSource : ((smallSource != null) ? smallSource : null);
    } 
    
    /**
     * Returns the source of the last image whose type is "full", or null if there is none.
     */
    public static String getFullSource(SkyDriveFile skyDriveFile){
        String fullSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null){
            for(SkyDriveFile.Image image : images){
                if(image.getType().equals("full")){
                    fullSource = image.getSource();
                }
            }
        }
        
        return fullSource;
    } 
    
    /**
     * Returns the source of the last image whose type is "album", or null if there is none.
     */
    public static String getAlbumSource(SkyDriveFile skyDriveFile){
        String albumSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null){
            for(SkyDriveFile.Image image : images){
                if(image.getType().equals("album")){
                    albumSource = image.getSource();
                }
            }
        }
        
        return albumSource;
    } 
    
    /**
     * Returns the source of the last image whose type is "normal", or null if there is none.
     */
    public static String getNormalSource(SkyDriveFile skyDriveFile){
        String normalSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if(images != null){
            for(SkyDriveFile.Image image : images){
                if(image.getType().equals("normal")){
                    normalSource = image.getSource();
                }
            }
        }
        
        return normalSource;
    } 
    /**
     * One row of the expanded list. mDownloadUrl holds the item's source value, and mSize is set
     * only for non-directories, so directories keep 0.
     */
    public static class CopyFile{
        public String mFileId;
        public String mDownloadUrl;
        public String mPath;
        public boolean mIsDirectory = false;
        public String mFileName;
        public long mSize;
        public String mParentId;

        public CopyFile(String fileId, String path, boolean isDirectory,
                String downloadUrl, String name, String parentId) {
            mFileId = fileId;
            mPath = path;
            mIsDirectory = isDirectory;
            mDownloadUrl = downloadUrl;
            mFileName = name;
            mParentId = parentId;
        }

        public void setSize(long size) {
            this.mSize = size;
        }

    }
}
