/*
 * Wraps one Storage Access Framework document Uri as a DocumentFile and passes every operation to
 * the DocumentsContractApi19 and DocumentsContractApi21 helpers, using the stored context and Uri.
 * Created files and directories come back as new instances whose parent is this one. Failures are
 * logged and reported as null or false rather than thrown.
 */
package com.teltario.service.cloudstorage.dumgr.safhepler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

class SingleDocumentFile extends DocumentFile {
	private Context mContext;
	/**
	 * Not final: renameTo replaces it with the Uri returned after a rename, so later calls such as
	 * getName address the renamed document.
	 */
	private Uri mUri;

	SingleDocumentFile(DocumentFile parent, Context context, Uri uri) {
		super(parent);
		mContext = context;
		mUri = uri;
	}

	@Override
	public DocumentFile createFile(String mimeType, String displayName) {
		try {
			Uri fileUri = DocumentsContractApi21.createFile(mContext, mUri, mimeType, displayName);
			if (fileUri != null) {
				return new SingleDocumentFile(this, mContext, fileUri);
			} else {
				Log.e("DocumentFile", "createFile fileUri == null");
			}
		} catch (Exception e) {
			Log.e("DocumentFile", "createFile fail!");
		}
		// Reached both when the helper returns null and when it throws, so callers must null-check
		// the result.
		return null;
	}

	@Override
	public DocumentFile createDirectory(String displayName) {
		try {
			Uri dirUri = DocumentsContractApi21.createDirectory(mContext, mUri, displayName);
			if (dirUri != null) {
				return new SingleDocumentFile(this, mContext, dirUri);
			} else {
				Log.e("DocumentFile", "createDirectory dirUri == null");
			}
		} catch (Exception e) {
			Log.e("DocumentFile", "createDirectory fail!");
		}
		return null;
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	@Override
	public String getName() {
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
		boolean isSuccess = false;
		try {
			Uri renameUri = DocumentsContractApi21.renameTo(mContext, mUri, displayName);
			if (renameUri != null) {
				mUri = renameUri;
				isSuccess = true;
			} else {
				Log.e("DocumentFile", "renameTo renameUri == null");
			}
		} catch (Exception e) {
			Log.e("DocumentFile", "renameTo fail!");
		}
		// On failure mUri keeps its old value and false is returned.
		return isSuccess;
	}
}
