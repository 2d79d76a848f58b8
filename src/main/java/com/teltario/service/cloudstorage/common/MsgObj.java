/*
 * Carries a request or result, with its storage account, file entries and transfer tasks, between
 * Android components as one Parcelable message, along with nested value types for each of those
 * parts. MsgObj and UnFinishTaskObj write their state to the parcel as a single JSON string and
 * rebuild it with org.json's opt getters, so a missing key falls back to zero, NaN or null instead
 * of failing. AudioObj and ImageObj write fields to the parcel directly. StorageObj and FileObj
 * offer both a direct parcel form and a JSON form, and MsgObj nests the JSON form. A path
 * thumbnail bitmap cannot go into JSON, so it follows the JSON string in the parcel, and the
 * reader uses the flag restored from the JSON to decide whether to read it.
 */
package com.teltario.service.cloudstorage.common;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgObj implements Parcelable {
    static {
        Log.d("version", "cfs-api-beta23");
    }

	/**
	 * The message's primary storage account. It goes into the JSON under "mStorageObj" only when
	 * non-null, and the reader rebuilds it only when that key holds an object.
	 */
	private StorageObj mStorageObj;
	public static String TAG = "MsgObj";

	/**
	 * Audio track metadata, written to the parcel field by field. The write order (title, album,
	 * artist, duration) must match the read order in the Parcel constructor, or later fields are
	 * read from the wrong offsets.
	 */
	public static class AudioObj implements Parcelable {

		private String mTrackName;
		private String mAlbum;
		private String mArtist;
		private long mDuration;

		/**
		 * The first parameter is stored as the track name.
		 */
		public AudioObj(String title, String album, String artist, long duration) {
			mTrackName = title;
			mAlbum = album;
			mArtist = artist;
			mDuration = duration;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Strings may be null because Parcel.writeString records null and readString gives it
		 * back.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mTrackName);
			out.writeString(mAlbum);
			out.writeString(mArtist);
			out.writeLong(mDuration);
		}

		/**
		 * Lets readParcelable and typed arrays rebuild AudioObj through the Parcel constructor.
		 */
		public static final Parcelable.Creator<AudioObj> CREATOR = new Parcelable.Creator<AudioObj>() {
			public AudioObj createFromParcel(Parcel in) {
				return new AudioObj(in);
			}

			public AudioObj[] newArray(int size) {
				return new AudioObj[size];
			}
		};

		/**
		 * Reads in exactly the order writeToParcel wrote.
		 */
		public AudioObj(Parcel in) {
			mTrackName = in.readString();
			mAlbum = in.readString();
			mArtist = in.readString();
			mDuration = in.readLong();
		}
	}

	/**
	 * Image metadata such as pixel size, camera make and model, location and orientation,
	 * parcelled field by field. The location values default to 0.0 until a setter is called.
	 */
	public static class ImageObj implements Parcelable {

		private int mWidth;
		private int mHeight;
		private String mCameraMake;
		private String mCameraModel;
		private double mLocationLatitude;
		private double mLocationLongitude;
		private double mLocationAltitude;
		private String mOrientation;

		public ImageObj() {
		}

		/**
		 * Takes width first, even though the body assigns height first; the order of the
		 * assignments has no effect.
		 */
		public ImageObj(int width, int height) {
			mHeight = height;
			mWidth = width;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}

		public void setCameraMake(String cameraMake) {
			mCameraMake = cameraMake;
		}

		public String getCameraMake() {
			return mCameraMake;
		}

		public void setCameraModel(String cameraModel) {
			mCameraModel = cameraModel;
		}

		public String getCameraModel() {
			return mCameraModel;
		}

		public void setLocationLatitude(double locationLatitude) {
			mLocationLatitude = locationLatitude;
		}

		public double getLocationLatitude() {
			return mLocationLatitude;
		}

		public void setLocationLongitude(double locationLongitude) {
			mLocationLongitude = locationLongitude;
		}

		public double getLocationLongitude() {
			return mLocationLongitude;
		}

		public void setLocationAltitude(double locationAltitude) {
			mLocationAltitude = locationAltitude;
		}

		public double getLocationAltitude() {
			return mLocationAltitude;
		}

		public void setOrientation(String orientation) {
			mOrientation = orientation;
		}

		public String getOrientation() {
			return mOrientation;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Writes width, height, make, model, latitude, longitude and altitude in that order. The
		 * ImageObj(Parcel) constructor reads the same sequence, so any new field must be added at
		 * the same position on both sides.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(mWidth);
			out.writeInt(mHeight);
			out.writeString(mCameraMake);
			out.writeString(mCameraModel);
			out.writeDouble(mLocationLatitude);
			out.writeDouble(mLocationLongitude);
			out.writeDouble(mLocationAltitude);
		}

		public static final Parcelable.Creator<ImageObj> CREATOR = new Parcelable.Creator<ImageObj>() {
			public ImageObj createFromParcel(Parcel in) {
				return new ImageObj(in);
			}

			public ImageObj[] newArray(int size) {
				return new ImageObj[size];
			}
		};

		/**
		 * Mirrors writeToParcel's order. Orientation is not read here, so it is null after
		 * unparcelling.
		 */
		public ImageObj(Parcel in) {
			mWidth = in.readInt();
			mHeight = in.readInt();
			mCameraMake = in.readString();
			mCameraModel = in.readString();
			mLocationLatitude = in.readDouble();
			mLocationLongitude = in.readDouble();
			mLocationAltitude = in.readDouble();
		}
	}


	/**
	 * A record of a transfer task that has not finished, holding its storage and network type,
	 * paths, progress, status and error data. It is parcelled as one JSON string, and identity
	 * rests on msgId alone.
	 */
	public static class UnFinishTaskObj implements Parcelable {
		private int storageType;
		private int netType;
		private String taskId;
		private String fileName;
		private String srcPath;
		private String destPath;
		private long progress;
		private long size;
		private int status;
		private int errCode;
		private String errMsg;
		private int taskType;
		private String msgId;
		private String appName;

		public UnFinishTaskObj() {
		}

		public void setStorageType(int storageType) {
			this.storageType = storageType;
		}

		public void setNetType(int netType) {
			this.netType = netType;
		}

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setSrcPath(String srcPath) {
			this.srcPath = srcPath;
		}

		public void setDestPath(String destPath) {
			this.destPath = destPath;
		}

		public void setProgress(long progress) {
			this.progress = progress;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setErrCode(int errCode) {
			this.errCode = errCode;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		public void setTaskType(int taskType) {
			this.taskType = taskType;
		}

		public void setMsgId(String msgId) {
			this.msgId = msgId;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		@Override
		public int describeContents() {
			return 0;
		}


		/**
		 * Builds a JSON object with one key per field. org.json's put with a null value removes
		 * the key, so a null string field leaves no key, and the JSONObject constructor's
		 * optString(key, null) turns it back into null. A JSONException is only logged, so the
		 * caller gets whatever keys were added before the failure.
		 */
		public JSONObject toJsonObject() {
			JSONObject msgJsonObject = new JSONObject();
			try {
				msgJsonObject.put("storageType", storageType);
				msgJsonObject.put("netType", netType);
				msgJsonObject.put("taskId", taskId);
				msgJsonObject.put("fileName", fileName);
				msgJsonObject.put("srcPath", srcPath);
				msgJsonObject.put("destPath", destPath);
				msgJsonObject.put("progress", progress);
				msgJsonObject.put("size", size);
				msgJsonObject.put("status", status);
				msgJsonObject.put("errCode", errCode);
				msgJsonObject.put("errMsg", errMsg);
				msgJsonObject.put("taskType", taskType);
				msgJsonObject.put("msgId", msgId);
				msgJsonObject.put("appName", appName);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "JSONException: " + e.toString());
			}
			return msgJsonObject;
		}


		/**
		 * Rebuilds from JSON made by toJsonObject. Missing numeric keys become 0 and missing
		 * strings become null. A null argument leaves every field at its Java default and only
		 * logs.
		 */
		public UnFinishTaskObj(JSONObject msgJsonObject) {
			if(msgJsonObject == null){
				Log.d(TAG, "msgJsonObject is null");
			} else {
				storageType = msgJsonObject.optInt("storageType");
				netType = msgJsonObject.optInt("netType");
				taskId = msgJsonObject.optString("taskId", null);
				fileName = msgJsonObject.optString("fileName", null);
				srcPath = msgJsonObject.optString("srcPath", null);
				destPath = msgJsonObject.optString("destPath", null);
				progress = msgJsonObject.optLong("progress");
				size = msgJsonObject.optLong("size");
				status = msgJsonObject.optInt("status");
				errCode = msgJsonObject.optInt("errCode");
				errMsg = msgJsonObject.optString("errMsg", null);
				taskType = msgJsonObject.optInt("taskType");
				msgId = msgJsonObject.optString("msgId", null);
				appName = msgJsonObject.optString("appName", null);
			}
		}

		/**
		 * Builds the same key set as toJsonObject and writes it as one string. The
		 * UnFinishTaskObj(Parcel) constructor parses that string back, so a key renamed here must
		 * be renamed there too.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			JSONObject msgJsonObject = new JSONObject();
			try {
				msgJsonObject.put("storageType", storageType);
				msgJsonObject.put("netType", netType);
				msgJsonObject.put("taskId", taskId);
				msgJsonObject.put("fileName", fileName);
				msgJsonObject.put("srcPath", srcPath);
				msgJsonObject.put("destPath", destPath);
				msgJsonObject.put("progress", progress);
				msgJsonObject.put("size", size);
				msgJsonObject.put("status", status);
				msgJsonObject.put("errCode", errCode);
				msgJsonObject.put("errMsg", errMsg);
				msgJsonObject.put("taskType", taskType);
				msgJsonObject.put("msgId", msgId);
				msgJsonObject.put("appName", appName);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "JSONException: " + e.toString());
			}

			out.writeString(msgJsonObject.toString());
		}

		public static final Parcelable.Creator<UnFinishTaskObj> CREATOR = new Parcelable.Creator<UnFinishTaskObj>() {
			public UnFinishTaskObj createFromParcel(Parcel in) {
				return new UnFinishTaskObj(in);
			}

			public UnFinishTaskObj[] newArray(int size) {
				return new UnFinishTaskObj[size];
			}
		};

		/**
		 * Reads the single JSON string. A null string, or text that fails to parse, leaves the
		 * object at its defaults, and the failure is only logged. Example: a parcel carrying
		 * {"progress":50} yields progress 50, size 0 and a null taskId.
		 */
		public UnFinishTaskObj(Parcel in) {
			try {
				String temp = in.readString();
				if(temp == null){
					Log.d(TAG, "read pacel is null");
				} else {
					JSONObject msgJsonObject = new JSONObject(temp);

					storageType = msgJsonObject.optInt("storageType");
					netType = msgJsonObject.optInt("netType");
					taskId = msgJsonObject.optString("taskId", null);
					fileName = msgJsonObject.optString("fileName", null);
					srcPath = msgJsonObject.optString("srcPath", null);
					destPath = msgJsonObject.optString("destPath", null);
					progress = msgJsonObject.optLong("progress");
					size = msgJsonObject.optLong("size");
					status = msgJsonObject.optInt("status");
					errCode = msgJsonObject.optInt("errCode");
					errMsg = msgJsonObject.optString("errMsg", null);
					taskType = msgJsonObject.optInt("taskType");
					msgId = msgJsonObject.optString("msgId", null);
					appName = msgJsonObject.optString("appName", null);
				}
			}  catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "Json exception: " + e.toString());
			}

		}

		/**
		 * Hashes msgId only, keeping it consistent with equals. A null msgId gives 31*1+0 = 31.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
			return result;
		}

		/**
		 * Two tasks are equal when their classes match and their msgIds are both null or equal
		 * strings; progress, paths and status are ignored. So a HashSet holds at most one task per
		 * msgId.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UnFinishTaskObj other = (UnFinishTaskObj) obj;
			if (msgId == null) {
				if (other.msgId != null)
					return false;
			} else if (!msgId.equals(other.msgId))
				return false;
			return true;
		}


	}


	/**
	 * A storage account with its type, name, address, state, quota, credentials and account token,
	 * plus fields for a second target (type, name, device). It has both a field-by-field parcel
	 * form and a JSON form, and MsgObj uses the JSON form.
	 */
	public static class StorageObj implements Parcelable {

		private int mType;

		public String getDeviceId() {
			return mDeviceId;
		}

		public void setDeviceId(String mDeviceId) {
			this.mDeviceId = mDeviceId;
		}

		private String userId;
		private String passWD;
		private int connectedCount;
		private int maxConnection;
		private int mState;
		private Object mAccount;
		/**
		 * -1 marks quota as not yet known until setStorageQuota is called. The same applies to
		 * mQuotaUsed.
		 */
		private long mQuota = -1;
		private long mQuotaUsed = -1;
		private String mStorageName;
		private String mStorageAddress;
		private String mToStorageName;
		/**
		 * Starts at -1. The JSON constructor uses optInt, which defaults to 0 when the key is
		 * absent, but toJsonObject always writes this key.
		 */
		private int mToOtherType = -1;
		private String mToDeviceId;
		/**
		 * Travels as int 1/0 both in the parcel and in JSON.
		 */
		private boolean mIsTokenInvalidate;
		private String mDeviceId;

		/**
		 * Account-name form: the name becomes the storage name, and the token is kept as an opaque
		 * Object.
		 */
		public StorageObj(int cloudType, String accountName, Object token) {
			mType = cloudType;
			mStorageName = accountName;
			mAccount = token;
		}

		/**
		 * Credential form: it sets user id and password and leaves the storage name null.
		 */
		public StorageObj(int cloudType, String userId, String passWD, Object token) {
			mType = cloudType;
			mAccount = token;
			this.userId = userId;
			this.passWD = passWD;
		}

		public void setMaxConnection(int maxConnection) {
			this.maxConnection = maxConnection;
		}

		public void setConnectedCount(int connectedCount) {
			this.connectedCount = connectedCount;
		}

		public void setIsTokenInvalidate(boolean istokenInvalidate) {
			mIsTokenInvalidate = istokenInvalidate;
		}

		public int getStorageType() {
			return mType;
		}

		public String getStorageName() {
			return mStorageName;
		}

		public void setStorageName(String storageName) {
			mStorageName = storageName;
		}

		public int getState() {
			return mState;
		}


		public void setState(int state) {
			mState = state;
		}

		public void setStorageQuota(long quota) {
			mQuota = quota;
		}

		public void setStorageQuotaUsed(long quotaUsed) {
			mQuotaUsed = quotaUsed;
		}

		public Object getAccount() {
			return mAccount;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Sixteen values in a fixed order. The StorageObj(Parcel) constructor reads them back in
		 * the same order. writeValue tags the token with its type, so any type Parcel.writeValue
		 * supports can be stored as the account.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(mType);
			out.writeString(mStorageName);
			out.writeString(mStorageAddress);
			out.writeInt(mState);
			out.writeLong(mQuota);
			out.writeLong(mQuotaUsed);
			out.writeValue(mAccount);
			out.writeString(passWD);
			out.writeString(userId);
			out.writeInt(connectedCount);
			out.writeInt(maxConnection);
			out.writeString(mDeviceId);
			out.writeInt(mToOtherType);
			out.writeString(mToStorageName);
			out.writeString(mToDeviceId);
			out.writeInt(mIsTokenInvalidate ? 1:0);
		}

		public static final Parcelable.Creator<StorageObj> CREATOR = new Parcelable.Creator<StorageObj>() {
			public StorageObj createFromParcel(Parcel in) {
				return new StorageObj(in);
			}

			public StorageObj[] newArray(int size) {
				return new StorageObj[size];
			}
		};

		/**
		 * Reads the token with readValue using Object's class loader, which resolves framework and
		 * primitive wrapper types. The final int maps 1 to true and any other value to false.
		 */
		public StorageObj(Parcel in) {
			mType = in.readInt();
			mStorageName = in.readString();
			mStorageAddress = in.readString();
			mState = in.readInt();
			mQuota = in.readLong();
			mQuotaUsed = in.readLong();
			mAccount = in.readValue(Object.class.getClassLoader());
			passWD = in.readString();
			userId = in.readString();
			connectedCount = in.readInt();
			maxConnection = in.readInt();
			mDeviceId = in.readString();
			mToOtherType = in.readInt();
			mToStorageName = in.readString();
			mToDeviceId = in.readString();
			mIsTokenInvalidate = in.readInt() == 1;
		}

		/**
		 * Keys are the field names. The account token is stored as its toString text, and the
		 * boolean is stored as 1/0.
		 */
		public JSONObject toJsonObject() {
			JSONObject storageJsonObject = new JSONObject();
			try {
				storageJsonObject.put("mType", mType);
				storageJsonObject.put("mStorageName", mStorageName);
				storageJsonObject.put("mStorageAddress", mStorageAddress);
				storageJsonObject.put("mState", mState);
				storageJsonObject.put("mQuota", mQuota);
				storageJsonObject.put("mQuotaUsed", mQuotaUsed);
				// Only the token's string form survives, so a StorageObj rebuilt from this JSON
				// holds a String as its account, whatever type the original token was.
				storageJsonObject.put("mAccount", mAccount.toString());
				storageJsonObject.put("passWD", passWD);
				storageJsonObject.put("userId", userId);
				storageJsonObject.put("connectedCount", connectedCount);
				storageJsonObject.put("maxConnection", maxConnection);
				storageJsonObject.put("mDeviceId", mDeviceId);
				storageJsonObject.put("mToOtherType", mToOtherType);
				storageJsonObject.put("mToStorageName", mToStorageName);
				storageJsonObject.put("mToDeviceId", mToDeviceId);
				storageJsonObject.put("mIsTokenInvalidate", mIsTokenInvalidate ? 1 : 0);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "Json exception: " + e.toString());
			}
			return storageJsonObject;
		}


		/**
		 * Reverses toJsonObject. Missing ints and longs become 0 (so quotas become 0, not -1), and
		 * missing strings become null. A null argument leaves all fields at their initializers and
		 * only logs.
		 */
		public StorageObj(JSONObject storageJsonObject) {
			if(storageJsonObject == null){
				Log.d(TAG, "storageJsonObject is null");
			} else {
				mType = storageJsonObject.optInt("mType");
				mStorageName = storageJsonObject.optString("mStorageName", null);
				mStorageAddress = storageJsonObject.optString("mStorageAddress", null);
				mState = storageJsonObject.optInt("mState");
				mQuota = storageJsonObject.optLong("mQuota");
				mQuotaUsed = storageJsonObject.optLong("mQuotaUsed");
				mAccount = storageJsonObject.optString("mAccount", null);
				passWD = storageJsonObject.optString("passWD", null);
				userId = storageJsonObject.optString("userId", null);
				connectedCount = storageJsonObject.optInt("connectedCount");
				maxConnection = storageJsonObject.optInt("maxConnection");
				mDeviceId = storageJsonObject.optString("mDeviceId", null);
				mToOtherType = storageJsonObject.optInt("mToOtherType");
				mToStorageName = storageJsonObject.optString("mToStorageName", null);
				mToDeviceId = storageJsonObject.optString("mToDeviceId", null);
				mIsTokenInvalidate = storageJsonObject.optInt("mIsTokenInvalidate") == 1;
			}
		}

	}

	/**
	 * One file or directory entry with its name, parent path, size, times, ids, URIs, optional
	 * thumbnail bitmap and optional image/audio metadata. Its direct parcel form and its JSON form
	 * carry different subsets of fields.
	 */
	public static class FileObj implements Parcelable {

		private String mFileName;
		private String mFileParentPath;
		private boolean mIsDirectory;
		/**
		 * Size is kept as a double. setFileSize takes a long and widens it, so the value stays
		 * exact below 2^53 bytes.
		 */
		private double mFileSize;
		private long mLastModified;
		private long mCreateTime;
		private String mFilePermission;
		private boolean mHasChild;
		private double mAllChildCount;
		/**
		 * Declared as Parcelable so it can go through writeParcelable. The getter and setter treat
		 * it as a Bitmap.
		 */
		private android.os.Parcelable mThumbnail;
		private String mRootShareFilePath;
		private String mFileId;
		private String mParentId;
		private boolean mHasThumbnail;
		private String mSourceUri;
		private String mThumbnailUri;
		private ImageObj mImage;
		private AudioObj mAudio;
		private String mParentName;
		private long mParentLastModified;
		private long mParentCreateTime;
		private String mCoverId;
		private String mMimetype;
		private long mUrlExpiresIn;

		public FileObj(String fileName, String fileParentPath, boolean isDirectory, double fileSize,
				long lastModified, String filePermission, boolean hasChild) {
			mFileName = fileName;
			mFileParentPath = fileParentPath;
			mIsDirectory = isDirectory;
			mFileSize = fileSize;
			mLastModified = lastModified;
			mFilePermission = filePermission;
			mHasChild = hasChild;
		}

		/**
		 * Shallow copy. Primitive and String fields are copied, but the thumbnail, ImageObj and
		 * AudioObj references are shared, so a setter called on a shared ImageObj is seen through
		 * both entries.
		 */
		public static FileObj clone(FileObj orignFileObj) {
			FileObj newFileObj = new FileObj(orignFileObj.mFileName,
											 orignFileObj.mFileParentPath,
											 orignFileObj.mIsDirectory,
											 orignFileObj.mFileSize,
											 orignFileObj.mLastModified,
											 orignFileObj.mFilePermission,
											 orignFileObj.mHasChild);
			newFileObj.mCreateTime = orignFileObj.mCreateTime;
			newFileObj.mAllChildCount = orignFileObj.mAllChildCount;
			newFileObj.mThumbnail = orignFileObj.mThumbnail;
			newFileObj.mRootShareFilePath = orignFileObj.mRootShareFilePath;
			newFileObj.mFileId = orignFileObj.mFileId;
			newFileObj.mParentId = orignFileObj.mParentId;
			newFileObj.mHasThumbnail = orignFileObj.mHasThumbnail;
			newFileObj.mSourceUri = orignFileObj.mSourceUri;
			newFileObj.mThumbnailUri = orignFileObj.mThumbnailUri;
			newFileObj.mImage = orignFileObj.mImage;
			newFileObj.mAudio = orignFileObj.mAudio;
			newFileObj.mParentName = orignFileObj.mParentName;
			newFileObj.mParentLastModified = orignFileObj.mParentLastModified;
			newFileObj.mParentCreateTime = orignFileObj.mParentCreateTime;
			newFileObj.mCoverId = orignFileObj.mCoverId;
			newFileObj.mMimetype = orignFileObj.mMimetype;
			newFileObj.mUrlExpiresIn = orignFileObj.mUrlExpiresIn;
			return newFileObj;
		}

		public String getFileName() {
			return mFileName;
		}

		public void setFileName(String fileName) {
			mFileName = fileName;
		}

		public String getFileParentPath() {
			return mFileParentPath;
		}

		public void setFileParentPath(String fileParentPath) {
			mFileParentPath = fileParentPath;
		}

		/**
		 * Joins with java.io.File. Example: parent "/Music/", name "a.mp3" gives "/Music/a.mp3". A
		 * null parent gives just the name.
		 */
		public String getFullPath() {
			File file = new File(mFileParentPath, mFileName);
			return file.getPath();
		}

		public boolean getIsDirectory() {
			return mIsDirectory;
		}

		public double getFileSize() {
			return mFileSize;
		}

		/**
		 * Widens the long to the double field; getFileSize returns a double.
		 */
		public void setFileSize(long fileSize) {
			mFileSize = fileSize;
		}

		public long getLastModified() {
			return mLastModified;
		}

		public void setLastModified(long lastModified) {
			mLastModified = lastModified;
		}

		public long getCreateTime() {
			return mCreateTime;
		}

		public void setCreateTime(long createTime) {
			mCreateTime = createTime;
		}

		public boolean getHasChild() {
			return mHasChild;
		}

		public void setHasChild(boolean hasChild) {
			mHasChild = hasChild;
		}

		/**
		 * Casts the stored Parcelable back to Bitmap.
		 */
		public Bitmap getThumbnail() {
			return (Bitmap) mThumbnail;
		}

		public void setThumbnail(Bitmap thumbnail) {
			mThumbnail = thumbnail;
		}

		public void setFileId(String fileId) {
			mFileId = fileId;
		}

		public String getFileId() {
			return mFileId;
		}

		public void setParentId(String parentId) {
			mParentId = parentId;
		}

		public String getParentId() {
			return mParentId;
		}

		public void setHasThumbnail(boolean hasThumbnail) {
			mHasThumbnail = hasThumbnail;
		}

		public boolean getHasThumbnail() {
			return mHasThumbnail;
		}

		public void setSourceUri(String uri) {
			mSourceUri = uri;
		}

		public String getSourceUri() {
			return mSourceUri;
		}

		public void setThumbnailUri(String thumbnailUri) {
			mThumbnailUri = thumbnailUri;
		}

		public String getThumbnailUri() {
			return mThumbnailUri;
		}

		public void setImage(ImageObj image) {
			mImage = image;
		}

		public ImageObj getImage() {
			return mImage;
		}

		public void setAudio(AudioObj audio) {
			mAudio = audio;
		}

		public void setParentName(String parentName) {
			mParentName = parentName;
		}

		public String getParentName() {
			return mParentName;
		}

		public long getParentLastModified() {
			return mParentLastModified;
		}

		public void setParentLastModified(long lastModified) {
			mParentLastModified = lastModified;
		}

		public long getParentCreateTime() {
			return mParentCreateTime;
		}

		public void setParentCreateTime(long createTime) {
			mParentCreateTime = createTime;
		}

		public String getCoverId() {
			return mCoverId;
		}

		public void setCoverId(String coverId) {
			mCoverId = coverId;
		}

		public String getMimeType() {
			return mMimetype;
		}

		public void setMimeType(String mimetype) {
			mMimetype = mimetype;
		}

		public long getUrlExpiresIn() {
			return mUrlExpiresIn;
		}

		public void setUrlExpiresIn(long expiresIn) {
			mUrlExpiresIn = expiresIn;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Direct parcel form. Booleans travel as 1/0, and the thumbnail, image and audio go
		 * through writeParcelable, which records null as well. The FileObj(Parcel) constructor
		 * reads the same sequence, so positions must stay aligned. The cover id, MIME type and URL
		 * expiry are not part of this form.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mFileName);
			out.writeString(mFileParentPath);
			out.writeInt(mIsDirectory ? 1 : 0);
			out.writeDouble(mFileSize);
			out.writeLong(mLastModified);
			out.writeLong(mCreateTime);
			out.writeString(mFilePermission);
			out.writeInt(mHasChild ? 1 : 0);
			out.writeDouble(mAllChildCount);
			out.writeParcelable(mThumbnail, flags);
			out.writeString(mRootShareFilePath);
			out.writeString(mFileId);
			out.writeString(mParentId);
			out.writeInt(mHasThumbnail ? 1 : 0);
			out.writeString(mSourceUri);
			out.writeString(mThumbnailUri);
			out.writeParcelable(mImage, flags);
			out.writeParcelable(mAudio, flags);
			out.writeString(mParentName);
			out.writeLong(mParentLastModified);
			out.writeLong(mParentCreateTime);
		}

		public static final Parcelable.Creator<FileObj> CREATOR = new Parcelable.Creator<FileObj>() {
			public FileObj createFromParcel(Parcel in) {
				return new FileObj(in);
			}

			public FileObj[] newArray(int size) {
				return new FileObj[size];
			}
		};

		/**
		 * Reads in writeToParcel's order. The class loaders let readParcelable find the Bitmap,
		 * ImageObj and AudioObj creators.
		 */
		public FileObj(Parcel in) {
			mFileName = in.readString();
			mFileParentPath = in.readString();
			mIsDirectory = (in.readInt() == 1 ? true : false);
			mFileSize = in.readDouble();
			mLastModified = in.readLong();
			mCreateTime = in.readLong();
			mFilePermission = in.readString();
			mHasChild = (in.readInt() == 1 ? true : false);
			mAllChildCount = in.readDouble();
			mThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
			mRootShareFilePath = in.readString();
			mFileId = in.readString();
			mParentId = in.readString();
			mHasThumbnail = (in.readInt() == 1 ? true : false);
			mSourceUri = in.readString();
			mThumbnailUri = in.readString();
			mImage = in.readParcelable(ImageObj.class.getClassLoader());
			mAudio = in.readParcelable(AudioObj.class.getClassLoader());
			mParentName = in.readString();
			mParentLastModified = in.readLong();
			mParentCreateTime = in.readLong();
		}


		/**
		 * JSON form used inside MsgObj. Booleans become 1/0, and null strings drop their keys. The
		 * thumbnail, image, audio, child flag, child count and share path are not written, so
		 * FileObj(JSONObject) leaves them at their defaults.
		 */
		public JSONObject toJsonObject() {
			JSONObject fileJsonObject = new JSONObject();
			try {
				fileJsonObject.put("mFileName", mFileName);
				fileJsonObject.put("mFileParentPath", mFileParentPath);
				fileJsonObject.put("mIsDirectory", mIsDirectory ? 1 : 0);
				fileJsonObject.put("mFileSize", mFileSize);
				fileJsonObject.put("mLastModified", mLastModified);
				fileJsonObject.put("mCreateTime", mCreateTime);
				fileJsonObject.put("mFilePermission", mFilePermission);
				fileJsonObject.put("mFileId", mFileId);
				fileJsonObject.put("mParentId", mParentId);
				fileJsonObject.put("mSourceUri", mSourceUri);
				fileJsonObject.put("mThumbnailUri", mThumbnailUri);
				fileJsonObject.put("mParentName", mParentName);
				fileJsonObject.put("mParentLastModified", mParentLastModified);
				fileJsonObject.put("mParentCreateTime", mParentCreateTime);
				fileJsonObject.put("mCoverId", mCoverId);
				fileJsonObject.put("mMimetype", mMimetype);
				fileJsonObject.put("mUrlExpiresIn", mUrlExpiresIn);
				// Side effect: it overwrites mHasThumbnail with whether a bitmap is actually held.
				// MsgObj.writeToParcel relies on this right after calling toJsonObject to decide
				// whether to append the bitmap.
				mHasThumbnail = (mThumbnail != null);
				fileJsonObject.put("mHasThumbnail", mHasThumbnail ? 1 : 0);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "Json exception: " + e.toString());
			}
			return fileJsonObject;
		}


		/**
		 * Reverses toJsonObject. A missing "mFileSize" gives NaN, because optDouble defaults to
		 * NaN; missing longs give 0. mHasThumbnail is restored, but the bitmap itself is not, so
		 * MsgObj reads it separately.
		 */
		public FileObj(JSONObject fileJsonObject) {
			if(fileJsonObject == null){
				Log.d(TAG, "fileJsonObject is null");
			} else {
				mFileName = fileJsonObject.optString("mFileName", null);
				mFileParentPath = fileJsonObject.optString("mFileParentPath", null);
				mIsDirectory = fileJsonObject.optInt("mIsDirectory") == 1 ? true : false;
				mFileSize = fileJsonObject.optDouble("mFileSize");
				mLastModified = fileJsonObject.optLong("mLastModified");
				mCreateTime = fileJsonObject.optLong("mCreateTime");
				mFilePermission = fileJsonObject.optString("mFilePermission", null);
				mFileId = fileJsonObject.optString("mFileId", null);
				mParentId = fileJsonObject.optString("mParentId", null);
				mHasThumbnail = fileJsonObject.optInt("mHasThumbnail") == 1 ? true : false;
				mSourceUri = fileJsonObject.optString("mSourceUri", null);
				mThumbnailUri = fileJsonObject.optString("mThumbnailUri", null);
				mParentName = fileJsonObject.optString("mParentName", null);
				mParentLastModified = fileJsonObject.optLong("mParentLastModified");
				mParentCreateTime = fileJsonObject.optLong("mParentCreateTime");
				mCoverId = fileJsonObject.optString("mCoverId", null);
				mMimetype = fileJsonObject.optString("mMimetype", null);
				mUrlExpiresIn = fileJsonObject.optLong("mUrlExpiresIn");
			}
		}
	}


	/**
	 * Path entry of the message. It is the only FileObj whose thumbnail survives parcelling,
	 * because MsgObj appends it after the JSON.
	 */
	private FileObj mPath;
	/**
	 * Stored as Parcelable[] but holds FileObj. getFileObjFiles casts each element back.
	 */
	private Parcelable[] mFiles;
	private Parcelable[] mUnFinishTasks;

	private int mResultCode;
	private double mCopySize;
	private double mCopyTotalSize;

	private String mArgument;
	private int mErrMsg;
	private Parcelable[] mStorages;
	private int mPageNum;
	private boolean mEndPage;
	private int mThumbnailType;

	/**
	 * Set only when a parcel carries "mRetry" as 1; this class has no setter for it.
	 */
	private boolean mRetry = false;

	public boolean isShowNotificationBar() {
		return isShowNotificationBar;
	}

	public void setShowNotificationBar(boolean isShowNotificationBar) {
		this.isShowNotificationBar = isShowNotificationBar;
	}

	private boolean mIsAlreadyExpanded;

    /**
     * Starts at -1, but any MsgObj built from a parcel gets the value that was written, since
     * writeToParcel always includes "copyType" and "copyStatus".
     */
    private int copyType = -1;
    private int copyStatus = -1;
    private String msgId;
    private String taskId;
    private int fileCounter;
    private int currentFile;
    private double currentFileSize;
    private double currentFileProgress;
    private boolean isShowNotificationBar;
    private String appName;
    private int netType = 0;
    private String fileIdWhenUploadedSuccessfully;
    private String groupId;

    public void setStorageObj(StorageObj storageObj) {
		mStorageObj = storageObj;
	}

	public StorageObj getStorageObj() {
		return mStorageObj;
	}

	public void setFileObjPath(FileObj path) {
		mPath = path;
	}

	public FileObj getFileObjPath() {
		return mPath;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array are seen by this message
	 * until it is parcelled.
	 */
	public void setStorageObjs(StorageObj[] mStorages) {
		this.mStorages = mStorages;
	}

	public boolean getIsRetry() {
		return mRetry;
	}

	/**
	 * Returns a new StorageObj array, casting each element. The elements are the stored objects,
	 * not copies. Returns null when no storages are set.
	 */
	public StorageObj[] getStorageObjs() {
		StorageObj[] mStorageObjs = null;
		if (mStorages != null) {
			mStorageObjs = new StorageObj[mStorages.length];
			for (int i = 0; i < mStorages.length; i++) {
				mStorageObjs[i] = (StorageObj) mStorages[i];
			}
		}
		return mStorageObjs;
	}

	public void setFileObjFiles(FileObj[] files) {
		mFiles = files;
	}

	/**
	 * Same scheme as getStorageObjs: a new array of cast elements, or null when no files are set.
	 */
	public FileObj[] getFileObjFiles() {
		FileObj[] mFillObjs = null;
		if (mFiles != null) {
			mFillObjs = new FileObj[mFiles.length];
			for (int i = 0; i < mFiles.length; i++) {
				mFillObjs[i] = (FileObj) mFiles[i];
			}
		}
		return mFillObjs;
	}

	public void setUnFinishTasks(UnFinishTaskObj[] unFinishTasks) {
		mUnFinishTasks = unFinishTasks;
	}

	public MsgObj() {
	}

	public MsgObj(StorageObj storageObj) {
		mStorageObj = storageObj;
	}

	/**
	 * Both values are stored as doubles, so a ratio such as 512.0/2048.0 = 0.25 can be computed
	 * without integer truncation.
	 */
	public void setCopyProgress(double copySize, double copyTotalSize) {
		mCopySize = copySize;
		mCopyTotalSize = copyTotalSize;
	}

	public double getCopySize() {
		return mCopySize;
	}

	public double getCopyTotalSize() {
		return mCopyTotalSize;
	}

	public void setResultCode(int resultCode) {
		mResultCode = resultCode;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public void setArgument(String argument) {
		mArgument = argument;
	}

	public String getArgument() {
		return mArgument;
	}

	public void setErrMsg(int errMsg) {
		mErrMsg = errMsg;
	}

	public int getErrMsg() {
		return mErrMsg;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Flattens the whole message into one JSON object and writes it as a string, then possibly
	 * appends one Bitmap parcelable. The MsgObj(Parcel) constructor must read in the same order:
	 * the string first, then the bitmap only when the restored path says it has a thumbnail.
	 */
	public void writeToParcel(Parcel out, int flags) {
        JSONObject msgJsonObject = new JSONObject();
		try {
            if(mStorageObj != null) {
                msgJsonObject.put("mStorageObj", mStorageObj.toJsonObject());
            }
			if(mPath != null) {
                msgJsonObject.put("mPath", mPath.toJsonObject());
            }
			// Null entries are skipped, so an array {a, null, b} is rebuilt with length 2 as {a,
			// b}, and indices after the null shift down.
			if(mFiles != null) {
                JSONArray filesArray = new JSONArray();
                for(int i=0; i<mFiles.length; i++) {
                    if(mFiles[i] != null) {
                        filesArray.put(((FileObj) mFiles[i]).toJsonObject());
                    }
                }
                msgJsonObject.put("mFiles", filesArray);
            }
			if(mUnFinishTasks != null) {
                JSONArray filesArray = new JSONArray();
                for(int i=0; i<mUnFinishTasks.length; i++) {
                    if(mUnFinishTasks[i] != null) {
                        filesArray.put(((UnFinishTaskObj) mUnFinishTasks[i]).toJsonObject());
                    }
                }
                msgJsonObject.put("mUnFinishTasks", filesArray);
            }

			// Scalars are always written, even when zero, so the reader's opt defaults only apply
			// to parcels that lack the key.
			msgJsonObject.put("mResultCode", mResultCode);
            msgJsonObject.put("mCopySize", mCopySize);
            msgJsonObject.put("mCopyTotalSize", mCopyTotalSize);
            msgJsonObject.put("mArgument", mArgument);
            msgJsonObject.put("mErrMsg", mErrMsg);

			// Unlike the files and tasks loops, entries here are not null-checked, and each one is
			// cast to StorageObj before toJsonObject is called.
			if(mStorages != null) {
                JSONArray storagessArray = new JSONArray();
                for(int i=0; i<mStorages.length; i++) {
                    storagessArray.put(((StorageObj) mStorages[i]).toJsonObject());
                }
                msgJsonObject.put("mStorages", storagessArray);
            }

            msgJsonObject.put("copyType", copyType);
            msgJsonObject.put("copyStatus", copyStatus);
            msgJsonObject.put("msgId", msgId);
            msgJsonObject.put("taskId", taskId);
            msgJsonObject.put("fileCounter", fileCounter);
            msgJsonObject.put("currentFile", currentFile);
            msgJsonObject.put("currentFileSize", currentFileSize);
            msgJsonObject.put("currentFileProgress", currentFileProgress);
            // Booleans are stored as 1/0 ints throughout, and the reader compares each with == 1.
            msgJsonObject.put("isShowNotificationBar", isShowNotificationBar ? 1 : 0);
            msgJsonObject.put("appName", appName);
            msgJsonObject.put("netType", netType);
            msgJsonObject.put("fileIdWhenUploadedSuccessfully", fileIdWhenUploadedSuccessfully);
            msgJsonObject.put("groupId", groupId);
			msgJsonObject.put("mPageNum", mPageNum);
			msgJsonObject.put("mThumbnailType", mThumbnailType);
			msgJsonObject.put("mEndPage", mEndPage ? 1 : 0);
			msgJsonObject.put("mRetry", mRetry ? 1 : 0);
			// The JSON key is "mIsAlreadyExpand", not the field name; the reader uses the same
			// key.
			msgJsonObject.put("mIsAlreadyExpand", mIsAlreadyExpanded ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException: " + e.toString());
        }

        // If a JSONException occurred above, the keys added before it are still written and the
        // rest are lost.
        out.writeString(msgJsonObject.toString());
		// mPath.toJsonObject() ran above and set mHasThumbnail from the bitmap's presence, so the
		// flag in the JSON and this check agree on whether a bitmap follows.
		if(mPath != null && mPath.getHasThumbnail()) {
			out.writeParcelable(mPath.mThumbnail, flags);
		}
	}

	public static final Parcelable.Creator<MsgObj> CREATOR = new Parcelable.Creator<MsgObj>() {
		public MsgObj createFromParcel(Parcel in) {
			return new MsgObj(in);
		}

		public MsgObj[] newArray(int size) {
			return new MsgObj[size];
		}
	};

	/**
	 * Rebuilds the message from the JSON string, then reads the optional trailing bitmap. A null
	 * string leaves every field at its initializer. A parse error stops restoring at the failing
	 * point and is only logged.
	 */
	public MsgObj(Parcel in) {
        try {
            String temp = in.readString();
            if(temp == null){
                Log.d(TAG, "read pacel is null");
            } else {
                JSONObject msgJsonObject = new JSONObject(temp);
                // optJSONObject returns null when the key is missing or holds a non-object, so
                // mStorageObj stays null in both cases.
                JSONObject storageObjJson = msgJsonObject.optJSONObject("mStorageObj");
                if (storageObjJson != null) {
                    mStorageObj = new StorageObj(storageObjJson);
                }
                // has() is true only when writeToParcel saw a non-null path. A value that is not
                // an object reaches FileObj(null), which logs and leaves defaults.
                if(msgJsonObject.has("mPath")) {
                    mPath = new FileObj(msgJsonObject.optJSONObject("mPath"));
                    // This read must follow the JSON string's read. It happens only when the
                    // restored flag is 1, matching the condition the writer used to append the
                    // bitmap.
                    if(mPath.mHasThumbnail) {
                        mPath.mThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
                    }
                }
                // Rebuilds each file from its JSON object. An element that is not an object
                // becomes a FileObj with default fields rather than null.
                if(msgJsonObject.has("mFiles")) {
					JSONArray jsonFilesArray = msgJsonObject.optJSONArray("mFiles");
					if(jsonFilesArray != null) {
						// The array length comes from the JSON, which already excludes nulls
						// skipped by the writer.
						mFiles = new FileObj[jsonFilesArray.length()];
						for(int i=0; i<jsonFilesArray.length(); i++) {
							mFiles[i] = new FileObj(jsonFilesArray.optJSONObject(i));
						}
					}
                }
                if(msgJsonObject.has("mUnFinishTasks")) {
					JSONArray jsonFilesArray = msgJsonObject.optJSONArray("mUnFinishTasks");
					if(jsonFilesArray != null) {
						mUnFinishTasks = new UnFinishTaskObj[jsonFilesArray.length()];
						for(int i=0; i<jsonFilesArray.length(); i++) {
							mUnFinishTasks[i] = new UnFinishTaskObj(jsonFilesArray.optJSONObject(i));
						}
					}
                }

                // Missing keys fall back to opt defaults: 0 for ints, NaN for doubles and null for
                // strings passed that fallback.
                mResultCode = msgJsonObject.optInt("mResultCode");
                mCopySize = msgJsonObject.optDouble("mCopySize");
                mCopyTotalSize = msgJsonObject.optDouble("mCopyTotalSize");
                mArgument = msgJsonObject.optString("mArgument", null);
                mErrMsg = msgJsonObject.optInt("mErrMsg");

                if(msgJsonObject.has("mStorages")) {
					JSONArray jsonStoragesArray = msgJsonObject.optJSONArray("mStorages");
					if(jsonStoragesArray != null) {
						mStorages = new StorageObj[jsonStoragesArray.length()];
						for(int i=0; i<jsonStoragesArray.length(); i++) {
							mStorages[i] = new StorageObj(jsonStoragesArray.optJSONObject(i));
						}
					}
                }

                // Overwrites the -1 initializers with the parcelled values, or with 0 if a key is
                // absent.
                copyType = msgJsonObject.optInt("copyType");
                copyStatus = msgJsonObject.optInt("copyStatus");
                msgId = msgJsonObject.optString("msgId", null);
                taskId = msgJsonObject.optString("taskId", null);
                fileCounter = msgJsonObject.optInt("fileCounter");
                currentFile = msgJsonObject.optInt("currentFile");
                currentFileSize = msgJsonObject.optDouble("currentFileSize");
                currentFileProgress = msgJsonObject.optDouble("currentFileProgress");
                isShowNotificationBar = msgJsonObject.optInt("isShowNotificationBar") == 1;
                appName = msgJsonObject.optString("appName", null);
                netType = msgJsonObject.optInt("netType");
                fileIdWhenUploadedSuccessfully = msgJsonObject.optString("fileIdWhenUploadedSuccessfully", null);
                groupId = msgJsonObject.optString("groupId", null);

				mPageNum = msgJsonObject.optInt("mPageNum");
				mThumbnailType = msgJsonObject.optInt("mThumbnailType");
				// Any value other than 1, including a missing key (0), restores false.
				mEndPage = msgJsonObject.optInt("mEndPage") == 1;
				mRetry = msgJsonObject.optInt("mRetry") == 1;
				// Reads the same "mIsAlreadyExpand" key that writeToParcel uses.
				mIsAlreadyExpanded = msgJsonObject.optInt("mIsAlreadyExpand") == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Json exception: " + e.toString());
        }
	}

	public void setPageNum(int curPage) {
		mPageNum = curPage;
	}
	
	public int getPageNum() {
		return mPageNum;
	}

	public void setEndPage(boolean isEndPage) {
		mEndPage = isEndPage;
	}
	
	public boolean getEndPage() {
		return mEndPage;
	}

	public void setThumbnailType(int thumbnailType) {
		mThumbnailType = thumbnailType;
	}

	public int getThumbnailType() {
		return mThumbnailType;
	}
	
	public boolean getIsAlreadyExpanded(){
		return mIsAlreadyExpanded;
	}	

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setFileCounter(int fileCounter) {
        this.fileCounter = fileCounter;
    }

    public void setCurrentFile(int currentFile) {
        this.currentFile = currentFile;
    }

    public void setCurrentFileSize(double currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setCurrentFileProgress(double currentFileProgress) {
        this.currentFileProgress = currentFileProgress;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getNetType() {
        return netType;
    }

	public void setFileIdWhenUploadedSuccessfully(String fileIdWhenUploadedSuccessfully) {
		this.fileIdWhenUploadedSuccessfully = fileIdWhenUploadedSuccessfully;
	}

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Hashes msgId only, matching equals. A message with no msgId hashes to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
        return result;
    }

    /**
     * Messages are equal when both are MsgObj and their msgIds match, with two nulls counting as
     * equal. Results, files and progress are ignored, so collections treat messages with the same
     * id as one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MsgObj other = (MsgObj) obj;
        if (msgId == null) {
            if (other.msgId != null)
                return false;
        } else if (!msgId.equals(other.msgId))
            return false;
        return true;
    }
}
