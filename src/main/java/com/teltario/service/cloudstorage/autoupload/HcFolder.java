/*
 * Immutable value that names a homecloud destination: owner, device id and name, and folder id and
 * name. isValid and equals both check the four device and folder fields and ignore the owner id.
 * DbManager uses the owner, device and folder ids as its row keys.
 */
package com.teltario.service.cloudstorage.autoupload;

public class HcFolder {
	private String mDeviceId;
	private String mDeviceName;
	private String mFolderName;
	private String mFolderId;
	private String mOwnerId;
	
	public HcFolder(String ownerId, String deviceId, String deviceName,
			String folderId, String folderPath) {
		mOwnerId = ownerId;
		mDeviceId = deviceId;
		mDeviceName = deviceName;
		mFolderId = folderId;
		// The folderPath argument is kept as the folder name that getFolderName returns.
		mFolderName = folderPath;
	}
	
	/**
	 * Null and empty strings both count as invalid.
	 */
	private boolean isValidString(String string) {
		return string != null && string.length() > 0;
	}
	
	public boolean isValid() {
		return isValidString(mDeviceId) 
				&& isValidString(mDeviceName)
				&& isValidString(mFolderId)
				&& isValidString(mFolderName);
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public String getFolderName() {
		return mFolderName;
	}

	public String getFolderId() {
		return mFolderId;
	}

	/**
	 * Two nulls count as equal.
	 */
	private boolean stringEquals(String str1, String str2) {
		return (str1 == null && str2 == null) || (str1 != null && str2 != null && str1.equals(str2));
	}

	@Override
	public boolean equals(Object o) {
		// && binds tighter than ||, so this reads as: the same object, or an HcFolder whose four
		// compared fields all match.
		return this == o || (o != null && o instanceof HcFolder) 
				&& stringEquals(mDeviceId, ((HcFolder)o).mDeviceId)
				&& stringEquals(mDeviceName, ((HcFolder)o).mDeviceName)
				&& stringEquals(mFolderId, ((HcFolder)o).mFolderId)
				&& stringEquals(mFolderName, ((HcFolder)o).mFolderName)
				;
	}
	
	@Override
	public String toString() {
		return	"OwnerId=" + mOwnerId + " , "		
				+ "DeviceId=" + mDeviceId + " , "
				+ "DeviceName=" + mDeviceName + " , "
				+ "FolderId=" + mFolderId + " , "
				+ "FolderName=" + mFolderName;				
	}
	
	public String getOwnerId() {
		return mOwnerId;
	}
}
