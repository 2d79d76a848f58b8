/*
 * Stand-in for google-api-client's com.google.api.client.googleapis.media.MediaHttpUploader, put
 * ahead of the served google-api-client 1.25.0 jar on the class path. No served version of
 * google-api-client (checked 1.10.3-beta to 2.7.0) has the members dumgr/GoogleDrive calls to
 * resume an upload in a later run: setResumableUploadUrl, getResumableUploadUrl,
 * setTotalBytesServerReceived and the state UPLOAD_URL_GENERATED. This class keeps the members
 * that the library's AbstractGoogleClientRequest and the project call, and does the resumable
 * upload protocol: an initiation request whose Location is the session URL (skipped when a saved
 * URL is given), then PUT chunks with Content-Range, answered by 308 until the last one.
 */
package com.google.api.client.googleapis.media;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.io.InputStream;

public final class MediaHttpUploader {
    public static final int MINIMUM_CHUNK_SIZE = 256 * 1024;
    public static final int DEFAULT_CHUNK_SIZE = 10 * 1024 * 1024;

    public enum UploadState {
        NOT_STARTED, INITIATION_STARTED, UPLOAD_URL_GENERATED, INITIATION_COMPLETE, MEDIA_IN_PROGRESS, MEDIA_COMPLETE
    }

    private final AbstractInputStreamContent mediaContent;
    private final HttpRequestFactory requestFactory;
    private HttpContent metadata;
    private String initiationRequestMethod = "POST";
    private HttpHeaders initiationHeaders = new HttpHeaders();
    private MediaHttpUploaderProgressListener progressListener;
    private int chunkSize = DEFAULT_CHUNK_SIZE;
    private UploadState uploadState = UploadState.NOT_STARTED;
    private String resumableUploadUrl;
    private long totalBytesServerReceived;

    public MediaHttpUploader(AbstractInputStreamContent mediaContent, HttpTransport transport,
            HttpRequestInitializer httpRequestInitializer) {
        this.mediaContent = mediaContent;
        this.requestFactory = transport.createRequestFactory(httpRequestInitializer);
    }

    public MediaHttpUploader setMetadata(HttpContent metadata) {
        this.metadata = metadata;
        return this;
    }

    public MediaHttpUploader setInitiationRequestMethod(String method) {
        this.initiationRequestMethod = method;
        return this;
    }

    public MediaHttpUploader setInitiationHeaders(HttpHeaders headers) {
        this.initiationHeaders = headers;
        return this;
    }

    /** Chunks go as they are; nothing is compressed. */
    public MediaHttpUploader setDisableGZipContent(boolean disableGZipContent) {
        return this;
    }

    public MediaHttpUploader setProgressListener(MediaHttpUploaderProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    public MediaHttpUploader setChunkSize(int chunkSize) {
        if (chunkSize <= 0 || chunkSize % MINIMUM_CHUNK_SIZE != 0) {
            throw new IllegalArgumentException("chunk size must be a positive multiple of " + MINIMUM_CHUNK_SIZE);
        }
        this.chunkSize = chunkSize;
        return this;
    }

    /** The session URL of an upload begun earlier; null starts a new session. */
    public MediaHttpUploader setResumableUploadUrl(String url) {
        this.resumableUploadUrl = url;
        return this;
    }

    public String getResumableUploadUrl() {
        return resumableUploadUrl;
    }

    /**
     * The bytes the server holds of the session set by setResumableUploadUrl; the media content's
     * stream is read from there on.
     */
    public MediaHttpUploader setTotalBytesServerReceived(long bytes) {
        this.totalBytesServerReceived = bytes;
        return this;
    }

    public long getNumBytesUploaded() {
        return totalBytesServerReceived;
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    private void setState(UploadState state) throws IOException {
        uploadState = state;
        if (progressListener != null) {
            progressListener.progressChanged(this);
        }
    }

    /**
     * The resumable protocol is always used. The library's uploader can also send the whole media
     * in one request when direct upload is enabled.
     */
    public HttpResponse upload(GenericUrl initiationRequestUrl) throws IOException {
        long length = mediaContent.getLength();
        if (resumableUploadUrl == null) {
            setState(UploadState.INITIATION_STARTED);
            initiationRequestUrl.put("uploadType", "resumable");
            HttpRequest initiation = requestFactory.buildRequest(initiationRequestMethod, initiationRequestUrl,
                    metadata == null ? new EmptyContent() : metadata);
            initiation.getHeaders().putAll(initiationHeaders);
            initiation.getHeaders().set("X-Upload-Content-Type", mediaContent.getType());
            if (length >= 0) {
                initiation.getHeaders().set("X-Upload-Content-Length", length);
            }
            initiation.setThrowExceptionOnExecuteError(false);
            HttpResponse response = initiation.execute();
            if (!response.isSuccessStatusCode()) {
                return response;
            }
            try {
                resumableUploadUrl = response.getHeaders().getLocation();
            } finally {
                response.disconnect();
            }
            setState(UploadState.UPLOAD_URL_GENERATED);
            setState(UploadState.INITIATION_COMPLETE);
        }
        InputStream in = mediaContent.getInputStream();
        try {
            while (true) {
                byte[] chunk = new byte[length >= 0 ? (int) Math.min(chunkSize, length - totalBytesServerReceived) : chunkSize];
                int read = 0;
                for (int n; read < chunk.length && (n = in.read(chunk, read, chunk.length - read)) > 0;) {
                    read += n;
                }
                boolean last = length >= 0 ? totalBytesServerReceived + read >= length : read < chunk.length;
                String total = last ? String.valueOf(totalBytesServerReceived + read) : "*";
                HttpRequest put = requestFactory.buildPutRequest(new GenericUrl(resumableUploadUrl),
                        new ByteArrayContent(mediaContent.getType(), chunk, 0, read));
                put.getHeaders().setContentRange(read == 0 ? "bytes */" + total
                        : "bytes " + totalBytesServerReceived + "-" + (totalBytesServerReceived + read - 1) + "/" + total);
                put.setThrowExceptionOnExecuteError(false);
                HttpResponse response = put.execute();
                if (response.isSuccessStatusCode()) {
                    totalBytesServerReceived = length >= 0 ? length : totalBytesServerReceived + read;
                    setState(UploadState.MEDIA_COMPLETE);
                    return response;
                }
                // Any other status ends the upload and is handed back. The library's uploader
                // installs an error handler that asks the server for its offset and retries after
                // server errors.
                if (response.getStatusCode() != 308) {
                    return response;
                }
                String range = response.getHeaders().getRange();
                long received = range == null ? 0 : Long.parseLong(range.substring(range.indexOf('-') + 1)) + 1;
                response.disconnect();
                // When the Range the server reports differs from what was sent, this throws. The
                // library's uploader instead resends from the server's offset the bytes it did not
                // keep.
                if (received != totalBytesServerReceived + read) {
                    throw new IOException("server holds " + received + " bytes, sent " + (totalBytesServerReceived + read));
                }
                totalBytesServerReceived = received;
                setState(UploadState.MEDIA_IN_PROGRESS);
            }
        } finally {
            in.close();
        }
    }
}
