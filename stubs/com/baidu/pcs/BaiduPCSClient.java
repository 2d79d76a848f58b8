// Stand-in for the Baidu PCS Android SDK's BaiduPCSClient. It does the work on a local folder that
// mirrors the PCS name space: the PCS path "/apps/asus/a.txt" is the file apps/asus/a.txt under the
// folder named by the system property "baidupcs.root" (default: baidupcs under java.io.tmpdir).
// The quota is the property "baidupcs.quota" in bytes (default 2 GiB). Errors come back as PCS
// error numbers in PCSSimplefiedResponse: 110 no token, 31023 bad parameter, 31061 already exists,
// 31062 bad name, 31066 not found, 31218 quota full, 31299 I/O failure, -1 stopped by the
// listener. An upload whose local file is missing or unreadable throws instead.
package com.baidu.pcs;

import android.graphics.BitmapFactory;

import com.baidu.pcs.BaiduPCSActionInfo.PCSAudioMetaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileType;
import com.baidu.pcs.BaiduPCSActionInfo.PCSImageMetaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSMetaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class BaiduPCSClient {
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "wma", "mid");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private String mAccessToken;

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String accessToken() {
        return mAccessToken;
    }

    public PCSListInfoResponse list(String path, String by, final String order) {
        PCSListInfoResponse ret = new PCSListInfoResponse();
        File dir = local(path);
        if (denied(ret.status, path) || (!dir.isDirectory() && fail(ret.status, 31066, "file does not exist"))) {
            return ret;
        }
        String base = path.endsWith("/") ? path : path + "/";
        for (String name : dir.list()) {
            ret.list.add(info(new File(dir, name), base + name));
        }
        final String key = by == null ? "name" : by;
        Collections.sort(ret.list, new Comparator<PCSCommonFileInfo>() {
            @Override
            public int compare(PCSCommonFileInfo a, PCSCommonFileInfo b) {
                int c = key.equals("time") ? Long.compare(a.mTime, b.mTime)
                        : key.equals("size") ? Long.compare(a.size, b.size) : a.path.compareTo(b.path);
                return "desc".equals(order) ? -c : c;
            }
        });
        return ret;
    }

    public PCSMetaResponse meta(String path) {
        File f = local(path);
        String ext = ext(f.getName());
        PCSMetaResponse ret;
        if (f.isFile() && AUDIO.contains(ext)) {
            ret = audioMeta(f);
        } else if (f.isFile() && IMAGE.contains(ext)) {
            PCSImageMetaResponse image = new PCSImageMetaResponse();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            image.type = PCSFileType.Media_Image;
            image.resolution = o.outWidth + "x" + o.outHeight;
            image.dateTaken = f.lastModified() / 1000L;
            image.hasthumbnail = o.outWidth > 0;
            ret = image;
        } else {
            ret = new PCSMetaResponse();
        }
        if (!denied(ret.status, path) && (f.exists() || !fail(ret.status, 31066, "file does not exist"))) {
            ret.commonFileInfo = info(f, path);
        }
        return ret;
    }

    public PCSFileInfoResponse makeDir(String path) {
        PCSFileInfoResponse ret = new PCSFileInfoResponse();
        File dir = local(path);
        if (!denied(ret.status, path) && !exists(ret.status, dir)
                && (dir.mkdirs() || !fail(ret.status, 31299, "cannot create " + path))) {
            ret.commonFileInfo = info(dir, path);
        }
        return ret;
    }

    public PCSSimplefiedResponse deleteFiles(List<String> paths) {
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        for (String path : paths) {
            File f = local(path);
            if (denied(ret, path) || missing(ret, f)
                    || (!delete(f) && fail(ret, 31299, "cannot delete " + path))) {
                break;
            }
        }
        return ret;
    }

    public PCSFileFromToResponse rename(String from, String newName) {
        PCSFileFromToResponse ret = new PCSFileFromToResponse();
        File src = local(from);
        if (denied(ret.status, from) || missing(ret.status, src)
                || ((newName == null || newName.isEmpty() || newName.contains("/"))
                        && fail(ret.status, 31062, "file name is invalid"))) {
            return ret;
        }
        File dst = new File(src.getParentFile(), newName);
        if (!exists(ret.status, dst) && !src.renameTo(dst)) {
            fail(ret.status, 31299, "cannot rename " + from);
        }
        return ret;
    }

    public PCSFileFromToResponse copy(List<PCSFileFromToInfo> info) {
        return copyOrMove(info, false);
    }

    public PCSFileFromToResponse move(List<PCSFileFromToInfo> info) {
        return copyOrMove(info, true);
    }

    public PCSQuotaResponse quota() {
        PCSQuotaResponse ret = new PCSQuotaResponse();
        if (!denied(ret.status)) {
            ret.total = total();
            ret.used = used(root());
        }
        return ret;
    }

    /** Uploads a local file to path; a missing or unreadable local file throws. */
    public PCSFileInfoResponse uploadFile(String localPath, String path, BaiduPCSStatusListener listener)
            throws IOException, JSONException {
        PCSFileInfoResponse ret = new PCSFileInfoResponse();
        File src = new File(localPath);
        File dst = local(path);
        if (!src.isFile()) {
            throw new FileNotFoundException(localPath);
        }
        if (denied(ret.status, path) || exists(ret.status, dst)
                || (used(root()) + src.length() > total() && fail(ret.status, 31218, "storage exceeds the quota"))) {
            return ret;
        }
        dst.getParentFile().mkdirs();
        if (transfer(src, dst, listener, ret.status)) {
            ret.commonFileInfo = info(dst, path);
        }
        return ret;
    }

    /** Checks the cloud for the same content first; here the upload itself does that job. */
    public PCSFileInfoResponse cloudMatchAndUploadFile(String localPath, String path, BaiduPCSStatusListener listener)
            throws IOException, JSONException {
        return uploadFile(localPath, path, listener);
    }

    public PCSSimplefiedResponse downloadFile(String path, String localPath, BaiduPCSStatusListener listener) {
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        File src = local(path);
        if (!denied(ret, path) && (src.isFile() || !fail(ret, 31066, "file does not exist"))) {
            new File(localPath).getAbsoluteFile().getParentFile().mkdirs();
            try {
                transfer(src, new File(localPath), listener, ret);
            } catch (IOException e) {
                fail(ret, 31299, e.toString());
            }
        }
        return ret;
    }

    private PCSFileFromToResponse copyOrMove(List<PCSFileFromToInfo> info, boolean move) {
        PCSFileFromToResponse ret = new PCSFileFromToResponse();
        for (PCSFileFromToInfo item : info) {
            File src = local(item.from);
            File dst = local(item.to);
            if (denied(ret.status, item.from, item.to) || missing(ret.status, src) || exists(ret.status, dst)) {
                break;
            }
            dst.getParentFile().mkdirs();
            boolean done = move ? src.renameTo(dst) : copyTree(src, dst);
            if (!done && fail(ret.status, 31299, "cannot copy " + item.from)) {
                break;
            }
        }
        return ret;
    }

    private static boolean copyTree(File src, File dst) {
        if (src.isDirectory()) {
            boolean ok = dst.mkdirs();
            for (String name : src.list()) {
                ok &= copyTree(new File(src, name), new File(dst, name));
            }
            return ok;
        }
        try {
            return transfer(src, dst, null, new PCSSimplefiedResponse());
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies one file, reporting progress every listener.progressInterval() ms. */
    private static boolean transfer(File src, File dst, BaiduPCSStatusListener listener, PCSSimplefiedResponse status)
            throws IOException {
        long total = src.length();
        long done = 0;
        long last = 0;
        boolean stopped = false;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (listener != null && !listener.toContinue()) {
                    stopped = true;
                    break;
                }
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (listener != null && (now - last >= listener.progressInterval() || done == total)) {
                    listener.onProgress(done, total);
                    last = now;
                }
            }
        } catch (IOException e) {
            dst.delete();
            throw e;
        }
        if (stopped) {
            dst.delete();
            return !fail(status, -1, "stopped by the listener");
        }
        return true;
    }

    private static PCSAudioMetaResponse audioMeta(File f) {
        PCSAudioMetaResponse audio = new PCSAudioMetaResponse();
        audio.type = PCSFileType.Media_Audio;
        // An ID3v1 tag: the last 128 bytes, "TAG" then title, artist, album (30 bytes each),
        // year (4), comment (28 + zero + track number) and genre.
        byte[] tag = new byte[128];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            if (raf.length() >= 128) {
                raf.seek(raf.length() - 128);
                raf.readFully(tag);
            }
        } catch (IOException e) {
            return audio;
        }
        if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
            audio.trackTitle = text(tag, 3, 30);
            audio.artistName = text(tag, 33, 30);
            audio.albumTitle = text(tag, 63, 30);
            audio.date = text(tag, 93, 4);
            audio.trackNumber = tag[125] == 0 ? tag[126] & 0xff : 0;
            audio.genre = String.valueOf(tag[127] & 0xff);
        }
        return audio;
    }

    private static String text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
    }

    private static PCSCommonFileInfo info(File f, String path) {
        PCSCommonFileInfo info = new PCSCommonFileInfo();
        info.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        // The id is a hash of the path, so it follows the path rather than the file, unlike the
        // ids the service assigns.
        info.fsId = info.path.hashCode() & 0xffffffffL;
        info.isDir = f.isDirectory();
        info.mTime = f.lastModified() / 1000L;
        info.cTime = info.mTime;
        try {
            info.cTime = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis() / 1000L;
        } catch (IOException e) {
            // keeps the modification time
        }
        info.size = info.isDir ? 0 : f.length();
        return info;
    }

    private boolean denied(PCSSimplefiedResponse status, String... paths) {
        // Any non-empty token passes here, whereas the service checks the token itself and rejects
        // a wrong or expired one.
        if (mAccessToken == null || mAccessToken.isEmpty()) {
            return fail(status, 110, "Access token invalid or no longer valid");
        }
        for (String path : paths) {
            if (path == null || !path.startsWith("/")) {
                return fail(status, 31023, "param error: path " + path);
            }
        }
        return false;
    }

    private static boolean missing(PCSSimplefiedResponse status, File f) {
        return !f.exists() && fail(status, 31066, "file does not exist");
    }

    private static boolean exists(PCSSimplefiedResponse status, File f) {
        return f.exists() && fail(status, 31061, "file already exists");
    }

    private static boolean fail(PCSSimplefiedResponse status, int code, String message) {
        status.errorCode = code;
        status.message = message;
        return true;
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return f.delete();
    }

    private static long used(File f) {
        File[] children = f.listFiles();
        long sum = children == null ? f.length() : 0;
        if (children != null) {
            for (File c : children) {
                sum += used(c);
            }
        }
        return sum;
    }

    private static long total() {
        return Long.getLong("baidupcs.quota", 2L << 30);
    }

    private static String ext(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static File root() {
        File root = new File(System.getProperty("baidupcs.root",
                new File(System.getProperty("java.io.tmpdir"), "baidupcs").getPath()));
        root.mkdirs();
        return root;
    }

    private static File local(String path) {
        return new File(root(), path == null ? "" : path);
    }
}
