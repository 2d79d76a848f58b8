/*
 * Holds the data provider's fixed content URIs and some file-system constants: the external
 * storage root, a cache directory under it, and suffix lists for images, video and music. These
 * are interface fields, so they are implicitly static and final. Each is computed once, when its
 * interface is first initialized.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.net.Uri;
import android.os.Environment;

public class DataProviderConstants {
	/**
	 * All of these URIs share one authority and differ only in the last path segment, for example
	 * ".../file_image".
	 */
	public interface ContentUri {
		public static final Uri FOLDER_LIST = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/folder");
		public static final Uri FILE_LIST = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/file");
		
		public static final Uri FILES_IMAGE = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/file_image");
		public static final Uri FILES_VIDEO = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/file_video");
		public static final Uri FILES_MUSIC = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/file_music");
		
		public static final Uri FILES_UNDER_FOLDER = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/filesunderfolder");
		public static final Uri INTERNAL_FILES = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/fileinternal");
		public static final Uri TEMP_FOLDER = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/tmpfolder");
		public static final Uri TEMP_FILE = Uri
				.parse("content://com.teltario.service.cloudstorage.dataprovider/tmpfile");
	}
	
	public interface CommonConstants{
		/**
		 * Read once from Environment when the interface is initialized, so later storage changes
		 * are not picked up.
		 */
		public static String SD_DIR = Environment.getExternalStorageDirectory().toString();
		/**
		 * With an SD_DIR of "/sdcard", this yields
		 * "/sdcard/Android/data/com.teltario.service.cloudstorage/cache/DataProvider".
		 */
		public static String DOWNLOAD_FILE_DIR = String.format(
						"%s/Android/data/%s/cache/DataProvider",
						SD_DIR,
					    "com.teltario.service.cloudstorage");
		/**
		 * Suffixes include the leading dot and are lower case. The array reference is final, but
		 * its elements can still be changed.
		 */
		public static String[] imgSuffixn = new String[] { ".jpg", ".jpeg",
				".png", ".gif", ".bmp", ".tif", ".tiff", ".mpo", ".jps" };
		public static String[] videoSuffixn = new String[] { ".mp4", ".avi",
				".3gp", ".m4v", ".flv", ".wmv", ".3g2",".rmvb" };

		public static String[] musicSuffixn = new String[] { ".mp3", ".wma",
				".m4a", ".aac", ".ogg", ".amr", ".mid", ".midi", ".wav",
				".wave", ".3gpp" };
	}
}
