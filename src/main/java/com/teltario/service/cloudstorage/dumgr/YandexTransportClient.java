/*
 * Extends the Yandex SDK's TransportClient with factory methods and a download that writes into a
 * storage-access document instead of a plain file. When the document already holds a partial copy,
 * the download resumes from there. downloadFile opens the document through the context's
 * ContentResolver and hands the stream to the inherited download with a start offset.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ProgressListener;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The Yandex manager's client: the SDK's TransportClient with an instance for uploads and a
 * download into a DocumentFile of the external card.
 */
class YandexTransportClient extends TransportClient {

    private YandexTransportClient(Context context, Credentials credentials) throws WebdavClientInitException {
        super(context, credentials);
    }

    public static YandexTransportClient getInstance(Context context, Credentials credentials)
            throws WebdavClientInitException {
        return new YandexTransportClient(context, credentials);
    }

    /**
     * Builds a fresh client on each call, just like getInstance.
     */
    public static YandexTransportClient getUploadInstance(Context context, Credentials credentials)
            throws WebdavClientInitException {
        return new YandexTransportClient(context, credentials);
    }

    /** Downloads into the document; a shorter document is taken as the start of the file and continued. */
    void downloadFile(String path, DocumentFile saveTo, ProgressListener listener)
            throws IOException, WebdavException {
        long length = saveTo.length();
        // Resumes only if the document is non-empty and no longer than local(path).length(); e.g.
        // 4096 bytes already written of 10000 gives start 4096, otherwise start is 0.
        long start = length > 0 && length <= local(path).length() ? length : 0;
        // Mode "wa" appends after the kept bytes, while "wt" truncates so a restart overwrites
        // everything.
        OutputStream out = context.getContentResolver().openOutputStream(saveTo.getUri(), start > 0 ? "wa" : "wt");
        if (out == null) {
            throw new FileNotFoundException(saveTo.getUri().toString());
        }
        try {
            download(path, out, start, listener);
        } finally {
            out.close();
        }
    }
}
