/*
 * Queues contact data-row writes (structured name, photo, birthday event) as
 * ContentProviderOperations on a BatchOperation that the caller holds and runs. The constructor
 * fixes one of two modes. In the first, the raw contact is inserted in the same batch, and
 * inserted rows link to it through a back-reference. In the second, the raw contact already
 * exists, and inserted rows carry its id directly. Every add or update method clears the shared
 * mValues, fills it, enqueues an operation only when something was put, and returns this so calls
 * can be chained. Subclasses supply the data URI for inserts, and the sync flag decides whether
 * each URI is marked as coming from a sync adapter.
 */
package com.teltario.server.snm.accountsync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.teltario.server.snm.accountsync.facebook.model.ContactUser;
import com.teltario.server.snm.assistants.transitdata.BatchOperation;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.io.File;
import java.io.FileInputStream;

public abstract class AbstractContactOperations {
	/**
	 * Operations are appended here; no method in this class executes the batch.
	 */
	protected BatchOperation mBatchOperation;
	/**
	 * True when the raw contact is inserted in the same batch; addInsertOp then uses the
	 * back-reference instead of mReferenceId.
	 */
	protected boolean mIsNewData;
	/**
	 * Batch index whose result supplies RAW_CONTACT_ID for inserted rows in new-data mode.
	 */
	protected int mBackReference;
	protected Context mContext;
	/**
	 * Scratch values reused by every builder method; each one clears it first, so values from one
	 * row never carry into the next.
	 */
	protected ContentValues mValues;
	protected long mReferenceId;
	/**
	 * Starts true and is cleared by the first operation this instance enqueues, so only that
	 * operation is marked yield-allowed.
	 */
	protected boolean mIsYieldAllowed;

	/**
	 * When true, every URI built here gets CALLER_IS_SYNCADAPTER=true appended.
	 */
	protected boolean mIsSyncOperation;

	public AbstractContactOperations(Context context, boolean isSyncOperation, BatchOperation batchOperation){
		initOperations(context, isSyncOperation, batchOperation);
		mIsNewData = true;
		// Records the index the next appended operation will take. With 3 operations already
		// queued this is 3, so the raw-contact insert must be the very next operation added,
		// before any data row, or the back-reference resolves to the wrong result.
		mBackReference = mBatchOperation.size();
	}

	public AbstractContactOperations(Context context, long refrenceId, boolean isSyncOperation, BatchOperation batchOperation){
		initOperations(context, isSyncOperation, batchOperation);
		mIsNewData = false;
		// Existing mode sets no back-reference; inserts put this id as RAW_CONTACT_ID instead.
		mReferenceId = refrenceId;
	}

	/**
	 * Resets the values, targets and yield flag; it leaves mIsNewData, mBackReference and
	 * mReferenceId as they were.
	 */
	public void initOperations(Context context, boolean isSyncOperation, BatchOperation batchOperation){
		mValues = new ContentValues();
		mContext = context;
		mBatchOperation = batchOperation;
		mIsYieldAllowed = true;
		mIsSyncOperation = isSyncOperation;
	}
	
	public abstract Uri getDataUri();
	
	public AbstractContactOperations addName(String firstName, String lastName){
		mValues.clear();
		// MIMETYPE is put in either branch, so a row with only one name part is still typed; when
		// both parts are empty nothing is queued. For example ("Ann", "") yields GIVEN_NAME plus
		// MIMETYPE, two values, and one insert.
		if(!TextUtils.isEmpty(firstName)){
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
			mValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		}
		if(!TextUtils.isEmpty(lastName)){
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
			mValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		}

		if (mValues.size() > 0) {
			addInsertOp();
		}
		return this;
	}
	public AbstractContactOperations addAvator(String avatorUrl, String avator){
		mValues.clear();
		// The MIME type below is put unconditionally, so this method always queues an insert, with
		// no photo bytes when the URL is empty or the path is null.
		if(!TextUtils.isEmpty(avatorUrl) && avator != null)
		{
			// The bytes are null when the file is missing, over the size limit or unreadable.
			mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, covertFile2Bytes(avator));
			mValues.put(ContactsContract.Data.SYNC1, avatorUrl);
		}
		mValues.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		if (mValues.size() > 0) {
			addInsertOp();
		}

