/*
 * Represents one document of a granted tree by its content Uri and forwards every operation to
 * DocumentsContractApi19 or DocumentsContractApi21. New children are wrapped with this object as
 * their parent, and a rename swaps the Uri this object holds.
 */
package com.teltario.service.cloudstorage.dumgr.safhepler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

/**
 * A document inside a granted document tree. Children made by createFile or createDirectory are
 * documents of the same tree.
 */
class TreeDocumentFile extends DocumentFile {
    private Context mContext;
    /**
     * Not final, because renameTo replaces it with the Uri the provider returns.
     */
    private Uri mUri;

    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        mContext = context;
        mUri = uri;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        Uri fileUri = DocumentsContractApi21.createFile(mContext, mUri, mimeType, displayName);
        // Null when the provider refused or threw; no wrapper is made in that case.
        return fileUri != null ? new TreeDocumentFile(this, mContext, fileUri) : null;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        Uri dirUri = DocumentsContractApi21.createDirectory(mContext, mUri, displayName);
        return dirUri != null ? new TreeDocumentFile(this, mContext, dirUri) : null;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public String getName() {
        // Queried from the provider on each call and never cached.
        return DocumentsContractApi19.getName(mContext, mUri);
    }

    @Override
    public long length() {
        return DocumentsContractApi19.length(mContext, mUri);
    }

    @Override
    public boolean delete() {
        return DocumentsContractApi19.delete(mContext, mUri);
    }

    @Override
    public boolean renameTo(String displayName) {
        Uri renamed = DocumentsContractApi21.renameTo(mContext, mUri, displayName);
        if (renamed == null) {
            Log.e("DocumentFile", "renameTo renameUri == null");
            return false;
        }
        // The renamed document may answer to a new Uri, so later calls must use this one.
        mUri = renamed;
        return true;
    }
}
