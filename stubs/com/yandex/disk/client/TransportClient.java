// Stand-in for the Yandex Disk WebDAV client's TransportClient. It does the work on a local folder:
// the disk path "/a/b.txt" is the file a/b.txt under the folder named by the system property
// "yandexdisk.root" (default: yandexdisk under java.io.tmpdir). The quota is the property
// "yandexdisk.quota" in bytes (default 10 GiB). A request whose Credentials carry no token throws
// WebdavNotAuthorizedException. Subclasses (dumgr/YandexTransportClient) reach the folder through
// local(path) and stream a file through download(path, out, start, listener).
package com.yandex.disk.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.RemoteFileNotFoundException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;

/**
 * No request reaches the Yandex Disk WebDAV server; every outcome comes from checks on local
 * files. The Context is kept but never read.
 */
public class TransportClient {
    private static final String PREVIEW = "?preview&size=";

    protected final Context context;
    protected final Credentials credentials;

    protected TransportClient(Context context, Credentials credentials) throws WebdavClientInitException {
        if (credentials == null) {
            throw new WebdavClientInitException("no credentials");
        }
        this.context = context;
        this.credentials = credentials;
    }

    public static TransportClient getInstance(Context context, Credentials credentials)
            throws WebdavClientInitException {
        return new TransportClient(context, credentials);
    }

    public static void shutdown(TransportClient client) {
        if (client != null) {
            client.shutdown();
        }
    }

    /** Nothing stays open between requests here. */
    public void shutdown() {
    }

    public static String makePreviewPath(String path, int width, int height) {
        return path + PREVIEW + width + "x" + height;
    }

    /**
     * Lists a folder page by page: each page hands the folder itself, then up to itemsPerPage
     * entries (by name), then onPageFinished with the number of entries taken. A full page is
     * followed by another one, empty if nothing is left.
     */
    public void getList(String path, int itemsPerPage, ListParsingHandler handler)
            throws IOException, WebdavException {
        File dir = existing(path);
        String[] names = dir.isDirectory() ? dir.list() : new String[0];
        Arrays.sort(names);
        String base = path.endsWith("/") ? path : path + "/";
        int offset = 0;
        int onPage;
        do {
            handler.handleItem(item(dir, path));
            onPage = Math.min(itemsPerPage, names.length - offset);
            int taken = 0;
            for (int i = offset; i < offset + onPage; i++) {
                if (handler.handleItem(item(new File(dir, names[i]), base + names[i]))) {
                    taken++;
                }
            }
            handler.onPageFinished(taken);
            offset += onPage;
        } while (onPage == itemsPerPage && itemsPerPage > 0);
    }

    public void getFileInfo(String path, ListParsingHandler handler) throws IOException, WebdavException {
        handler.onPageFinished(handler.handleItem(item(existing(path), path)) ? 1 : 0);
    }

