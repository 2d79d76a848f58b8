/*
 * Creates, renames and resolves documents inside a granted tree; failures are logged and turned
 * into null, so callers must test the returned Uri.
 */
package com.teltario.service.cloudstorage.dumgr.safhepler;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

/**
 * Tree-document calls of DocumentsContract. A failed call gives null.
 */
class DocumentsContractApi21 {

    static Uri prepareTreeUri(Uri treeUri) {
        // Turns a tree Uri into the document Uri of the tree's root, which the create and rename
        // calls take as their parent or target.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    static Uri createFile(Context context, Uri self, String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), self, mimeType, displayName);
        } catch (Exception e) {
            Log.w("DocumentFile", "createFile failed: " + e);
            return null;
        }
    }

    static Uri createDirectory(Context context, Uri self, String displayName) {
        // A directory is just a document created with the directory MIME type.
        return createFile(context, self, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    static Uri renameTo(Context context, Uri self, String displayName) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), self, displayName);
        } catch (Exception e) {
            Log.w("DocumentFile", "renameTo failed: " + e);
            return null;
        }
    }
}