		return this;
	}

	public AbstractContactOperations addBirthday(String birthday){
		mValues.clear();
		if(!TextUtils.isEmpty(birthday)){
			mValues.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			mValues.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
			mValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() > 0) {
			addInsertOp();
		}
		return this;
	}

	public AbstractContactOperations updateName(Uri uri, String existingFirstName, String existingLastName, String firstName, String lastName){
		mValues.clear();

		// TextUtils.equals treats two nulls as equal, and only changed parts are written. So
		// existing ("Ann", "Lee") becoming ("Ann", "Li") updates FAMILY_NAME alone, and a part
		// changed to null is written as null.
		if (!TextUtils.equals(existingFirstName, firstName)) {
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
		}
		if (!TextUtils.equals(existingLastName, lastName)) {
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
		}

		if (mValues.size() >0) {
			addUpdateOp(uri);
		}
		return this;
	}
	public AbstractContactOperations updateAvator(Uri uri, ContactUser user){
		mValues.clear();
		// Nothing is checked here: MIMETYPE is always put, so an update is always queued even when
		// the photo bytes are null.
		mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, covertFile2Bytes(user.getAvatorPath()));
		mValues.put(ContactsContract.Data.SYNC1, user.getAvatorSync1());
		mValues.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		if (mValues.size() >0) {
			addUpdateOp(uri);
		}
		return this;
	}
	public AbstractContactOperations addAvator(ContactUser user){
		mValues.clear();
		mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, covertFile2Bytes(user.getAvatorPath()));
		mValues.put(ContactsContract.Data.SYNC1, user.getAvatorSync1());
		mValues.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		if (mValues.size() >0) {
			addInsertOp();
		}
		return this;
	}

	public AbstractContactOperations updateAvator(Uri uri,SocialNetworkUser user){
		mValues.clear();
		// Both URL and path must be non-empty; otherwise no values are put and no update is
		// queued.
		if(!TextUtils.isEmpty(user.getAvatorUrl()) && !TextUtils.isEmpty(user.getAvatorPath()))
		{
			mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, covertFile2Bytes(user.getAvatorPath()));
			mValues.put(ContactsContract.Data.SYNC1, user.getAvatorUrl());
			mValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() >0) {
			addUpdateOp(uri);
		}
		return this;
	}

	public AbstractContactOperations updateBirthday(Uri uri, String birthday){
		mValues.clear();
		if(!TextUtils.isEmpty(birthday)){
			mValues.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			mValues.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
			mValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() >0) {
			addUpdateOp(uri);
		}
		return this;
	}
	private void addInsertOp() {
		// Existing mode puts the known raw contact id into the values; new mode resolves it from
		// the result at mBackReference when the batch runs.
		if (!mIsNewData) {
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mReferenceId);
		}
		Builder builder = newInsertCpo(getDataUri(), mIsSyncOperation, mIsYieldAllowed);
		builder.withValues(mValues);
		if (mIsNewData) {
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, mBackReference);
		}
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}
	private void addUpdateOp(Uri uri) {
		Builder builder = newUpdateCpo(uri, mIsSyncOperation, mIsYieldAllowed).withValues(mValues);
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}
	private void addProfileUpdateOp(Uri uri, String selection, String[] selectionArgs) {
		// Works like addUpdateOp, but the selection and its arguments further restrict which rows
		// under the URI are updated.
		Builder builder = newUpdateCpo(uri, mIsSyncOperation, mIsYieldAllowed).withValues(mValues)
				.withSelection(selection, selectionArgs);
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}

	/**
	 * Both factories pass the URI through addCallerIsSyncAdapterParameter before building, and set
	 * the yield flag as given.
	 */
	public static Builder newInsertCpo(Uri uri, boolean isSyncOperation,
			boolean isYieldAllowed) {
		return ContentProviderOperation
				.newInsert(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(
						isYieldAllowed);
	}

	public static Builder newUpdateCpo(Uri uri, boolean isSyncOperation,
			boolean isYieldAllowed) {
		return ContentProviderOperation
				.newUpdate(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(
						isYieldAllowed);
	}

	private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
		// With the flag set, the URI gains the query parameter CALLER_IS_SYNCADAPTER=true;
		// otherwise it is returned unchanged.
		return (isSyncOperation) ? uri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
	}

	// Reads the whole file; files over 1 MB are skipped.
	private byte[] covertFile2Bytes(String filepath){
		int filesize;
		// Returns null for an empty path, for a size over 1048576 bytes (exactly 1048576 is read,
		// 1048577 is not), or for any exception or OutOfMemoryError while reading; callers store
		// that null as the photo.
		if(!TextUtils.isEmpty(filepath)){
			filesize = (int) new File(filepath).length();
			if(filesize>1048576){
				return null;
			}
			try{
				// The buffer is sized from File.length(), which is 0 for a missing file; the
				// FileInputStream constructor then throws and null is returned.
				byte[] bs=new byte[filesize];
				FileInputStream fis=new FileInputStream(filepath);
				fis.read(bs);
				fis.close();
				return bs;
			}
			catch(java.lang.OutOfMemoryError e){
				e.printStackTrace();
				return null;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		else{
			return null;
		}
	}

	public AbstractContactOperations updateProfileName(Uri uri, String selection, String[] selectionArgs, String existingFirstName, String existingLastName, String firstName, String lastName){
		mValues.clear();

		// Uses the same change detection as updateName, but the update is scoped by the given
		// selection as well as the URI.
		if (!TextUtils.equals(existingFirstName, firstName)) {
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
		}
		if (!TextUtils.equals(existingLastName, lastName)) {
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
		}

		if (mValues.size() >0) {
			addProfileUpdateOp(uri, selection, selectionArgs);
		}
		return this;
	}
	public AbstractContactOperations updateProfileAvator(Uri uri, String selection, String[] selectionArgs, SocialNetworkUser user){
		mValues.clear();
		if(!TextUtils.isEmpty(user.getAvatorUrl()) && !TextUtils.isEmpty(user.getAvatorPath()))
		{
			mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, covertFile2Bytes(user.getAvatorPath()));
			mValues.put(ContactsContract.Data.SYNC1, user.getAvatorUrl());
			mValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() >0) {
			addProfileUpdateOp(uri, selection, selectionArgs);
		}
		return this;
	}

	public AbstractContactOperations updateProfileBirthday(Uri uri, String selection, String[] selectionArgs, String birthday){
		mValues.clear();
		// An empty birthday queues nothing; otherwise TYPE, START_DATE and MIMETYPE are written
		// through the selection-scoped update.
		if(!TextUtils.isEmpty(birthday)){
			mValues.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			mValues.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
			mValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() >0) {
			addProfileUpdateOp(uri, selection, selectionArgs);
		}
		return this;
	}
}
