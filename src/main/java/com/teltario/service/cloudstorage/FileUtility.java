/*
 * Gives local files a MIME type, picks the next numbered name for a copy, and flattens the files
 * of a request into one ordered list with their total byte count. expandFiles walks each entry
 * through add, which appends before it descends, so every folder comes ahead of its contents.
 */
package com.teltario.service.cloudstorage;

import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Local file helpers shared by the cloud services and the transfer managers.
 */
public class FileUtility {

    /** The local files of a request, folders before their contents, and the bytes of the files. */
    public static class ExpandFilesInfo {
        public ArrayList<File> expandfiles = new ArrayList<File>();
        public long totalSize = 0;
    }

    /** The MIME type of a name by its extension; "application/octet-stream" when unknown. */
    public static String getMimeType(String name) {
        String type = null;
        // A null name or one without a dot skips the extension lookup; "Photo.JPG" is looked up as
        // "jpg".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (type == null && name != null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }

    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    /**
     * The next name in the series "a.txt", "a (1).txt", "a (2).txt" ...: "a.txt" gives
     * "a (1).txt" and "a (1).txt" gives "a (2).txt". The folder part of path is kept.
     */
    public static String getNextAvailableFileName(String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not an extension: ".profile" gives base ".profile", ext "", and then
        // ".profile (1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int next = 1;
        // Only a trailing " (n)" after some text counts: "a (2).txt" gives "a (3).txt", while "
        // (2).txt" has its " (" at index 0 and becomes " (2) (1).txt".
        if (base.endsWith(")") && base.lastIndexOf(" (") > 0) {
            try {
                next = Integer.parseInt(base.substring(base.lastIndexOf(" (") + 2, base.length() - 1)) + 1;
                base = base.substring(0, base.lastIndexOf(" ("));
            } catch (NumberFormatException e) {
                next = 1;
            }
        }
        return new File(file.getParent(), base + " (" + next + ")" + ext).getPath();
    }

    /**
     * Flattens the local files and folders of a request. Without alreadyExpanded each folder is
     * followed by everything below it; with it, the given entries are taken as they are.
     */
    public static ExpandFilesInfo expandFiles(MsgObj.FileObj[] files, boolean alreadyExpanded) {
        ExpandFilesInfo info = new ExpandFilesInfo();
        for (MsgObj.FileObj fileObj : files) {
            add(info, new File(fileObj.getFullPath()), !alreadyExpanded);
        }
        return info;
    }

    private static void add(ExpandFilesInfo info, File file, boolean recurse) {
        info.expandfiles.add(file);
        if (file.isDirectory()) {
            // With recurse off a folder is listed alone; listFiles returns null for an unreadable
            // folder, which also leaves only the folder.
            File[] children = recurse ? file.listFiles() : null;
            if (children != null) {
                // Sorting by pathname gives the same order on every run.
                java.util.Arrays.sort(children);
                for (File child : children) {
                    add(info, child, true);
                }
            }
        } else {
            // Only files add bytes; folders count nothing toward totalSize.
            info.totalSize += file.length();
        }
    }
}
