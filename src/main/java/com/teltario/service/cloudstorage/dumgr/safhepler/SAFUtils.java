/*
 * Maps local file paths under the card's MicroSD folder to Storage Access Framework DocumentFile
 * objects so they can be reached through a persisted tree grant. One shared instance holds the
 * Context given to initSAFUtils, which must be called before any method that looks up grants.
 * getRootUri finds the persisted tree whose root is named MicroSD; getDocFileFromPath turns the
 * local path into a document path, then walks the tree's children level by level with getDocUri,
 * comparing each child's document id, converted by transformToAbsPath, with that path.
 * isAllowedToWriteExternalSdcard and isShowPermissionDialog let callers decide whether this route
 * applies and whether a grant still has to be obtained.
 */
package com.teltario.service.cloudstorage.dumgr.safhepler;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.dumgr.MgrLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SAFUtils {
    private final static boolean DBG = MgrLog.DBG;
    private final static int SDK_INT = Build.VERSION.SDK_INT;
    /**
     * Local path matching the root of the granted MicroSD tree; only paths that start with it can
     * be resolved.
     */
    private final static String MICROSD_ROOT_PATH = WrapEnvironment.getEpadExternalStorageDirectory().getAbsolutePath()
            + "/" + "MicroSD";
    private Context mContext = null;

    private final static SAFUtils mSAFUtils = new SAFUtils();

    private SAFUtils() {

    }

    /**
     * Result of one level of the walk: docUri is the child whose path is a prefix of the target
     * (null if none), and bFound is true when that child is the target itself.
     */
    class FileInfo {
        Uri docUri;
        boolean bFound;
    }

    public static SAFUtils getSAFUtilsInstance() {
        return mSAFUtils;
    }

    public void initSAFUtils(Context context) {
        mContext = context;
    }

    public boolean isAllowedToWriteExternalSdcard(String path) {
        boolean isAllowedToWriteExternalSdcard = false;
        String externalStoragePath = WrapEnvironment.getEpadExternalStorageDirectory().getAbsolutePath();
        if (DBG) {
            Log.d("SAFUtils.java",
                    "isAllowedToWriteExternalSdcard externalStoragePath:" + externalStoragePath + ", path:" + path);
        }
        // True only when the brand is not reported as asus, the API level is 21 or higher and the
        // path lies under the external storage directory; a null path gives false.
        if (!isAsusDevices() && SDK_INT >= Build.VERSION_CODES.LOLLIPOP && path != null) {
            if (path.startsWith(externalStoragePath)) {
                isAllowedToWriteExternalSdcard = true;
            }
        }
        return isAllowedToWriteExternalSdcard;
    }

    /**
     * True when no persisted grant for a tree whose root is named MicroSD exists.
     */
    public boolean isShowPermissionDialog() {
        boolean isShowPermissionDialog = false;
        Uri rootUri = getRootUri();
        if (rootUri == null) {
            isShowPermissionDialog = true;
        }
        return isShowPermissionDialog;
    }

    // returns the first persisted tree uri whose root is named MicroSD
    private Uri getRootUri() {
        Uri rootUri = null;
        // Each persisted grant is opened as a tree and its root name compared; an entry that fails
        // to open is logged and skipped, so later entries are still checked.
        List<UriPermission> uriList = mContext.getContentResolver().getPersistedUriPermissions();
        if (uriList != null && uriList.size() > 0) {
            for (int i = 0; i < uriList.size(); i++) {
                try {
                    UriPermission uriPermission = uriList.get(i);
                    DocumentFile rootDir = DocumentFile.fromTreeUri(mContext, uriPermission.getUri());
                    if (rootDir.getName() != null && rootDir.getName().equals("MicroSD")) {
                        rootUri = uriPermission.getUri();
                        break;
                    }
                } catch (Exception e) {
                    Log.e("SAFUtils.java", "getRootUri Exception:" + e.toString());
                }
            }
        }
        if (DBG) {
            Log.d("SAFUtils.java", "getRootUri rootUri:" + rootUri);
        }
        return rootUri;
    }

    private boolean isAsusDevices() {
        boolean isAsusDevices = false;
        try {
            // Runs getprop on every call and looks for "asus" in the lower-cased output; any
            // failure counts as not asus.
            Process process = Runtime.getRuntime().exec("getprop ro.product.brand");
            InputStream inputStream = process.getInputStream();
            String content = convertStreamToString(inputStream);
            Log.d("SAFUtils.java", "isAsusDevices content:" + content);
            if (!TextUtils.isEmpty(content) && content.toLowerCase().contains("asus")) {
                isAsusDevices = true;
            }
        } catch (Exception e) {
            Log.e("SAFUtils.java", "isAsusDevices Exception:" + e.toString());
        }
        return isAsusDevices;
    }

    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // Each line gets a trailing newline; the stream is closed in the finally block even
            // when reading fails.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (Exception e) {
            Log.e("SAFUtils.java", "convertStreamToString Exception:" + e.toString());
        } finally {
            try {
                is.close();
            } catch (IOException e) {

            }
        }
        return sb.toString();
    }

    // only paths below the MicroSD root are transformed
    private String transformToDocPath(String path) {
        String docPath = null;
        if (path == null || path.length() == 0) {
            Log.e("SAFUtils.java", "transformToDocPath path == null");
        }

        if (path.startsWith(MICROSD_ROOT_PATH)) {
            // For MICROSD_ROOT_PATH + "/Music/a.mp3" the part after the root is "/Music/a.mp3",
            // returned as "/Music/a.mp3/", the same trailing-separator form transformToAbsPath
            // produces; a path equal to the root or outside it yields null.
            String[] split = path.split(MICROSD_ROOT_PATH);
            if (split != null && split.length > 1) {
                docPath = split[1] + File.separator;
            }
        }
        return docPath;
    }

    // turns a document id such as "volume:dir/file" into "/dir/file/"
    private String transformToAbsPath(String path) {
        String absPath = null;
        if (path == null || path.length() == 0) {
            Log.e("SAFUtils.java", "transformToAbsPath path == null");
            return absPath;
        }

        String[] split = path.split(":");
        if (split != null && split.length > 1) {
            // The added separator makes prefix tests match whole segments: "/Music/" is a prefix
            // of "/Music/a.mp3/" but not of "/Musical/x/". An id with no colon, or nothing after
            // it, gives null.
            absPath = "/" + split[1] + File.separator;
        }

        return absPath;
    }

    private FileInfo getDocUri(Uri lastDocUri, String docPath) {
        Cursor docCursor = null;
        FileInfo fileInfo = new FileInfo();
        try {
            // Lists the children of lastDocUri inside the granted tree; only the document id
            // column (index 2) is used.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(lastDocUri,
                    DocumentsContract.getDocumentId(lastDocUri));
            docCursor = mContext.getContentResolver().query(childrenUri,
                    new String[] { Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_DOCUMENT_ID },
                    null, null, null);
            // Iterate through children, to find next directory
            while (docCursor != null && docCursor.moveToNext()) {
                final String docId = docCursor.getString(2);

                String absPath = transformToAbsPath(docId);
                // Stops at the first child whose path is a prefix of docPath, which is either the
                // next directory on the way down or the target itself; if none matches, docUri
                // stays null and the walk ends.
                if (docPath.startsWith(absPath)) {
                    if (DBG) {
                        Log.d("SAFUtils.java", "getDocUri docPath:" + docPath + ", absPath:" + absPath);
                    }
                    if (docPath.equals(absPath)) {
                        fileInfo.bFound = true;
                    }
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(lastDocUri, docId);
                    fileInfo.docUri = docUri;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("SAFUtils.java", "getDocUri Exception:" + e.toString());
        } finally {
            closeQuietly(docCursor);
        }
        return fileInfo;
    }

    /**
     * Close errors are swallowed so cleanup in a finally block cannot replace the result.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when no MicroSD grant is persisted, the path is empty, the local file does not
     * exist, the path lies outside MICROSD_ROOT_PATH or no matching document is found.
     */
    public DocumentFile getDocFileFromPath(String path) {
        Uri rootUri = getRootUri();
        if (rootUri == null) {
            Log.e("SAFUtils.java", "getDocFileFromPath rootUri == null");
            return null;
        }

        if (TextUtils.isEmpty(path)) {
            Log.e("SAFUtils.java", "getDocFileFromPath TextUtils.isEmpty(path)");
            return null;
        }

        File localFile = new File(path);
        if (!localFile.exists()) {
            return null;
        }
        Cursor docCursor = null;
        DocumentFile docFile = null;
        try {
            DocumentFile rootDocFile = DocumentFile.fromTreeUri(mContext, rootUri);
            if (DBG) {
                Log.d("SAFUtils.java", "getDocFileFromPath rootDocFile:" + rootDocFile + ", rootUri" + rootUri);
            }
            // Root directory, return DocumentFile
            if (rootDocFile.getName().equals(localFile.getName())
                    && localFile.getAbsolutePath().equals(MICROSD_ROOT_PATH)) {
                // Matches by name and by the local path of the MicroSD root.
                docFile = rootDocFile;
            } else {
                // Children of the tree root are listed first; the cursor is closed in finally even
                // on the early returns below.
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                        DocumentsContract.getTreeDocumentId(rootUri));
                docCursor = mContext.getContentResolver().query(childrenUri, new String[] {
                        Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_DOCUMENT_ID }, null,
                        null, null);

                if (docCursor == null) {
                    return null;
                }

                String docPath = transformToDocPath(path);
                if (DBG) {
                    Log.d("SAFUtils.java", "getDocFileFromPath docPath:" + docPath);
                }

                if (docPath == null) {
                    return null;
                }

                while (docCursor.moveToNext() && docPath != null) {
                    final String docId = docCursor.getString(2);

                    // Second level of children
                    if (docPath.equals(transformToAbsPath(docId))) {
                        Uri docUri0 = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);
                        docFile = DocumentFile.fromSingleUri(mContext, docUri0);
                        break;
                    }

                    // Greater than 2 levels of children
                    if (docPath.startsWith(transformToAbsPath(docId))) {
                        Uri docUri0 = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);
                        FileInfo fileInfo = getDocUri(docUri0, docPath);

                        while (!fileInfo.bFound && fileInfo.docUri != null) {
                            fileInfo = getDocUri(fileInfo.docUri, docPath);
                            if (DBG) {
                                Log.d("SAFUtils.java", "getDocFileFromPath fileInfo.docUri:" + fileInfo.docUri);
                            }
                        }

                        // A walk that ends without bFound leaves docUri null, so the scan moves on
                        // to the next top-level child.
                        if (fileInfo.docUri != null) {
                            docFile = DocumentFile.fromSingleUri(mContext, fileInfo.docUri);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the method returns docFile, still null unless a match was
            // already made.
            Log.e("SAFUtils.java", "getDocFileFromPath Exception:" + e.toString());
        } finally {
            closeQuietly(docCursor);
        }
        return docFile;
    }

}
