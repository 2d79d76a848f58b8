/*
 * Receives content shared into the app by another app, turns it into local file paths, and hands
 * that list to AutoUploadSetShareFolder. onCreate prepares a cache subdirectory and a
 * single-thread executor, then starts an AsyncTask that reads the launching intent off the main
 * thread. The task resolves each shared item through paseRealPathFromUri, getFilePathFromBitmap or
 * a text-to-file write. onPostExecute then either shows an "unsupported" toast or launches the
 * folder picker. tempDir is the shared scratch area for every file this class writes, and
 * isInsideDir keeps resolved paths within or outside the directories the code checks.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareViaReceiveActivity extends Activity {
    /**
     * Gates every Log.d call in this class; Log.e calls are always emitted.
     */
    private final boolean DBG = ConstantValues.DBG;
    private final String TAG = "ShareViaReceiveActivity.java";

    /**
     * Scratch directory under the app cache, holding generated .txt and .jpg files and copied
     * blobs; set in onCreate before any task runs.
     */
    private File tempDir;
    /**
     * A single worker thread, so share tasks from this activity run one at a time instead of on
     * the shared AsyncTask pool.
     */
    private ExecutorService mIOTaskExecutor;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The directory is created before the task starts because the text branch writes into it
        // without checking that it exists.
        String cachePath = getCacheDir().getAbsolutePath() + File.separator
                + ConstantValues.AUTO_UPLOAD_CACHE;
        tempDir = new File(cachePath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        mIOTaskExecutor = Executors.newSingleThreadExecutor();
        executeShareTask();
    }

    protected void onStart() {
        super.onStart();
        // The activity has no UI and closes as soon as it starts; the background task keeps
        // running and its onPostExecute still uses this instance as the Context for the toast or
        // the next activity.
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * True only for an ACTION_SEND whose MIME type starts with text/plain and whose EXTRA_TEXT
     * passes isLink, which marks a shared web page rather than a shared file or note.
     */
    private boolean isFromBrowser(Intent intent) {
        boolean ifFromBrowser = false;
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            String type = intent.getType();
            if (type != null && type != "") {
                if (type.startsWith("text/plain")) {
                    String url = intent
                            .getStringExtra(Intent.EXTRA_TEXT);
                    if (url != null && url != "")
                        ifFromBrowser = isLink(url);
                }
            }
        }
        return ifFromBrowser;
    }

    private boolean isLink(String url) {
        if (url == null || url == "") return false;
        if (url.contains(" ")) return false;
        if (url.startsWith("http://") || url.startsWith("https://"))
            return true;
        return false;
    }

    private void executeShareTask() {
        new AsyncTask<Void, Long, ArrayList<String>>(){
            // Returns the resolved paths, or null when nothing applies; onPostExecute treats null
            // and an empty list the same way and shows the toast.
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> shareFilePathList = new ArrayList<String>();
                Intent intent = getIntent();
                if (intent == null) {
                    return null;
                }
                // A shared link is accepted only with a Bitmap screenshot extra; a link without a
                // usable screenshot falls through to the final return null.
                if (isFromBrowser(intent)) {
                    if (DBG)
                        Log.d(TAG, "isFromBrowser");
                    if (intent.hasExtra("share_screenshot")) {
                        if (DBG)
                            Log.d(TAG, "isFromBrowser hasExtra(share_screenshot)");
                        Parcelable imageUri = intent
                                .getParcelableExtra("share_screenshot");
                        if (imageUri instanceof Bitmap) {
                            String realPath = getFilePathFromBitmap((Bitmap) imageUri);
                            if (realPath != null) {
                                shareFilePathList.add(realPath);
                                return shareFilePathList;
                            } else {
                                Log.e(TAG, "isFromBrowser realPath == null");
                            }
                        }
                    }
                } else {
                    String action = intent.getAction();
                    if (DBG)
                        Log.d(TAG, "executeShareTask action:" + action);
                    if (Intent.ACTION_SEND.equals(action)) {
                        // Handle a single shared item
                        String type = intent.getType();
                        Uri imageUri = intent
                                .getParcelableExtra(Intent.EXTRA_STREAM);
                        if (DBG) {
                            Log.d(TAG, "ACTION_SEND type=" + type + ", uri="
                                    + imageUri);
                        }
                        if (type != null) {
                            if ("text/plain".equals(type)) {
                                if (imageUri != null
                                        && (imageUri.toString().startsWith(
                                        "file://")
                                        || imageUri.toString().startsWith(
                                        "content://media"))) {
                                    String realPath = paseRealPathFromUri(imageUri);
                                    if (realPath != null) {
                                        shareFilePathList.add(realPath);
                                        return shareFilePathList;
                                    } else {
                                        Log.e(TAG,
                                                "ACTION_SEND text/plain realPath == null");
                                    }
                                } else {
                                    if (DBG) Log.d(TAG, "share text");
                                    String textConent = intent
                                            .getStringExtra(Intent.EXTRA_TEXT);
                                    if (textConent != null
                                            && !textConent.equals("")) {
                                        if (DBG)
                                            Log.d(TAG, "textConent="
                                                    + textConent);
                                        FileOutputStream fos = null;
                                        try {
                                            // Each note becomes a new UTF-8 .txt file named by the
                                            // current millisecond, for example
                                            // tempDir/1700000000000.txt.
                                            String path = tempDir
                                                    .getAbsolutePath()
                                                    + File.separator
                                                    + System.currentTimeMillis()
                                                    + ".txt";
                                            fos = new FileOutputStream(
                                                    new File(path));
                                            fos.write(textConent
                                                    .getBytes("UTF-8"));
                                            if (DBG)
                                                Log.d(TAG,
                                                        "create text file, new path = "
                                                                + path);
                                            shareFilePathList.add(path);
                                            // The return runs before the finally block, which
                                            // flushes and closes the stream, so the file is
                                            // complete by the time onPostExecute uses the path.
                                            return shareFilePathList;
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            return null;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            return null;
                                        } finally {
                                            if (fos != null) {
                                                try {
                                                    fos.flush();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    fos.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        Log.e(TAG,
                                                "in getRealPath,text file content is null.");
                                    }
                                }
                            } else if (imageUri != null
                                    && (imageUri.toString().startsWith(
                                    "file://")
                                    || imageUri.toString().startsWith(
                                    "content://media")
                                    || imageUri.toString().startsWith(
                                    "content://downloads")
                                    || imageUri
                                    .toString()
                                    .startsWith(
                                            "content://com.android.providers.downloads.documents")
                                    || imageUri.toString().startsWith(
                                    "content://mobisocial.osm"))) {
                                String realPath = paseRealPathFromUri(imageUri);
                                if (realPath != null) {
                                    shareFilePathList.add(realPath);
                                    return shareFilePathList;
                                } else {
                                    Log.e(TAG,
                                            "ACTION_SEND other realPath == null");
                                }
                            } else {
                                Log.e(TAG, "ACTION_SEND URI is illegal.");
                            }
                        }
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                        // Handle multiple shared items
                        Bundle bundle = intent.getExtras();
                        // Without an EXTRA_STREAM list the result is an empty list, which also
                        // leads to the toast.
                        if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                            ArrayList<Parcelable> uris = bundle
                                    .getParcelableArrayList(Intent.EXTRA_STREAM);
                            if (uris.size() > 0) {
                                for (Parcelable pa : uris) {
                                    Uri uri = (Uri) pa;
                                    if (DBG) {
                                        Log.d(TAG,
                                                "ACTION_SEND_MULTIPLE uri="
                                                        + uri);
                                    }
                                    String scheme = uri.getScheme();
                                    if (DBG) {
                                        Log.d(TAG,
                                                "ACTION_SEND_MULTIPLE scheme="
                                                        + scheme);
                                    }
                                    // Items whose scheme is neither content nor file are skipped
                                    // silently and the loop moves on to the next item.
                                    if (scheme != null
                                            && (scheme.equals("content") || scheme
                                            .equals("file"))) {
                                        if (uri != null
                                                && (uri.toString()
                                                .startsWith(
                                                        "file://")
                                                || uri.toString()
                                                .startsWith(
                                                        "content://media")
                                                || uri.toString()
                                                .startsWith(
                                                        "content://downloads")
                                                || uri.toString()
                                                .startsWith(
                                                        "content://com.android.providers.downloads.documents")
                                                || uri.toString()
                                                .startsWith(
                                                        "content://mobisocial.osm"))) {
                                            String realPath = paseRealPathFromUri(uri);
                                            if (realPath != null) {
                                                shareFilePathList
                                                        .add(realPath);
                                            } else {
                                                Log.e(TAG,
                                                        "ACTION_SEND_MULTIPLE realPath == null");
                                                // The first item that fails to resolve ends the
                                                // loop, and only the paths gathered before it are
                                                // kept; for example [A ok, B unresolved, C] yields
                                                // [A].
                                                return shareFilePathList;
                                            }
                                        } else {
                                            Log.e(TAG,
                                                    "ACTION_SEND_MULTIPLE URI is illegal.");
                                            return shareFilePathList;
                                        }
                                    }
                                }
                                return shareFilePathList;
                            } else {
                                return shareFilePathList;
                            }
                        }
                        return shareFilePathList;
                    }
                }
                // Reached for unknown actions, a null type on ACTION_SEND, and every failed
                // single-item branch.
                return null;
            }
            // Runs on the main thread, which Toast and startActivity require.
            protected void onPostExecute(ArrayList<String> result) {
                if (result == null || result.size() == 0) {
                    showToast();
                } else {
                    setShareFolder(result);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    private void showToast() {
        Toast.makeText(ShareViaReceiveActivity.this,
                R.string.sharevia_unsupport, Toast.LENGTH_LONG).show();
    }

    /**
     * Passes the paths as the "share_path_list" string list, which is the key
     * AutoUploadSetShareFolder must read.
     */
    private void setShareFolder(ArrayList<String> realPathList) {
        if (DBG)
            Log.d(TAG, "setShareFolder realPathList.size():" + realPathList.size());
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("share_path_list", realPathList);
        Intent tmp = new Intent(ShareViaReceiveActivity.this,
                AutoUploadSetShareFolder.class);
        // A timestamp action gives each launch a distinct action, so Intent.filterEquals never
        // treats intents from separate shares as equal.
        tmp.setAction(String.valueOf(System.currentTimeMillis()));
        // The target starts in a fresh task, with any existing task for it cleared, and is kept
        // out of the recents list.
        tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        tmp.putExtras(bundle);
        startActivity(tmp);

    }

    /**
     * Get a file path from a Uri. File Uris give their own path, mobisocial
     * blobs are copied into the cache directory, and other content Uris are
     * queried for their _data column.
     * 
     * @param contentUri The Uri to resolve.
     * @return The resolved file path, or null if none was found.
     */
    private String paseRealPathFromUri(Uri contentUri) {
        if (DBG)
            Log.d(TAG, "paseRealPathFromUri contentUri:" + contentUri);
        String filePath = null;
        if (contentUri.toString().startsWith("file://")) {
            String path = contentUri.getPath();
            if (path != null && !isInsideDir(
                    new File(getApplicationInfo().dataDir), new File(path))) {
                filePath = path;
            } else {
                Log.e(TAG, "parseRealPathFromURI file path not allowed");
            }
        } else if (contentUri.toString().startsWith("content://mobisocial.osm")) {
            // The file name is the URI with its /blobs/ prefix and any ?localOnly= suffix removed,
            // plus .jpg; for example ".../blobs/abc?localOnly=true" becomes tempDir/abc.jpg.
            String fileName = contentUri.toString().replace(
                    "content://mobisocial.osm/blobs/", "");
            int i = fileName.indexOf("?localOnly=");
            if (i != -1)
                fileName = fileName.substring(0, i);
            if (DBG)
                Log.d(TAG, "parseRealPathFromURI fileName:" + fileName);
            File tmpfile = new File(tempDir.getAbsolutePath() + File.separator
                    + fileName + ".jpg");
            // The canonical check rejects names whose ".." segments would place the copy outside
            // tempDir.
            if (isInsideDir(tempDir, tmpfile)) {
                filePath = getFilePath(contentUri, tmpfile);
            } else {
                Log.e(TAG, "parseRealPathFromURI fileName outside cache directory");
            }
        } else if (contentUri.toString().startsWith(
                "content://com.android.providers.downloads.documents")) {
            Cursor cursor = null;
            try {
                // The document id must parse as a long for the public_downloads lookup; a
                // non-numeric id throws, which the catch turns into null.
                String id = DocumentsContract.getDocumentId(contentUri);

                Uri uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(id));
                cursor = getContentResolver().query(uri,
                        new String[] { MediaStore.Images.Media.DATA }, null,
                        null, null);
                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // An empty cursor leaves filePath null, and the same holds for the generic
                    // query below.
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(column_index);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,
                        "parseRealPathFromURI Exception:"
                                + e.toString());
                filePath = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else{
            Cursor cursor = null;
            try {
                String[] proj = { MediaStore.Images.Media.DATA };
                cursor = getContentResolver().query(contentUri,
                        proj, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(column_index);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,
                        "parseRealPathFromURI 11 Exception:"
                                + e.toString());
                // Unlike the downloads branch, a failed query here falls back to the URI's own
                // path component rather than null.
                filePath = contentUri.getPath();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (DBG)
            Log.d(TAG, "jdoe realPath:" + filePath);
        return filePath;
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, and appends a separator so
     * "/x/cache2" is not inside "/x/cache" and the directory itself does not count as inside. Any
     * IOException gives false.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Saves the bitmap as a JPEG at quality 100 under a millisecond-stamped name and returns its
     * absolute path, or null if any step throws.
     */
    private String getFilePathFromBitmap(Bitmap bitmap) {
        if (DBG)
            Log.d(TAG, "getFilePathFromBitmap");

        String path = null;
        FileOutputStream fo = null;
        try {
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File file = new File(tempDir.getAbsolutePath() + File.separator
                    + System.currentTimeMillis() + ".jpg");
            fo = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.flush();
            // The path is set only after the write and flush succeed, so an exception leaves the
            // result null.
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (Exception e) {
                }
            }
        }
        return path;
    }

    /**
     * Copies the content URI's bytes into tmpfile, or into the next free name after it, and
     * returns the written file's path; a null stream or any exception gives null.
     */
    private String getFilePath(Uri contentUri, File tmpfile) {
        String filePath = null;
        InputStream is = null;
        BufferedOutputStream bos = null;
        try {
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // Keeps asking FileUtility for another candidate name until one is not yet taken, so
            // an existing copy is never overwritten.
            while (tmpfile.exists()) {
                tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath()));
            }

            if (DBG)
                Log.d(TAG, "getFilePath tmpfile:" + tmpfile.getAbsolutePath());
            is = getContentResolver().openInputStream(contentUri);
            if (is == null) {
                Log.e(TAG, "is == null");
                return null;
            }
            bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
            // Copies in 1 MiB chunks until read returns -1.
            byte[] buf = new byte[1048576];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            filePath = tmpfile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.e(TAG,
                    "getFilePath FileNotFoundException:" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "getFilePath Exception:" + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
        }

        return filePath;
    }
}
