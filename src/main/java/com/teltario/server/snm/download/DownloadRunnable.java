/*
 * Downloads the images attached to one social network object into the app's external cache,
 * records each local path on the model, stores it through TransitDataManager and reports the
 * outcome to the registered handlers. run calls checkModelToDownload, which picks a branch per
 * object type (user, album, media, stream item, comment). Each branch re-downloads an image only
 * when TransitDataManager marks it dirty or no cached file exists, using urlDownloaderAndSave with
 * up to three attempts. Files are named by the SHA-1 of their URL under a per-kind folder.
 * compareTo and equals let instances sit in a priority queue and be found by the object's id.
 */
package com.teltario.server.snm.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.FacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.RenrenStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.utils.security.ByteArrayEncryptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class DownloadRunnable implements Comparable<DownloadRunnable>, Runnable {
	// download 1/2/3 times before fail
	private static final String[] TIMES = new String[] { "1st", "2nd", "3rd" };

	private final String[] LEGAL_IMAGE_EXTENSION = new String[] { "png", "jpg" };

	/**
	 * Needed for cache directory lookup and every TransitDataManager call; when null, every
	 * download branch is skipped.
	 */
	private Context mContext;
	private DownloadObject mObject;
	/**
	 * May be null when built through the three-argument constructor; both notifyListener overloads
	 * check for null and empty before use.
	 */
	private List<ObjectDownloadHandler> mDownloadHandler;
	/**
	 * Created per instance and shut down at the end of run, so connections are not shared between
	 * runnables.
	 */
	private DefaultHttpClient mHttpClient;

	private boolean isDownloadSuccess = false;
	private boolean goCheckDownloadingObject = false;
	private int removedSource = 0;
	private String removedAccount = "ACCOUNT_SINGLE";
	/**
	 * Always true here, since nothing shown assigns it; when false, paths are still set on the
	 * model but nothing is stored and no handler is notified.
	 */
	private boolean canSaveToDatabase = true;
	/**
	 * Read by compareTo; a larger value sorts earlier.
	 */
	private int mPriority = 0;
	/**
	 * Only written by setMarker; nothing shown reads it.
	 */
	private int mMarker = 0;

	public DownloadRunnable(Context context, DownloadObject object,
			List<ObjectDownloadHandler> downloadHandler, int priority) {
		mContext = context;
		mObject = object;
		mDownloadHandler = downloadHandler;
		mPriority = priority;

		// The field is always null at this point in a new instance, so this block always runs.
		if (mHttpClient == null) {
			// to enable gzip for httpclient
			mHttpClient = new DefaultHttpClient();
			mHttpClient.addRequestInterceptor(new HttpRequestInterceptor() {

				@Override
				public void process(HttpRequest request, HttpContext context)
						throws HttpException, IOException {
					// Adds gzip only when the caller has not already chosen an encoding, so an
					// explicit header is never doubled.
					if (!request.containsHeader("Accept-Encoding")) {
						request.addHeader("Accept-Encoding", "gzip");
					}
				}
			});

			// Both the connect and the read timeout are 3000 ms; a read stall longer than that
			// raises SocketTimeoutException, which urlDownloaderAndSave retries.
			HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(mHttpClient.getParams(),
					3000);
		}
	}

	public DownloadRunnable(Context context, DownloadObject object,
			int priority) {
		this(context, object, null, priority);
	}

	/**
	 * Only rejects null or empty URLs; the URL's extension is not examined.
	 */
	private boolean checkImageUrlExtension(String url) {
		return !TextUtils.isEmpty(url);
	}

	/**
	 * The type checks are independent ifs rather than else-ifs, so an object implementing several
	 * of these types runs every matching branch in this order. Returns false on every path; the
	 * result is ignored by run.
	 */
	private boolean checkModelToDownload() {

		if (mObject != null && mObject.getSocialNetworkObject() != null) {

			if (mObject.getSocialNetworkObject() instanceof SocialNetworkUser) {
				downloadSocialNetworkUser();
			}

			if (mObject.getSocialNetworkObject() instanceof SocialNetworkAlbum) {
				downloadSocialNetworkAlbum();
			}

			if (mObject.getSocialNetworkObject() instanceof SocialNetworkMedia) {
				downloadSocialNetworkMedia();
			}

			if (mObject.getSocialNetworkObject() instanceof SocialNetworkStreamItem) {
				downloadSocialNetworkStreamItem();
			}

			if (mObject.getSocialNetworkObject() instanceof SocialNetworkComment) {
				downloadSocialNetworkComment();
			}
		}
		return false;
	}

	/**
	 * Fetches the avatar for any user, then the cover and recent photo when the user is a
	 * DetailFacebookUser, each stored in its own folder under .thumbnails/user.
	 */
	private void downloadSocialNetworkUser() {
		SocialNetworkUser snu = (SocialNetworkUser) mObject
				.getSocialNetworkObject();
		String avatorUrl = null;
		// Without a context the avatar URL stays null, which skips the avatar step and keeps the
		// later context-based calls from running.
		if (mContext != null) {
			avatorUrl = TransitDataManager.getUserAvatorUrl(mContext, snu);
		}
		if (avatorUrl != null && checkImageUrlExtension(avatorUrl)) {
			String fileSHA1 = getFileNameAsSHA1(avatorUrl);
			String childPath = "/.thumbnails/user/avator";
			// Dirty models are refetched even when a file for the same URL is cached, so changed
			// images are overwritten under the same hashed name.
			if (TransitDataManager.checkDirtyUserAvator(mContext, snu)
					|| checkIsFileNotExist(fileSHA1, childPath)) {
				String downloadedPath = urlDownloaderAndSave(avatorUrl,
						fileSHA1, childPath);
				if (downloadedPath != null) {
					snu.setAvatorPath(downloadedPath);
					// The success notice is sent only after the store succeeds; a
					// TransitDataException turns it into a failure notice with no storage path.
					if (canSaveToDatabase) {
						try {
							TransitDataManager
									.transitUserAvator(mContext, snu);
							notifyListener(true, 17, avatorUrl, downloadedPath);
						} catch (TransitDataException e) {
							e.printStackTrace();
							notifyListener(false, 17, avatorUrl);
						}
					}
				} else {
					notifyListener(false, 17, avatorUrl);
				}
			}
		}
		if (snu instanceof DetailFacebookUser && mContext != null) {
			DetailFacebookUser dfu = (DetailFacebookUser) snu;
			// for cover
			String coverUrl = TransitDataManager.getUserCoverUrl(mContext, snu);
			if (coverUrl != null && checkImageUrlExtension(coverUrl)) {
				String fileSHA1 = getFileNameAsSHA1(coverUrl);
				String childPath = "/.thumbnails/user/cover";
				if (TransitDataManager.checkDirtyUserCover(mContext, snu)
						|| checkIsFileNotExist(fileSHA1, childPath)) {
					String downloadedPath = urlDownloaderAndSave(coverUrl,
							fileSHA1, childPath);
					if (downloadedPath != null) {
						// The URL is set on the model alongside the path so the stored record
						// matches the file just written.
						dfu.setCoverUrl(coverUrl);
						dfu.setCoverPath(downloadedPath);
						if (canSaveToDatabase) {
							try {
								TransitDataManager.transitUserCover(mContext,
										snu);
								notifyListener(true, 18, coverUrl,
										downloadedPath);
							} catch (TransitDataException e) {
								e.printStackTrace();
								notifyListener(false, 18, coverUrl);
							}
						}
					} else {
						notifyListener(false, 18, coverUrl);
					}
				}
			}
			// for recent photo
			String recentPhotoUrl = TransitDataManager.getUserRecentPhotoUrl(
					mContext, snu);
			if (recentPhotoUrl != null
					&& checkImageUrlExtension(recentPhotoUrl)) {
				String fileSHA1 = getFileNameAsSHA1(recentPhotoUrl);
				String childPath = "/.thumbnails/user/recentphoto";
				if (TransitDataManager.checkDirtyUserRecentPhoto(mContext, snu)
						|| checkIsFileNotExist(fileSHA1, childPath)) {
					String downloadedPath = urlDownloaderAndSave(
							recentPhotoUrl, fileSHA1, childPath);
					if (downloadedPath != null) {
						dfu.setRecentPhotoUrl(recentPhotoUrl);
						dfu.setRecentPhotoPath(downloadedPath);
						if (canSaveToDatabase) {
							try {
								TransitDataManager.transitUserRecentPhoto(
										mContext, snu);
								notifyListener(true, 19, recentPhotoUrl,
										downloadedPath);
							} catch (TransitDataException e) {
								e.printStackTrace();
								notifyListener(false, 19, recentPhotoUrl);
							}
						}
					} else {
						notifyListener(false, 19, recentPhotoUrl);
					}
				}
			}
		}
	}

	/**
	 * Downloads only the album's cover thumbnail into .thumbnails/album; an album without a cover
	 * is skipped with no notice.
	 */
	private void downloadSocialNetworkAlbum() {
		SocialNetworkAlbum sna = (SocialNetworkAlbum) mObject
				.getSocialNetworkObject();

		if (sna != null && sna.getCover() != null) {
			String thumbnailUrl = sna.getCover().getThumbnailUrl();
			if (thumbnailUrl != null && checkImageUrlExtension(thumbnailUrl)
					&& mContext != null) {
				String fileSHA1 = getFileNameAsSHA1(thumbnailUrl);
				String childPath = "/.thumbnails/album";
				if (TransitDataManager.checkDirtyAlbum(mContext, sna)
						|| checkIsFileNotExist(fileSHA1, childPath)) {
					String downloadedPath = urlDownloaderAndSave(thumbnailUrl,
							fileSHA1, childPath);
					if (downloadedPath != null) {
						sna.getCover().setThumbnailPath(downloadedPath);
						if (canSaveToDatabase) {
							try {
								TransitDataManager.transitAlbum(mContext, sna);
								notifyListener(true, 33, thumbnailUrl,
										downloadedPath);
							} catch (TransitDataException e) {
								e.printStackTrace();
								notifyListener(false, 33, thumbnailUrl);
							}
						}
					} else {
						notifyListener(false, 33, thumbnailUrl);
					}
				}
			}
		}
	}

	/**
	 * The download mask selects which images to fetch: for a mask of 6, bit 4 fetches the
	 * thumbnail first and then bit 2 fetches the tiny thumbnail, both into the same folder.
	 */
	private void downloadSocialNetworkMedia() {
		SocialNetworkMedia snm = (SocialNetworkMedia) mObject
				.getSocialNetworkObject();
		int downloadMask = mObject.getDownloadMask();
		// Stays null for media that are neither video nor photo.
		String childPath = null;
		if (snm.getType() == SocialNetworkMedia.MediaType.VIDEO) {
			childPath = "/.thumbnails/media/video";
		} else if (snm.getType() == SocialNetworkMedia.MediaType.PHOTO) {
			childPath = "/.thumbnails/media/photo";
		}
		// mask 4: thumbnail
		if ((downloadMask & 4) == 4) {
			String thumbnailUrl = snm.getThumbnailUrl();
			downloadMediaData(snm, 4, thumbnailUrl, childPath, 33);
		}
		// mask 2: tiny thumbnail
		if ((downloadMask & 2) == 2) {
			String tinyThumbnailUrl = snm.getTinyThumbnailUrl();
			downloadMediaData(snm, 2, tinyThumbnailUrl, childPath, 34);
		}
	}

	/**
	 * downloadType is both the mask bit and the key for checkDirtyMedia and decides which path
	 * setter runs: 2 sets the tiny thumbnail path, 4 sets the thumbnail path. observerType is
	 * passed unchanged to the handlers as the image type.
	 */
	private void downloadMediaData(SocialNetworkMedia snm, int downloadType,
			String url, String childPath, int observerType) {
		if (url != null && checkImageUrlExtension(url) && mContext != null) {
			String fileSHA1 = getFileNameAsSHA1(url);
			if (TransitDataManager.checkDirtyMedia(mContext, snm, downloadType)
					|| checkIsFileNotExist(fileSHA1, childPath)) {
				String downloadedPath = urlDownloaderAndSave(url, fileSHA1,
						childPath);
				if (downloadedPath != null) {
					if (downloadType == 2) {
						snm.setTinyThumbnailPath(downloadedPath);
					} else if (downloadType == 4) {
						snm.setThumbnailPath(downloadedPath);
					}

					if (canSaveToDatabase) {
						try {
							TransitDataManager.transitMedia(mContext, snm);
							notifyListener(true, observerType, url,
									downloadedPath);
						} catch (TransitDataException e) {
							e.printStackTrace();
							notifyListener(false, observerType, url);
						}
					}
				} else {
					notifyListener(false, observerType, url);
				}
			}
		}
	}

	/**
	 * Handles a stream item in four steps: its content image, its author's avatar, the attached
	 * album cover and photos for Facebook and Renren items, and the author's recent photo for
	 * Facebook items whose author is a DetailFacebookUser.
	 */
	private void downloadSocialNetworkStreamItem() {
		SocialNetworkStreamItem snsi = (SocialNetworkStreamItem) mObject
				.getSocialNetworkObject();
		SocialNetworkUser snu = snsi.getAuthor();
		// do stream item
		String contentImageUrl = snsi.getContentImageUrl();
		if (contentImageUrl != null
				&& checkImageUrlExtension(contentImageUrl) && mContext != null) {
			String fileSHA1 = getFileNameAsSHA1(contentImageUrl);
			String childPath = "/.thumbnails/streamitem";
			if (TransitDataManager.checkDirtyStreamItemContentPhoto(mContext,
					snsi) || checkIsFileNotExist(fileSHA1, childPath)) {
				String downloadedPath = urlDownloaderAndSave(contentImageUrl,
						fileSHA1, childPath);
				if (downloadedPath != null) {
					snsi.setContentImagePath(downloadedPath);
					if (canSaveToDatabase) {
						try {
							TransitDataManager.transitStreamItem(mContext, snsi);
							notifyListener(true, 49, contentImageUrl,
									downloadedPath);
						} catch (TransitDataException e) {
							e.printStackTrace();
							notifyListener(false, 49, contentImageUrl);
						}
					}
				} else {
					notifyListener(false, 49, contentImageUrl);
				}
			}
		}

		// do user
		if (snu != null && mContext != null) {
			String avatorUrl = TransitDataManager
					.getUserAvatorUrl(mContext, snu);
			if (avatorUrl != null && checkImageUrlExtension(avatorUrl)) {
				String fileSHA1 = getFileNameAsSHA1(avatorUrl);
				String childPath = "/.thumbnails/user/avator";
				if (TransitDataManager.checkDirtyUserAvator(mContext, snu)
						|| checkIsFileNotExist(fileSHA1, childPath)) {
					String downloadedPath = urlDownloaderAndSave(avatorUrl,
							fileSHA1, childPath);
					if (downloadedPath != null) {
						snu.setAvatorPath(downloadedPath);
						if (canSaveToDatabase) {
							try {
								TransitDataManager.transitUserAvator(mContext,
										snu);
								notifyListener(true, 50, avatorUrl,
										downloadedPath);
							} catch (TransitDataException e) {
								e.printStackTrace();
								notifyListener(false, 50, avatorUrl);
							}
						}
					} else {
						notifyListener(false, 50, avatorUrl);
					}
				}
			}
		}
		// Both item types expose an album and a photo list through the same getters, so only the
		// cast differs between them.
		if ((snsi instanceof FacebookStreamItem || snsi instanceof RenrenStreamItem)
				&& mContext != null) {
			// get album and photos
			SocialNetworkAlbum sna = null;
			List<SocialNetworkPhoto> snpList = null;
			if (snsi instanceof FacebookStreamItem) {
				FacebookStreamItem fsi = (FacebookStreamItem) snsi;
				sna = fsi.getContentAlbum();
				snpList = fsi.getContentPhotos();
			} else if (snsi instanceof RenrenStreamItem) {
				RenrenStreamItem rsi = (RenrenStreamItem) snsi;
				sna = rsi.getContentAlbum();
				snpList = rsi.getContentPhotos();
			}

			// do cover of album
			if (sna != null && sna.getCover() != null) {
				String coverUrl = sna.getCover().getThumbnailUrl();
				if (coverUrl != null && checkImageUrlExtension(coverUrl)) {
					String fileSHA1 = getFileNameAsSHA1(coverUrl);
					String childPath = "/.thumbnails/album";
					if (TransitDataManager.checkDirtyAlbum(mContext, sna)
							|| checkIsFileNotExist(fileSHA1, childPath)) {
						String downloadedPath = urlDownloaderAndSave(coverUrl,
								fileSHA1, childPath);
						if (downloadedPath != null) {
							sna.getCover().setThumbnailPath(downloadedPath);
							if (canSaveToDatabase) {
								try {
									TransitDataManager.transitAlbum(mContext,
											sna);
									notifyListener(true, 52, coverUrl,
											downloadedPath);
								} catch (TransitDataException e) {
									e.printStackTrace();
									notifyListener(false, 52, coverUrl);
								}
							}
						} else {
							notifyListener(false, 52, coverUrl);
						}
					}
				}
			}

			// do photos
			if (snpList != null && !snpList.isEmpty()) {
				// The list's monitor is held for all photo downloads, so other code synchronizing
				// on the same list waits until every photo here has finished.
				synchronized (snpList) {
					for (SocialNetworkPhoto snp : snpList) {
						if (snp != null) {
							String thumbnailUrl = snp.getThumbnailUrl();
							if (thumbnailUrl != null
									&& checkImageUrlExtension(thumbnailUrl)) {
								String fileSHA1 = getFileNameAsSHA1(thumbnailUrl);
								String childPath = "/.thumbnails/media/photo";
								// This overload of checkDirtyMedia takes no download type, unlike
								// the one used in downloadMediaData.
								if (TransitDataManager.checkDirtyMedia(
										mContext, snp)
										|| checkIsFileNotExist(fileSHA1,
												childPath)) {
									String downloadedPath = urlDownloaderAndSave(
											thumbnailUrl, fileSHA1, childPath);
									if (downloadedPath != null) {
										snp.setThumbnailPath(downloadedPath);
										if (canSaveToDatabase) {
											try {
												TransitDataManager
														.transitMedia(mContext,
																snp);
												notifyListener(true, 52,
														thumbnailUrl,
														downloadedPath);
											} catch (TransitDataException e) {
												e.printStackTrace();
												notifyListener(false, 52,
														thumbnailUrl);
											}
										}
									} else {
										notifyListener(false, 52,
												thumbnailUrl);
									}
								}
							}
						}
					}
				}
			}
		}

		// do recent photo if facebook stream item
		if (snsi instanceof FacebookStreamItem && mContext != null
				&& snu != null && snu instanceof DetailFacebookUser
				&& mContext != null) {
			DetailFacebookUser dfu = (DetailFacebookUser) snu;
			// for recent photo
			String recentPhotoUrl = TransitDataManager.getUserRecentPhotoUrl(
					mContext, snu);
			if (recentPhotoUrl != null
					&& checkImageUrlExtension(recentPhotoUrl)) {
				String fileSHA1 = getFileNameAsSHA1(recentPhotoUrl);
				String childPath = "/.thumbnails/user/recentphoto";
				if (TransitDataManager.checkDirtyUserRecentPhoto(mContext, snu)
						|| checkIsFileNotExist(fileSHA1, childPath)) {
					String downloadedPath = urlDownloaderAndSave(
							recentPhotoUrl, fileSHA1, childPath);
					if (downloadedPath != null) {
						dfu.setRecentPhotoUrl(recentPhotoUrl);
						dfu.setRecentPhotoPath(downloadedPath);
						if (canSaveToDatabase) {
							try {
								TransitDataManager.transitUserRecentPhoto(
										mContext, snu);
								notifyListener(true, 19, recentPhotoUrl,
										downloadedPath);
							} catch (TransitDataException e) {
								e.printStackTrace();
								notifyListener(false, 19, recentPhotoUrl);
							}
						}
					} else {
						notifyListener(false, 19, recentPhotoUrl);
					}
				}
			}

		}
	}

	/**
	 * Only the comment author's avatar is fetched; comments without an author do nothing.
	 */
	private void downloadSocialNetworkComment() {
		SocialNetworkComment snc = (SocialNetworkComment) mObject
				.getSocialNetworkObject();
		SocialNetworkUser snu = snc.getAuthor();

		// do user
		if (snu != null && mContext != null) {
			String avatorUrl = TransitDataManager
					.getUserAvatorUrl(mContext, snu);
			if (avatorUrl != null && checkImageUrlExtension(avatorUrl)) {
				String fileSHA1 = getFileNameAsSHA1(avatorUrl);
				String childPath = "/.thumbnails/user/avator";
				if (TransitDataManager.checkDirtyUserAvator(mContext, snu)
						|| checkIsFileNotExist(fileSHA1, childPath)) {
					String downloadedPath = urlDownloaderAndSave(avatorUrl,
							fileSHA1, childPath);
					if (downloadedPath != null) {
						snu.setAvatorPath(downloadedPath);
						if (canSaveToDatabase) {
							try {
								TransitDataManager.transitUserAvator(mContext,
										snu);
								notifyListener(true, 17, avatorUrl,
										downloadedPath);
							} catch (TransitDataException e) {
								e.printStackTrace();
								notifyListener(false, 17, avatorUrl);
							}
						}
					} else {
						notifyListener(false, 17, avatorUrl);
					}
				}
			}
		}
	}

	/**
	 * SHA-1 of the URL bytes in the platform default charset, so the same URL always maps to the
	 * same file name and the existence check can skip repeat downloads across objects.
	 */
	private String getFileNameAsSHA1(String url) {
		return ByteArrayEncryptor.encryptToSHA1(url.getBytes());
	}

	/**
	 * Builds <cache>/<childURL>/<fileName>, for example <cache>/.thumbnails/album/<sha1>. If
	 * getCacheFile throws NullPointerException, such as with a null context, the file counts as
	 * missing and a download is attempted.
	 */
	private boolean checkIsFileNotExist(String fileName, String childURL) {
		boolean notExist = true;
		try {
			final String savePath;
			savePath = getCacheFile().getPath() + childURL;
			File file = new File(savePath + "/" + fileName);
			if (file.exists()) {
				notExist = false;
			}
		} catch (NullPointerException e) {
			LogUtils.e("DownloadRunnable", "Can not get cache dir");
		}
		return notExist;
	}

	/**
	 * Returns the saved file's path on success and null after a failed or aborted download. A
	 * non-2xx status, an unverified SSL peer or a file already locked in this process abort at
	 * once; a timeout or size mismatch retries until the third attempt; any other exception is
	 * printed and the next attempt follows.
	 */
	private String urlDownloaderAndSave(String url, String fileName,
			String childURL) {
		try {
			final String savePath;
			savePath = getCacheFile().getPath() + childURL;

			// mkdirs creates the whole .thumbnails/... chain on first use.
			if (!new File(savePath).exists()) {
				new File(savePath).mkdirs();
			}
			File saveFile = new File(savePath + "/" + fileName);
			RandomAccessFile mRandomAccessFile = null;
			FileLock mFileLock = null;
			// The label lets the inner catch and the status check leave the loop at once instead
			// of trying again.
			download_loop: for (int i = 0; i < TIMES.length; ++i) {
				try {
					HttpGet mHttpGet = new HttpGet(url);
					HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
					HttpEntity mHttpEntity = mHttpResponse.getEntity();
					int statusCode = mHttpResponse.getStatusLine().getStatusCode();
					// Non-success responses are not retried; the body is consumed so the
					// connection can be released.
					if (statusCode < 200 || statusCode >= 300) {
						if (mHttpEntity != null) {
							mHttpEntity.consumeContent();
						}
						LogUtils.e("DownloadRunnable",
								"Bad response status " + statusCode + ", abort");
						break download_loop;
					}
					// Content-Length is -1 when the server sends none, which disables the size
					// comparison below.
					final int dataLength = (int) mHttpEntity.getContentLength();
					if (mRandomAccessFile == null) {
						mRandomAccessFile = new RandomAccessFile(saveFile, "rw");
					}
					if (mFileLock == null) {
						// lock() takes an exclusive lock on the whole file; a second thread in
						// this process locking the same file gets OverlappingFileLockException and
						// gives up.
						mFileLock = mRandomAccessFile.getChannel().lock();
					}
					InputStream is = mHttpEntity.getContent();
					// A separate FileOutputStream writes the data and truncates the file first, so
					// a retried attempt starts from an empty file.
					FileOutputStream fos = new FileOutputStream(saveFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					byte data[] = new byte[8192];
					int readLen = 0;
					while (readLen > -1) {
						int len = is.read(data, 0, 8192);
						if (len < 0)
							break;
						bos.write(data, 0, len);
						readLen += len;
					}
					is.close();
					bos.close();
					fos.close();

					// consume content if it's not null
					if (mHttpEntity != null) {
						mHttpEntity.consumeContent();
					}

					// check whether the download is completed
					if (saveFile.exists() && saveFile.length() > 0) {
						// check file size
						if (dataLength > 0 && saveFile.length() != dataLength) {
							if (i < TIMES.length - 1) {
								LogUtils.e("DownloadRunnable",
										"Download size is not match, retry");
							} else {
								LogUtils.e("DownloadRunnable",
										"Download size is not match, abort");
								break download_loop;
							}
						} else {
							return saveFile.getPath();
						}
					}
				} catch (final Exception e) {
					if (e instanceof SSLPeerUnverifiedException) {
						LogUtils.e("DownloadRunnable",
								"SSL peer not verified, abort");
						break download_loop;
					} else if (e instanceof SocketTimeoutException) {
						if (i < TIMES.length - 1) {
							LogUtils.e("DownloadRunnable",
									"Socket timeout, retry");
						} else {
							LogUtils.e("DownloadRunnable",
									"Socket timeout, abort");
							break download_loop;
						}
					} else if (e instanceof OverlappingFileLockException) {
						LogUtils.e("DownloadRunnable",
								"The file is downloading!");
						break download_loop;
					} else {
						e.printStackTrace();
					}
				} finally {
					// Runs after every attempt, including the one that returns the path, so the
					// lock and channel never outlive an attempt.
					releaseLock(mFileLock, mRandomAccessFile);
				}
			}
		} catch (NullPointerException e) {
			LogUtils.e("DownloadRunnable", "Can not get cache dir");
		}
		return null;
	}

	/**
	 * Releases only a still-valid lock and closes only an open channel, so it can be called again
	 * on already released objects; IOException is printed and swallowed.
	 */
	private void releaseLock(FileLock fl, RandomAccessFile raf) {
		try {
			if (fl != null) {
				if (fl.isValid()) {
					fl.release();
				}
			}
			if (raf != null && raf.getChannel().isOpen()) {
				raf.getChannel().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on success: each non-null handler's handleMessage is called directly on this
	 * thread with the image type, source URL and local path.
	 */
	private void notifyListener(boolean isSuccess, int imageType, String url,
			String urlStorage) {
		if (isSuccess && mDownloadHandler != null && !mDownloadHandler.isEmpty()) {
			for (int i = 0; i < mDownloadHandler.size(); ++i) {
				if (mDownloadHandler.get(i) != null) {
					Message msg = new Message();
					msg.obj = new ObjectDownloadRequest(imageType, url,
							urlStorage);
					mDownloadHandler.get(i).handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Acts only on failure: the request carries the image type and URL but no local path.
	 */
	private void notifyListener(boolean isSuccess, int imageType, String url) {
		if (!isSuccess && mDownloadHandler != null && !mDownloadHandler.isEmpty()) {
			for (int i = 0; i < mDownloadHandler.size(); ++i) {
				if (mDownloadHandler.get(i) != null) {
					Message msg = new Message();
					msg.obj = new ObjectDownloadRequest(imageType, url);
					mDownloadHandler.get(i).handleMessage(msg);
				}
			}
		}
	}

	@Override
	public void run() {
		// The connection manager is shut down even when there was no object to download.
		if (mObject != null) {
			checkModelToDownload();
		}
		mHttpClient.getConnectionManager().shutdown();
	}

	public DownloadObject getDownloadObject() {
		return mObject;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setMarker(int marker) {
		mMarker = marker;
	}

	@Override
	public int compareTo(DownloadRunnable another) {
		// Returns other minus this priority, so with this at 1 and another at 5 the result is 4
		// and this sorts after it, putting higher priorities first in an ascending queue. A null
		// argument compares as equal.
		return (another != null) ? (another.getPriority() - mPriority) : 0;
	}

	/**
	 * Two runnables are equal when their objects' ids are equal, whatever the object types, so a
	 * user and an album with the same id match.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = true;

		if (this == o) {
			result = true;
		} else if (!(o instanceof DownloadRunnable)) {
			result = false;
		} else {
			String idThis = getIdFromObject(this.getDownloadObject());
			String idObj = getIdFromObject(((DownloadRunnable) o)
					.getDownloadObject());
			if (!idThis.equals(idObj)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * The first matching type wins in this else-if order; an object of none of these types, or a
	 * missing object, gives null.
	 */
	private String getIdFromObject(DownloadObject downloadObject) {
		String id = null;
		if (downloadObject != null
				&& downloadObject.getSocialNetworkObject() != null) {
			SocialNetworkObject object = downloadObject
					.getSocialNetworkObject();
			if (object instanceof SocialNetworkUser) {
				id = ((SocialNetworkUser) object).getId();
			} else if (object instanceof SocialNetworkAlbum) {
				id = ((SocialNetworkAlbum) object).getId();
			} else if (object instanceof SocialNetworkMedia) {
				id = ((SocialNetworkMedia) object).getId();
			} else if (object instanceof SocialNetworkStreamItem) {
				id = ((SocialNetworkStreamItem) object).getId();
			} else if (object instanceof SocialNetworkComment) {
				id = ((SocialNetworkComment) object).getId();
			}
		}
		return id;
	}

	/**
	 * Prefers the system external cache dir; when that is null it tries hidden Environment methods
	 * by reflection and finally builds <external storage>/Android/data/<package>/cache, creating
	 * the directories. A null context makes the first line throw NullPointerException, which both
	 * callers catch.
	 */
	private File getCacheFile() {
		File cacheFile = mContext.getExternalCacheDir();

		// fall back to a hand-built cache dir when the system gives none
		if (cacheFile == null) {
			LogUtils.e("DownloadRunnable", "Fail to get cache dir");

			File androidFile = null;
			try {
				Class<?> cls = Class.forName("android.os.Environment");
				if (cls != null) {
					// On API 19 the hidden method returns an array of directories and the first
					// one is used; below 19 a single directory is returned; above 19 neither runs
					// and the external storage path below is used.
					if (Build.VERSION.SDK_INT == 19) {
						Method getExternalStorageAppCacheDirs = cls
								.getDeclaredMethod(
										"buildExternalStorageAppCacheDirs",
										String.class);
						if (getExternalStorageAppCacheDirs != null) {
							androidFile = ((File[]) getExternalStorageAppCacheDirs
									.invoke(cls.newInstance(), new String(
											"com.teltario.server.snm")))[0];
						}
					} else if (Build.VERSION.SDK_INT < 19) {
						Method getExternalStorageAppCacheDirectory = cls
								.getDeclaredMethod(
										"getExternalStorageAppCacheDirectory",
										String.class);
						if (getExternalStorageAppCacheDirectory != null) {
							androidFile = (File) getExternalStorageAppCacheDirectory
									.invoke(cls.newInstance(), new String(
											"com.teltario.server.snm"));
						}
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}

			String cachePath;

			// Reached when reflection failed or the API level is above 19.
			if (androidFile == null) {
				File sdcardFile = Environment.getExternalStorageDirectory();
				cachePath = sdcardFile.getPath()
						+ "/Android/data/"
						+ mContext.getPackageName() + "/cache";
			} else {
				cachePath = androidFile.getPath();
			}

			if (!TextUtils.isEmpty(cachePath)) {
				cacheFile = new File(cachePath);
				cacheFile.mkdirs();
			}
		}

		return cacheFile;
	}

}
