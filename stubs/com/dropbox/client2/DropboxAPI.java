// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.DropboxAPI): the called calls, done
// on a local folder whose root is the system property "dropbox.root" (see RESTUtility). Paths are
// Dropbox paths below that root; errors come as the server's status codes (403 exists, 404 missing).
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;

public class DropboxAPI<S extends Session> {
    public enum ThumbSize {
        ICON_32x32(32, 32), ICON_64x64(64, 64), ICON_128x128(128, 128), ICON_256x256(256, 256),
        BESTFIT_320x240(320, 240), BESTFIT_480x320(480, 320), BESTFIT_640x480(640, 480),
        BESTFIT_960x640(960, 640), BESTFIT_1024x768(1024, 768);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbFormat { PNG, JPEG }

    public static class Entry {
        public long bytes;
        public String size;
        public boolean isDir;
        public String modified;
        public String clientMtime;
        public String path;
        public String rev;
        public String root;
        public String mimeType;
        public boolean thumbExists;
        public List<Entry> contents;

        @SuppressWarnings("unchecked")
        public Entry(Map<String, Object> map) {
            bytes = map.get("bytes") instanceof Number ? ((Number) map.get("bytes")).longValue() : 0;
            size = (String) map.get("size");
            isDir = Boolean.TRUE.equals(map.get("is_dir"));
            modified = (String) map.get("modified");
            clientMtime = (String) map.get("client_mtime");
            path = (String) map.get("path");
            rev = (String) map.get("rev");
            root = (String) map.get("root");
            mimeType = (String) map.get("mime_type");
            thumbExists = Boolean.TRUE.equals(map.get("thumb_exists"));
            if (map.get("contents") instanceof List) {
                contents = new ArrayList<Entry>();
                for (Object child : (List<Object>) map.get("contents")) {
                    contents.add(new Entry((Map<String, Object>) child));
                }
            }
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String parentPath() {
            return path.equals("/") ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public final long quota;
        public final long quotaNormal;
        public final long quotaShared;
        public final String displayName;

        Account(long quota, long quotaNormal, long quotaShared, String displayName) {
            this.quota = quota;
            this.quotaNormal = quotaNormal;
            this.quotaShared = quotaShared;
            this.displayName = displayName;
        }
    }

    public static class DropboxLink {
        public final String url;
        public final java.util.Date expires;

        DropboxLink(String url, java.util.Date expires) {
            this.url = url;
            this.expires = expires;
        }
    }

    public static class ChunkedUploadResponse {
        private final String uploadId;
        private final long offset;

        public ChunkedUploadResponse(Map<String, Object> fields) {
            uploadId = (String) fields.get("upload_id");
            offset = ((Number) fields.get("offset")).longValue();
        }

        public String getUploadId() {
            return uploadId;
        }

        public long getOffset() {
            return offset;
        }
    }

    /** A signed, unsent chunk upload; upload() sends it. */
    public static class ChunkedUploadRequest {
        private final HttpUriRequest request;
        private final Session session;

        ChunkedUploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        public ChunkedUploadResponse upload() throws DropboxException {
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = (Map<String, Object>) RESTUtility.parseAsJSON(RESTUtility.execute(session, request));
            return new ChunkedUploadResponse(fields);
        }

        public void abort() {
            request.abort();
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        private final HttpUriRequest request;

        public DropboxInputStream(HttpUriRequest request, HttpResponse response) throws DropboxException {
            super(open(response));
            this.request = request;
        }

        private static InputStream open(HttpResponse response) throws DropboxException {
            if (response.getStatusLine().getStatusCode() >= 300) {
                RESTUtility.parseAsJSON(response);
            }
            try {
                return response.getEntity().getContent();
            } catch (IOException e) {
                throw new DropboxIOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            request.abort();
            super.close();
        }
    }

    protected final S session;
    private volatile boolean cancelDirectUpload;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    private void assertAuthenticated() throws DropboxUnlinkedException {
        if (!session.isLinked()) throw new DropboxUnlinkedException();
    }

    private File existing(String path) throws DropboxException {
        assertAuthenticated();
        File file = RESTUtility.file(path);
        if (!file.exists()) throw new DropboxServerException(404, "not found: " + path);
        return file;
    }

    private static long sizeOf(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += sizeOf(child);
        return total;
    }

    /**
     * In this stub, quota is the root's free disk space plus the bytes already below it, and
     * quotaShared is always 0; the SDK reads these from the account on the server.
     */
    public Account accountInfo() throws DropboxException {
        assertAuthenticated();
        File root = RESTUtility.root();
        long used = sizeOf(root);
        return new Account(root.getUsableSpace() + used, used, 0, root.getName());
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // fileLimit, hash and rev are ignored in this stub; in the SDK a hash that matches the
        // folder's current one gives a 304 DropboxServerException, and rev selects an older
        // revision.
        return new Entry(RESTUtility.metadata(existing(path), list));
    }

    /**
     * The listener is never called in this stub, unlike the SDK, which reports the thumbnail
     * download's progress to it.
     */
    public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format, ProgressListener listener)
            throws DropboxException {
        File file = existing(path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (bounds.outWidth / (opts.inSampleSize * 2) >= size.width
                && bounds.outHeight / (opts.inSampleSize * 2) >= size.height) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
        if (bitmap == null) throw new DropboxServerException(415, "not an image: " + path);
        float scale = Math.min(1f, Math.min((float) size.width / bitmap.getWidth(), (float) size.height / bitmap.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        thumb.compress(format == ThumbFormat.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
    }

    public Entry copy(String fromPath, String toPath) throws DropboxException {
        File from = existing(fromPath);
        File to = RESTUtility.file(toPath);
        if (to.exists()) throw new DropboxServerException(403, "exists: " + toPath);
        try {
            copyTree(from, to);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return new Entry(RESTUtility.metadata(to, false));
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) for (File child : children) copyTree(child, new File(to, child.getName()));
            return;
        }
        to.getParentFile().mkdirs();
        write(new FileInputStream(from), to, null, from.length(), null);
    }

    private static void write(InputStream in, File to, ProgressListener listener, long length, DropboxAPI<?> api) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                if (api != null && api.cancelDirectUpload) throw new IOException("upload cancelled");
                out.write(buf, 0, n);
                done += n;
                if (listener != null) listener.onProgress(done, length);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        File from = existing(fromPath);
        File to = RESTUtility.file(toPath);
        if (to.exists() && !to.getPath().equalsIgnoreCase(from.getPath())) throw new DropboxServerException(403, "exists: " + toPath);
        to.getParentFile().mkdirs();
        if (!from.renameTo(to)) throw new DropboxServerException(500, "cannot move " + fromPath);
        return new Entry(RESTUtility.metadata(to, false));
    }

    public Entry createFolder(String path) throws DropboxException {
        assertAuthenticated();
        File dir = RESTUtility.file(path);
        if (dir.exists()) throw new DropboxServerException(403, "exists: " + path);
        dir.mkdirs();
        return new Entry(RESTUtility.metadata(dir, false));
    }

    public void delete(String path) throws DropboxException {
        deleteTree(existing(path));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * includeDeleted is ignored in this stub, and matching is a case-insensitive substring test on
     * local file names walked in sorted order, whereas the SDK asks the server to search.
     */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        List<Entry> found = new ArrayList<Entry>();
        collect(existing(path), query.toLowerCase(Locale.US), fileLimit, found);
        return found;
    }

    private static void collect(File dir, String query, int limit, List<Entry> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (found.size() >= limit) return;
            if (child.getName().toLowerCase(Locale.US).contains(query)) found.add(new Entry(RESTUtility.metadata(child, false)));
            if (child.isDirectory()) collect(child, query, limit, found);
        }
    }

    /**
     * In this stub, ssl is ignored and the link is a local file URI that expires four hours ahead;
     * the SDK returns a streaming URL from the server.
     */
    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        File file = existing(path);
        return new DropboxLink(file.toURI().toString(), new java.util.Date(System.currentTimeMillis() + 4L * 3600 * 1000));
    }

    /**
     * parentRev is ignored in this stub: an existing path is never overwritten but always gets a
     * free name such as "a (1).txt", whereas the SDK overwrites the file when parentRev is its
     * latest rev.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener) throws DropboxException {
        assertAuthenticated();
        cancelDirectUpload = false;
        File to = RESTUtility.freeName(RESTUtility.file(path));
        to.getParentFile().mkdirs();
        try {
            write(is, to, listener, length, this);
        } catch (IOException e) {
            to.delete();
            if (cancelDirectUpload) throw new DropboxPartialFileException(0);
            throw new DropboxIOException(e);
        }
        return new Entry(RESTUtility.metadata(to, false));
    }

    public void cancelDirectUpload() {
        cancelDirectUpload = true;
    }

    /**
     * The listener is ignored in this stub, while the SDK reports the chunk's upload progress to
     * it.
     */
    public ChunkedUploadRequest chunkedUploadRequest(InputStream is, long length, ProgressListener listener, long offset, String uploadId) {
        String[] params = offset == 0 ? new String[0] : new String[] {"upload_id", uploadId, "offset", String.valueOf(offset)};
        HttpPut req = new HttpPut(RESTUtility.buildURL(session.getContentServer(), 1, "/chunked_upload/", params));
        session.sign(req);
        req.setEntity(new InputStreamEntity(is, length));
        return new ChunkedUploadRequest(req, session);
    }
}
