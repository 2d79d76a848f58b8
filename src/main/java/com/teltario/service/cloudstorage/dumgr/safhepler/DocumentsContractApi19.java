/*
 * Queries one metadata column of a document through the ContentResolver, or deletes the document,
 * and turns every exception into a log line and a neutral result.
 */
package com.teltario.service.cloudstorage.dumgr.safhepler;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

/**
 * Reads and deletes single documents through DocumentsContract. A failed query gives null or 0.
 */
class DocumentsContractApi19 {

    static String getName(Context context, Uri self) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(self,
                    new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
            // An empty cursor and a null column both give null, so null means unknown as well as
            // failed.
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            Log.w("DocumentFile", "getName failed: " + e);
            return null;
        } finally {
            // Closed in finally so the cursor is released on every path, including the early
            // return.
            if (c != null) c.close();
        }
    }

    static long length(Context context, Uri self) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(self,
                    new String[] {DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
            // A missing or null size reads as 0, which cannot be told apart from an empty
            // document.
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } catch (Exception e) {
            Log.w("DocumentFile", "length failed: " + e);
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    static boolean delete(Context context, Uri self) {
        try {
            // false covers both a refusal by the provider and an exception.
            return DocumentsContract.deleteDocument(context.getContentResolver(), self);
        } catch (Exception e) {
            Log.w("DocumentFile", "delete failed: " + e);
            return false;
        }
    }
}