    /** Returns a JPEG of the image at a path made by makePreviewPath, scaled to fit its size. */
    public byte[] downloadPreview(String previewPath) throws IOException, WebdavException {
        // The preview is made here by decoding and scaling the local file; the real client
        // downloads one that the server renders.
        int at = previewPath.lastIndexOf(PREVIEW);
        String[] size = previewPath.substring(at + PREVIEW.length()).split("x");
        File f = existing(previewPath.substring(0, at));
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) {
            o.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), o);
        if (bitmap == null) {
            throw new UnsupportedMediaTypeException("no preview of " + previewPath);
        }
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public void makeFolder(String path) throws IOException, WebdavException {
        File dir = local(path);
        if (dir.exists()) {
            throw new DuplicateFolderException(path + " exists");
        }
        parent(dir, path);
        if (!dir.mkdir()) {
            throw new IOException("cannot create " + path);
        }
    }

    public void delete(String path) throws IOException, WebdavException {
        if (!delete(existing(path))) {
            throw new IOException("cannot delete " + path);
        }
    }

    public void move(String src, String dst) throws IOException, WebdavException {
        if (!existing(src).renameTo(target(dst))) {
            throw new IOException("cannot move " + src);
        }
    }

    public void copy(String src, String dst) throws IOException, WebdavException {
        copyTree(existing(src), target(dst));
    }

    /** Answers {"used": bytes in the folder, "available": the quota less that}. */
    public JSONObject getStorageUsage() throws IOException, WebdavException {
        long used = used(local("/"));
        try {
            return new JSONObject().put("used", used).put("available", quota() - used);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Uploads a local file into the folder dir, under the file's own name. */
    public void uploadFile(String localPath, String dir, ProgressListener listener)
            throws IOException, WebdavException {
        File src = new File(localPath);
        if (!src.isFile()) {
            throw new FileNotFoundException(localPath);
        }
        String path = (dir.endsWith("/") ? dir : dir + "/") + src.getName();
        File dst = local(path);
        parent(dst, path);
        // Room is checked here before anything is written, and the old size of a file being
        // replaced counts as freed. The real client learns of a full disk from the server's reply.
        if (used(local("/")) + src.length() - (dst.isFile() ? dst.length() : 0) > quota()) {
            throw new InsufficientStorageException("no room for " + path);
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            if (!pipe(in, out, 0, src.length(), listener)) {
                out.close();
                dst.delete();
                throw new CancelledUploadingException(path);
            }
        }
    }

    /** Downloads into saveTo; a shorter saveTo is taken as the start of the file and continued. */
    public void downloadFile(String path, File saveTo, ProgressListener listener)
            throws IOException, WebdavException {
        long start = saveTo.isFile() && saveTo.length() <= local(path).length() ? saveTo.length() : 0;
        try (OutputStream out = new FileOutputStream(saveTo, start > 0)) {
            download(path, out, start, listener);
        }
    }

    /** Writes the file at path from byte start on into out. */
    protected void download(String path, OutputStream out, long start, ProgressListener listener)
            throws IOException, WebdavException {
        File src = local(path);
        if (!src.isFile()) {
            throw new RemoteFileNotFoundException(path);
        }
        try (InputStream in = new FileInputStream(src)) {
            long skipped = 0;
            while (skipped < start) {
                skipped += in.skip(start - skipped);
            }
            if (!pipe(in, out, start, src.length(), listener)) {
                throw new CancelledDownloadException(path);
            }
        }
    }

    /** Maps a disk path into the folder; every request passes here, so the token is checked here. */
    protected File local(String path) throws WebdavException {
        // An empty or null token is rejected here before any file is touched. The real client
        // sends the token and leaves the check to the server.
        if (credentials.getToken() == null || credentials.getToken().isEmpty()) {
            throw new WebdavNotAuthorizedException("no token");
        }
        File root = new File(System.getProperty("yandexdisk.root",
                new File(System.getProperty("java.io.tmpdir"), "yandexdisk").getPath()));
        root.mkdirs();
        return new File(root, path);
    }

    private File existing(String path) throws WebdavException {
        File f = local(path);
        if (!f.exists()) {
            throw new WebdavFileNotFoundException(path);
        }
        return f;
    }

    private File target(String path) throws WebdavException {
        File f = local(path);
        if (f.exists()) {
            throw new PreconditionFailedException(path + " exists");
        }
        parent(f, path);
        return f;
    }

    private static void parent(File f, String path) throws IntermediateFolderNotExistException {
        if (!f.getParentFile().isDirectory()) {
            throw new IntermediateFolderNotExistException("no parent folder of " + path);
        }
    }

    private static ListItem item(File f, String path) {
        String full = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        long created = f.lastModified();
        try {
            created = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException e) {
            // keeps the modification time
        }
        String type = null;
        if (!f.isDirectory()) {
            type = URLConnection.guessContentTypeFromName(f.getName());
            type = type == null ? "application/octet-stream" : type;
        }
        return new ListItem(full.substring(full.lastIndexOf('/') + 1), full, f.isDirectory(), type,
                created / 1000L, f.lastModified(), f.isDirectory() ? 0 : f.length());
    }

    private static boolean pipe(InputStream in, OutputStream out, long done, long total, ProgressListener listener)
            throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (listener != null && listener.hasCancelled()) {
                return false;
            }
            out.write(buf, 0, n);
            done += n;
            if (listener != null) {
                listener.updateProgress(done, total);
            }
        }
        return true;
    }

    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.mkdir()) {
                throw new IOException("cannot create " + dst);
            }
            for (String name : src.list()) {
                copyTree(new File(src, name), new File(dst, name));
            }
        } else {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                pipe(in, out, 0, src.length(), null);
            }
        }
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
        if (children == null) {
            return f.length();
        }
        long sum = 0;
        for (File c : children) {
            sum += used(c);
        }
        return sum;
    }

    private static long quota() {
        return Long.getLong("yandexdisk.quota", 10L << 30);
    }
}
