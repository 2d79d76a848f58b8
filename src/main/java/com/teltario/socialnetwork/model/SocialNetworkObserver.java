/*
 * Groups image-download callback interfaces: each sub-interface inherits the single
 * onDownloaded(path) method and adds nothing, so the four differ only by type.
 */
package com.teltario.socialnetwork.model;

public class SocialNetworkObserver {
	public static interface ImageDownloadedObserver {
		public void onDownloaded(String path);
	}
	
	public static interface OnAvatorDownloadedObserver
			extends ImageDownloadedObserver{
	}

	public static interface OnCoverDownloadedObserver
			extends ImageDownloadedObserver{
	}
	
	public  static interface OnPhotoDownloadedObserver
			extends ImageDownloadedObserver{
	}
	
	public static interface OnStreamPhotoDownloadedObserver
	  		extends ImageDownloadedObserver{
	}
}
