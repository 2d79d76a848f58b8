package com.teltario.service.cloudstorage.dumgr.safhepler;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * An abstract document from the storage access framework. The parent is null for the roots made by
 * the factories below.
 */
public abstract class DocumentFile {
    private final DocumentFile mParent;

    DocumentFile(DocumentFile parent) {
        mParent = parent;
    }

    /**
     * Returns null below KitKat, so callers must check before use.
     */
    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new SingleDocumentFile(null, context, singleUri);
        } else {
            return null;
        }
    }

    /**
     * Tree URIs need Lollipop, and earlier versions get null. The URI passes through
     * prepareTreeUri before it is wrapped.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TreeDocumentFile(null, context,
                    DocumentsContractApi21.prepareTreeUri(treeUri));
        } else {
            return null;
        }
    }

    /**
     * Create a new document as a direct child of this directory.
     *
     * @param mimeType MIME type of new document.
     * @param displayName name of new document.
     * @return document representing new child.
     */
    public abstract DocumentFile createFile(String mimeType, String displayName);

    /**
     * Create a new directory as a direct child of this directory.
     *
     * @param displayName name of new directory.
     * @return document representing new child.
     */
    public abstract DocumentFile createDirectory(String displayName);

    /**
     * Return a content URI for this document.
     */
    public abstract Uri getUri();

    /**
     * Return name of this document.
     */
    public abstract String getName();

    /**
     * Return the size of this document in bytes.
     */
    public abstract long length();

    /**
     * Delete this document.
     *
     * @return if document was successfully deleted.
     */
    public abstract boolean delete();

    /**
     * Rename this document.
     */
    public abstract boolean renameTo(String displayName);
}
