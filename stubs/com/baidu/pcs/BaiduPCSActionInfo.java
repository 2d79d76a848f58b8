// Stand-in for the Baidu PCS Android SDK's BaiduPCSActionInfo response classes, with the fields
// that baiduPcs/BaiduPcsService and dumgr/BaiDuPCS read. Filled by the stand-in BaiduPCSClient.
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.List;

public class BaiduPCSActionInfo {

    /** errorCode 0 means success; other values are PCS error numbers. */
    public static class PCSSimplefiedResponse {
        public int errorCode;
        public String message;
    }

    public static class PCSCommonFileInfo {
        public String path;
        public long fsId;
        public boolean isDir;
        /** Seconds since the epoch. */
        public long cTime;
        public long mTime;
        public long size;
    }

    public enum PCSFileType {
        Media_Audio, Media_Image, Media_Other
    }

    public static class PCSListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
    }

    public static class PCSFileInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public PCSCommonFileInfo commonFileInfo;
    }

    public static class PCSMetaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public PCSCommonFileInfo commonFileInfo;
        public PCSFileType type = PCSFileType.Media_Other;
    }

    public static class PCSAudioMetaResponse extends PCSMetaResponse {
        public String trackTitle, albumTitle, artistName, albumArt, albumArtist, compilation,
                composer, date, genre;
        public long duration, trackNumber;
        public boolean hasthumbnail;
    }

    public static class PCSImageMetaResponse extends PCSMetaResponse {
        public long dateTaken;
        public boolean hasthumbnail;
        public double latitude, longtitude;
        public String resolution;
    }

    public static class PCSFileFromToInfo {
        public String from;
        public String to;
    }

    public static class PCSFileFromToResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSQuotaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public long total;
        public long used;
    }
}
