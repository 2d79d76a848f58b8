/*
 * Wraps a photo-album web API: each public request method builds a GET query string or a POST form
 * body, sends it through a fresh HttpOperation with a Bearer token taken from the accessToken
 * field, and turns the reply into an AuCloudListInfoResponse, AuCloudFileInfoResponse,
 * AuCloudQuotaInfoResponse or bare AuCloudSimplefieldResponse. JSON replies are read fully into a
 * UTF-8 string, wrapped by AuCloudJsonUtil and split on the stat field. A value of "ok" yields
 * MsgObj.FileObj entries, a size, a bitmap or quota numbers, while a failure value is mapped by
 * parseAuErrMsg to an internal status code. Non-200 HTTP statuses go through parseHttpErrMsg, and
 * exceptions become fixed codes (JSONException 999, IOException 206, HcOperationException 6003,
 * anything else 999), so callers read errors from the status object instead of catching them.
 * setAccessToken must be called before any request, and that token is the only state the calls
 * share.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.auCloud.multipart.MultipartResponse;
import com.teltario.service.cloudstorage.auCloud.multipart.Part;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens no connection itself; every request method creates and shuts down its own HttpOperation,
 * so nothing but the token carries over from one call to the next.
 */
public class AuCloudClient {

	/**
	 * Log tag used by getStorageUsage, createAlbum, addMedia and the chunk logging inside
	 * getFileSize; the other methods log under their own local tags.
	 */
	private String TAG = "AuCloudClient";
	private final String HOST_NAME = "au-cloud-api.auone.jp";

	/**
	 * Stays null until setAccessToken runs; string concatenation then turns it into the literal
	 * header value "Bearer null", so requests made before a token is set go out with that text.
	 */
	private String accessToken = null;
	
	public AuCloudClient() {}
	
	/**
	 * Takes effect for the next request only, because each method reads the field when it builds
	 * its header map; a header map already built keeps the old value.
	 */
	public void setAccessToken(String token) {
		this.accessToken = token;
	}
	
	/**
	 * Translates the error code found in a failed JSON reply into the status code stored in
	 * AuCloudSimplefieldResponse. For example 103 returns 6007, 204 returns 2 and 1102 returns
	 * 108; 1901 and any unlisted code such as 9999 both return 999.
	 */
	private static int parseAuErrMsg(int errorCode) {
		switch (errorCode) {

		case 101:
		case 102:
		case 103:
		case 104:
		case 1101:
			return 6007;

		case 201:
		case 204:
			return 2;

		case 1001:
			return 5;

		case 701:
		case 702:
		case 801:
		case 901:
		case 1100:
			return 205;

		case 1102:
			return 108;

		case 1901:
			return 999;

		default:
			return 999;
		}

	}

	/**
	 * Maps a non-200 HTTP status to a status code by range: 400 to 499 give 5, exactly 500 and
	 * anything above 500 give 205, and anything below 400 gives 999. For example 401 gives 5, 503
	 * gives 205 and 302 gives 999. Here it is only reached after a status other than 200.
	 */
	private static int parseHttpErrMsg(int errorCode) {
		if (errorCode > 399 && errorCode < 500) {
			return 5;
		} else if (errorCode <= 500) {
			if (errorCode == 500)
				return 205;
			else
				return 999;
		} else
			return 205;
	}

	/********************** for getAlbumList API **********************/
	public AuCloudListInfoResponse getAlbumList(int numPerPage, int curPage) {

		// Local tag so the album-list log lines can be filtered apart from the other requests.
		final String getAlbumList_TAG = "AuGetAlbumList";
		MyLog.d(getAlbumList_TAG, "-----------get album list---------", false);
		MyLog.d(getAlbumList_TAG, "-----------numPerPage: " + numPerPage + "---------", false);
		MyLog.d(getAlbumList_TAG, "-----------curPage: " + curPage + "---------", false);

		// Both paging numbers are ints, so they need no URL encoding; this request uses the /v2
		// path while every other request in the class uses /v1.
		String uri = "https://" + HOST_NAME + "/v2/service?"
				+ "method=auone.photoapi.album.getList"
				+ "&format=json"
				+ "&&per_page=" + numPerPage + "&page=" + curPage;

		// The same three headers are sent by every method: a keep-alive connection, a text/plain
		// content type and the Bearer token.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		// A new HttpOperation per call; its shutDown in the finally block runs after the return
		// value has been built, so the result object is complete before the connection is
		// released.
		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;

		try {
			// Any exception thrown here or while reading the body skips the status checks and
			// lands in one of the catch blocks below, which still return a result object.
			HttpResponse httpResponse = httpOperation.doGet(uri, headers);
			// Only status 200 counts as success; another 2xx status such as 201 goes to
			// parseHttpErrMsg and, being below 400, is reported as 999.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The whole body is copied into memory in 4096-byte chunks and decoded as UTF-8
				// only after the stream ends, so a multibyte character split across two chunks is
				// still decoded correctly.
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1)
						out.write(buffer, 0, len);

					String temp = out.toString("UTF-8");
					MyLog.d(getAlbumList_TAG, "response: " + temp, false);

					// A body that is not valid JSON makes the JSONObject constructor throw
					// JSONException, which the first catch reports as status 999 with the parser's
					// message.
					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					// The comparison is exact and case-sensitive; any other stat value is treated
					// as an API error and sent to parseAuErrMsg.
					if (stat.equals("ok")) {
						status = new AuCloudSimplefieldResponse(0, "");

						AuCloudJsonUtil.Response response2 = auCloudObject.getResponse();

						// The count from the response is only logged; the loop below is driven by
						// the length of the returned album array.
						int accountNum = response2.getAlbumListCount();
						MyLog.d(getAlbumList_TAG, "album account: " + accountNum, false);

						AuCloudJsonUtil.AlbumFile[] AlbumFileInfo = response2.getAlbumList();
						MsgObj.FileObj[] files = null;

						// When the album array is null or empty, files stays null, so a successful
						// result (status 0) can carry a null array that callers must read as no
						// albums.
						if (AlbumFileInfo != null && AlbumFileInfo.length > 0) {

							files = new MsgObj.FileObj[AlbumFileInfo.length];

							for (int i = 0; i < AlbumFileInfo.length; i++) {

								String name = AlbumFileInfo[i].getAlbumTitle();
								String id = AlbumFileInfo[i].getAlbumId();
								boolean isDir = true;

								String dateString = AlbumFileInfo[i].getAlbumUpdateTime();
								// A new formatter per item with the device's default time zone, so
								// a string in the pattern "yyyy-MM-dd HH:mm:ss" becomes
								// milliseconds since the epoch as read in local time.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modityTime = 0;

								// An unparseable string leaves the time at 0 and the item is still
								// listed; a null string makes parse throw NullPointerException,
								// which escapes this catch and ends the whole call with status
								// 999.
								try {
									java.util.Date date = sdf.parse(dateString);
									modityTime = date.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								String createTimeString = AlbumFileInfo[i].getAlbumCreateTime();
								long createTime = 0;
								try {
									java.util.Date date2 = sdf.parse(createTimeString);
									createTime = date2.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								String coverId = AlbumFileInfo[i].getCoverMediaId();

								MyLog.d(getAlbumList_TAG, "album name: " + name + "; album id: " + id + "; modify time: " + modityTime + "; create time: "
										+ createTime + "; cover id: " + coverId, false);
								// Albums are built as directories, so the permission string is
								// "DWR"; the size is 0.0 because the album listing supplies none.
								files[i] = new MsgObj.FileObj(name, "", isDir, 0.0, modityTime, isDir ? "DWR" : "-WR", false);

								files[i].setFileId(id);
								files[i].setCreateTime(createTime);
								// The cover media id is kept on each album entry;
								// getMediaListInAlbum takes a cover id back as a parameter and
								// copies it onto every media item.
								files[i].setCoverId(coverId);

							}
						}

						boolean hasNexPage;
						// Only a value of exactly 1 means another page exists; 0 or any other
						// value ends paging.
						if (response2.getHasNextPage() == 1)
							hasNexPage = true;
						else
							hasNexPage = false;

						MyLog.d(getAlbumList_TAG, "has Next page? " + hasNexPage, false);

						MyLog.d(getAlbumList_TAG, "getAlbumList:  SUCCESS!!", false);
						return new AuCloudListInfoResponse(status, files, hasNexPage);

					} else {

						// API-level failure: the raw code and message are logged, then the code is
						// mapped, for example 201 becomes 2, and the list is returned as null with
						// no next page.
						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();

						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
						MyLog.e(getAlbumList_TAG, "getAlbumList: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						return new AuCloudListInfoResponse(status, null, false);
					}
				} else {
					// A 200 reply whose entity yields no content stream is reported as 999 with a
					// fixed message.
					status = new AuCloudSimplefieldResponse(999, "response is null");
					MyLog.e(getAlbumList_TAG, "getAlbumList:  ERROR!!, response is null");
					return new AuCloudListInfoResponse(status, null, false);
				}
			} else {
				// HTTP-level failure: a 404, for example, is logged as is and reported to the
				// caller as status 5.
				int errCode = httpResponse.getStatusLine().getStatusCode();
				MyLog.e(getAlbumList_TAG, "getAlbumList: ERROR!!, http response error code: " + errCode);

				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				return new AuCloudListInfoResponse(status, null, false);
			}
		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			MyLog.e(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
			MyLog.e(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			MyLog.e(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
			MyLog.e(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} catch (Exception e) {
			// HcOperationException is the only subtype with its own code, 6003; every other
			// unexpected exception, such as a NullPointerException from a missing field, becomes
			// 999.
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			MyLog.e(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
			MyLog.e(getAlbumList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} finally {
			httpOperation.shutDown();
		}
	}
	/********************** end for getAlbumList API **********************/

	/********************** for getMeidaList API **********************/
	public AuCloudListInfoResponse getMediaListInAlbum(String albumId, String albumName, String coverId, int numPerPage, int curPage) {

		// Local tag for the per-album media listing logs.
		final String getMeidaList_TAG = "AuGetMediaListInAlbum";
		MyLog.d(getMeidaList_TAG, "-----------get media list in album---------", false);
		MyLog.d(getMeidaList_TAG, "-----------albumId: " + albumId + "---------", false);
		MyLog.d(getMeidaList_TAG, "-----------numPerPage: " + numPerPage + "---------", false);
		MyLog.d(getMeidaList_TAG, "-----------curPage: " + curPage + "---------", false);

		// The album id goes into the query string unencoded, so it must already be URL-safe.
		String uri = "https://" + HOST_NAME + "/v1/service?"
				+ "method=auone.photoapi.album.getMedia"
				+ "&format=json"
				+ "&album_id=" + albumId
				+ "&per_page=" + numPerPage + "&page=" + curPage;

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;

		try {
			// Same request flow as getAlbumList, but the items are media files rather than albums.
			HttpResponse httpResponse = httpOperation.doGet(uri, headers);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1)
						out.write(buffer, 0, len);

					String temp = out.toString("UTF-8");
					MyLog.d(getMeidaList_TAG, "response: " + temp, false);

					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					if (stat.equals("ok")) {
						status = new AuCloudSimplefieldResponse(0, "");

						AuCloudJsonUtil.Response response2 = auCloudObject.getResponse();

						// As in the album listing, the count is only logged and the array length
						// drives the loop.
						int accountNum = response2.getMediaListCount();
						MyLog.d(getMeidaList_TAG, "media account: " + accountNum, false);

						AuCloudJsonUtil.MediaFile[] MediaFileInfo = response2.getMediaList();
						MsgObj.FileObj[] files = null;

						// A null or empty media array gives a successful result with a null file
						// array.
						if (MediaFileInfo != null && MediaFileInfo.length > 0) {

							files = new MsgObj.FileObj[MediaFileInfo.length];

							for (int i = 0; i < MediaFileInfo.length; i++) {

								String fileName = MediaFileInfo[i].getMediaTitle();
								String fileId = MediaFileInfo[i].getMediaId();
								// Media items are never directories, so the permission string
								// below always comes out as "-WR".
								boolean isDir = false;

								String dateString = MediaFileInfo[i].getMediaUpdateTime();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modityTime = 0;

								try {
									java.util.Date date = sdf.parse(dateString);
									modityTime = date.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								String createTimeString = MediaFileInfo[i].getMediaCreateTime();
								long createTime = 0;
								// The create time uses the same formatter and the same fallback: 0
								// on a parse failure, and the whole call fails on a null string.
								try {
									java.util.Date date2 = sdf.parse(createTimeString);
									createTime = date2.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								MyLog.d(getMeidaList_TAG, "meida name: " + fileName + "; meida id: " + fileId + "; modify time: " + modityTime
										+ "; create time: " + createTime, false);

								files[i] = new MsgObj.FileObj(fileName, "", isDir, 0.0, modityTime, isDir ? "DWR" : "-WR", false);

								// The MIME type is inferred from the file name by FileUtility, not
								// read from the server reply.
								files[i].setMimeType(FileUtility.getMimeType(fileName));
								files[i].setFileId(fileId);
								files[i].setCreateTime(createTime);
								files[i].setParentId(albumId); // 新增該媒體項目的parent ID是所屬相簿的id
								// The parent name and cover id come from the caller's arguments,
								// not from the reply, so they are only as accurate as what the
								// caller passes in.
								files[i].setParentName(albumName);
								files[i].setCoverId(coverId);

							}
						}

						boolean hasNexPage;
						if (response2.getHasNextPage() == 1)
							hasNexPage = true;
						else
							hasNexPage = false;

						MyLog.d(getMeidaList_TAG, "has Next page? " + hasNexPage, false);

						MyLog.d(getMeidaList_TAG, "getMediaListInAlbum:  SUCCESS!!", false);
						return new AuCloudListInfoResponse(status, files, hasNexPage);

					} else {
						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();
						// API-level failure for the album; the album id is included in the log
						// line so failures can be matched to the request.
						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
						MyLog.e(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						return new AuCloudListInfoResponse(status, null, false);
					}
				} else {
					status = new AuCloudSimplefieldResponse(999, "response is null");
					MyLog.e(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, response is null");
					return new AuCloudListInfoResponse(status, null, false);
				}
			} else {
				int errCode = httpResponse.getStatusLine().getStatusCode();
				MyLog.e(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, http response error code: " + errCode);

				// HTTP-level failure for the album, mapped the same way as in getAlbumList.
				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				return new AuCloudListInfoResponse(status, null, false);
			}
		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			MyLog.e(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
			MyLog.e(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			MyLog.e(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
			MyLog.e(getMeidaList_TAG, "getMediaListInAlbum: " + albumId + " ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			MyLog.e(getMeidaList_TAG, "getAlbumList:  ERROR!!, " + e.getMessage());
			MyLog.e(getMeidaList_TAG, "getAlbumList:  ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} finally {
			httpOperation.shutDown();
		}
	}
	/********************** end for getMeidaList API **********************/

	/********************** for getAllMediaList API **********************/
	public AuCloudListInfoResponse getAllMediaList(int mediaType, int numPerPage, int curPage) {

		// Local tag for the whole-library listing logs.
		final String getAllMediaList_TAG = "AuGetAllMediaList";
		MyLog.d(getAllMediaList_TAG, "-----------get all media list---------", false);
		MyLog.d(getAllMediaList_TAG, "-----------mediaType: " + mediaType + "---------", false);
		MyLog.d(getAllMediaList_TAG, "-----------numPerPage: " + numPerPage + "---------", false);
		MyLog.d(getAllMediaList_TAG, "-----------curPage: " + curPage + "---------", false);

		// 102: photos, 103: videos
		String uri = null;
		// numPerPage only appears in the log; the request sends just the page number. For any
		// mediaType other than 102 or 103 the URI stays null and is passed to doGet as is.
		if (mediaType == 102) {
			uri = "https://" + HOST_NAME + "/v1/service?"
					+ "method=auone.photoapi.people.getPhotos"
					+ "&format=json"
					+ "&page=" + curPage;
		} else if (mediaType == 103) {
			uri = "https://" + HOST_NAME + "/v1/service?"
					+ "method=auone.photoapi.people.getVideos"
					+ "&format=json"
					+ "&page=" + curPage;
		}

		// Same headers as every other request.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;

		try {
			// The outcome for a null URI depends on HttpOperation.doGet; whatever it throws is
			// mapped by the catch blocks below.
			HttpResponse httpResponse = httpOperation.doGet(uri, headers);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1)
						out.write(buffer, 0, len);

					String temp = out.toString("UTF-8");
					MyLog.d(getAllMediaList_TAG, "response: " + temp);

					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					if (stat.equals("ok")) {
						status = new AuCloudSimplefieldResponse(0, "");

						AuCloudJsonUtil.Response response2 = auCloudObject.getResponse();

						int accountNum = 0;
						AuCloudJsonUtil.MediaFile[] MediaFileInfo = null;

						// The reply is read with the accessor that matches the requested type, so
						// 102 reads the photo list and 103 the video list; for any other type both
						// stay at their defaults and the list comes back null.
						if (mediaType == 102) {
							accountNum = response2.getPhotoListCount();
							MediaFileInfo = response2.getPhotoList();
						} else if (mediaType == 103) {
							accountNum = response2.getVideoListCount();
							MediaFileInfo = response2.getVideoList();
						}

						MyLog.d(getAllMediaList_TAG, "media account: " + accountNum);

						MsgObj.FileObj[] files = null;

						// An empty or missing list still returns status 0 with a null file array.
						if (MediaFileInfo != null && MediaFileInfo.length > 0) {

							files = new MsgObj.FileObj[MediaFileInfo.length];

							for (int i = 0; i < MediaFileInfo.length; i++) {

								String fileName = MediaFileInfo[i].getMediaTitle();
								String fileId = MediaFileInfo[i].getMediaId();
								boolean isDir = false;

								String dateString = MediaFileInfo[i].getMediaUpdateTime();
								// A new formatter for each item, using the default time zone, as
								// in the other list methods.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modityTime = 0;

								try {
									java.util.Date date = sdf.parse(dateString);
									modityTime = date.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								String createTimeString = MediaFileInfo[i].getMediaCreateTime();
								long createTime = 0;
								try {
									java.util.Date date2 = sdf.parse(createTimeString);
									createTime = date2.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								MyLog.d(getAllMediaList_TAG, "meida name: " + fileName + "; meida id: " + fileId + "; modify time: " + modityTime
										+ "; create time: " + createTime, false);

								// Items from the whole-library listing get no parent id, parent
								// name or cover id, unlike those from getMediaListInAlbum.
								files[i] = new MsgObj.FileObj(fileName, "", isDir, 0.0, modityTime, isDir ? "DWR" : "-WR", false);

								// The MIME type is again guessed from the title by FileUtility.
								files[i].setMimeType(FileUtility.getMimeType(fileName));
								files[i].setFileId(fileId);
								files[i].setCreateTime(createTime);

							}
						}

						boolean hasNexPage;
						// Paging follows the same rule: only a value of 1 means another page
						// exists.
						if (response2.getHasNextPage() == 1)
							hasNexPage = true;
						else
							hasNexPage = false;

						MyLog.d(getAllMediaList_TAG, "has Next page? " + hasNexPage, false);

						MyLog.d(getAllMediaList_TAG, "getAllMediaList:  SUCCESS!!", false);
						return new AuCloudListInfoResponse(status, files, hasNexPage);

					} else {
						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();
						// API-level failure; the media type is logged so photo and video failures
						// can be told apart.
						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
						MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						return new AuCloudListInfoResponse(status, null, false);
					}
				} else {
					status = new AuCloudSimplefieldResponse(999, "response is null");
					MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, response is null");
					return new AuCloudListInfoResponse(status, null, false);
				}
			} else {
				int errCode = httpResponse.getStatusLine().getStatusCode();
				MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, http response error code: " + errCode);

				// HTTP-level failure, mapped by parseHttpErrMsg.
				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				return new AuCloudListInfoResponse(status, null, false);
			}
		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
			MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
			MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
			MyLog.e(getAllMediaList_TAG, "getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
			return new AuCloudListInfoResponse(status, null, false);
		} finally {
			httpOperation.shutDown();
		}
	}
	/********************** end for getAllMediaList API **********************/

	/********************** for getThumbnail API **********************/
	public AuCloudFileInfoResponse getThumbnail(String mediaId, String thumbSize) {

		// Local tag for thumbnail logs.
		final String getThumbnail_TAG = "AuGetThumbnail";
		MyLog.d(getThumbnail_TAG, "-----------get thumbnail---------", false);
		MyLog.d(getThumbnail_TAG, "-----------mediaId: " + mediaId + "---------", false);
		MyLog.d(getThumbnail_TAG, "-----------thumbSize: " + thumbSize + "---------", false);

		// A null size becomes "small" and the label "media item" becomes "medium"; any other
		// value, for example "large", is sent unchanged and unencoded.
		if (thumbSize == null)
			thumbSize = "small";
		else if (thumbSize.equals("media item"))
			thumbSize = "medium";

		// The same download method that getFileSize calls; adding thumb_size is what asks for a
		// thumbnail.
		String uri = "https://" + HOST_NAME + "/v1/service?"
				+ "method=auone.photoapi.media.download"
				+ "&format=json"
				+ "&media_id=" + mediaId
				+ "&thumb_size=" + thumbSize;

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;
		try {
			HttpResponse response = httpOperation.doGet(uri, headers);
			// On 200 the body is either multipart/mixed, carrying a JSON part and an image part,
			// or plain JSON describing an error; any other content type falls through to the
			// trailing 999 result.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				MyLog.d(getThumbnail_TAG, "http response is 200");

				// If the entity has no Content-Type header, getContentType returns null and the
				// NullPointerException ends up in the general catch as status 999.
				String contentTypeValueString = response.getEntity().getContentType().getValue();

				if (contentTypeValueString.contains("multipart/mixed")) {
					// 回傳媒體縮圖, 解析multipart content
					MyLog.d(getThumbnail_TAG, "contentTypeValueString: " + contentTypeValueString, false);

					String subString = null;
					// Everything after "boundary=" is taken as the boundary; for "multipart/mixed;
					// boundary=abc" this gives "abc".
					int index = contentTypeValueString.indexOf("boundary=");
					subString = contentTypeValueString.substring(index + "boundary=".length());
					Log.d(getThumbnail_TAG, "boundaryString: " + subString);

					// len starts at the last index, and the loop walks back over trailing spaces
					// and tabs, so "abc \t" gives len 2 and substring(0, 3) returns "abc"; a value
					// made only of blanks ends at len -1 and gives an empty string.
					int len = subString.length();
					len--;

					// strip trailing spaces and tabs from the boundary
					for (; len >= 0; len--) {
						char c = subString.charAt(len);
						if (c != ' ' && c != '\t') {
							break;
						}
					}

					subString = subString.substring(0, len + 1);

					MyLog.d(getThumbnail_TAG, "subString: " + subString + "; length: " + subString.length(), false);

					// The raw content stream and the cleaned boundary go to MultipartResponse,
					// whose parts the loop below reads by index.
					MultipartResponse multipart = new MultipartResponse(response.getEntity().getContent(), subString);

					if (multipart == null)
						MyLog.d(getThumbnail_TAG, "multipart is null ", false);

					int count = multipart.getCount();
					MyLog.d(getThumbnail_TAG, "response multipart count: " + count, false);

					// Parts are read in order; a JSON part with stat "ok" lets the loop continue,
					// and the first image/jpeg part ends the call with the bitmap.
					for (int i = 0; i < count; i++) {

						Part bodyPart = multipart.getBodyPart(i);

						String ContentType = bodyPart.getContentType();
						MyLog.d(getThumbnail_TAG, "index: " + i + "; contentType: " + ContentType, false);

						// The JSON part is used only to check stat and to log the media entries;
						// on success it just sets status 0 and the loop moves on to the next part.
						if (ContentType.contains("application/json")) {
							MyLog.d(getThumbnail_TAG, "parse content with content type: application/json ", false);

							InputStream is = bodyPart.getContentStream();
							if (is != null) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								byte[] buffer = new byte[4096];
								int len1;
								while ((len1 = is.read(buffer)) != -1) {
									out.write(buffer, 0, len1);
								}

								if (is != null)
									is.close();

								// The JSON part is buffered the same way as a plain reply and
								// decoded as UTF-8 only after all of it is read.
								String temp = out.toString("UTF-8");
								MyLog.d(getThumbnail_TAG, "response: " + temp, false);

								AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

								String stat = auCloudObject.getStat();

								if (stat.equals("ok")) {

									status = new AuCloudSimplefieldResponse(0, "");

									AuCloudJsonUtil.Response response2 = auCloudObject.getResponse();

									int accountNum = response2.getMediaListCount();
									MyLog.d(getThumbnail_TAG, "media account: " + accountNum, false);

									AuCloudJsonUtil.MediaFile[] MediaFileInfo = response2.getMediaList();

									if (MediaFileInfo != null && MediaFileInfo.length > 0) {

										MsgObj.FileObj[] files = new MsgObj.FileObj[MediaFileInfo.length];

										// Only the title, id and data file name of each entry are
										// read here, and only for the log.
										for (int j = 0; j < MediaFileInfo.length; j++) {

											String fileName = MediaFileInfo[j].getMediaTitle();
											String fileId = MediaFileInfo[j].getMediaId();

											String mediaDataFileName = MediaFileInfo[j].getMeidaDataFileName();

											MyLog.d(getThumbnail_TAG, "meida name: " + fileName + "; meida id: " + fileId + "; mediaDataFileName: "
													+ mediaDataFileName, false);

										}
									}

								} else {
									// A failing JSON part ends the call at once with the mapped
									// code, even if an image part follows it.
									int errCode = auCloudObject.getErrorCode();
									String errMsg = auCloudObject.getErrorMessage();
									status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);

									MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, error code: " + errCode + "; error message: "
											+ errMsg);
									return new AuCloudFileInfoResponse(status, null);
								}
							} else {
								// A JSON part without a content stream is reported as 999.
								status = new AuCloudSimplefieldResponse(999, "response is null");
								MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, inputstream is null");
								return new AuCloudFileInfoResponse(status, null);
							}
						}

						// A separate if rather than else, so each part is tested against both
						// types; the first JPEG part found is the one returned.
						if (ContentType.contains("image/jpeg")) {

							MyLog.d(getThumbnail_TAG, "parse content with content type: image/jpeg ", false);

							InputStream stream = bodyPart.getContentStream();
							if (stream != null) {
								MyLog.d(getThumbnail_TAG, "stream is not null", false);
								// BitmapFactory.decodeStream returns null when the bytes cannot be
								// decoded, in which case the result still has status 0 but carries
								// a null thumbnail.
								Bitmap thumbnail = BitmapFactory.decodeStream(stream);
								stream.close();

								// A bare carrier object: empty name, size 0, and only the media id
								// and bitmap filled in.
								MsgObj.FileObj returnFileObj = new MsgObj.FileObj("", "", false, 0.0, 0L, "-WR", false);
								returnFileObj.setFileId(mediaId);
								returnFileObj.setThumbnail(thumbnail);

								status = new AuCloudSimplefieldResponse(0, "");
								MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " SUCCESS!!", false);
								return new AuCloudFileInfoResponse(status, returnFileObj);
							} else {
								// An image part with no content stream is reported as 999.
								status = new AuCloudSimplefieldResponse(999, "stream is null");
								MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, stream is null");
								return new AuCloudFileInfoResponse(status, null);
							}
						}
					}
					// Reached only when no part returned, that is, when the multipart body held no
					// JPEG part.
					multipart.close();
				} else if (contentTypeValueString.contains("application/json")) {
					// 回傳縮圖不合法, response json
					InputStream is = response.getEntity().getContent();
					// JSON-only reply: the body is read fully and decoded as UTF-8.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1)
						out.write(buffer, 0, len);

					String temp = out.toString("UTF-8");
					MyLog.d(getThumbnail_TAG, "response: " + temp, false);

					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					// Only stat "fail" returns here with the mapped code; any other stat falls
					// through to the trailing 999 result.
					if (stat.equals("fail")) {
						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();
						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);

						MyLog.e(getThumbnail_TAG, "getThumbnail: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						return new AuCloudFileInfoResponse(status, null);
					}
				}
			} else {
				// HTTP-level failure for the thumbnail request, mapped by parseHttpErrMsg.
				int errCode = response.getStatusLine().getStatusCode();
				MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, http response error code: " + errCode);

				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				return new AuCloudFileInfoResponse(status, null);
			}

		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, JSONException: " + e.getMessage());
			MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, IOException: " + e.getMessage());
			MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, Exception: " + e.getMessage());
			MyLog.e(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} finally {
			// This runs before the trailing return below as well, so the connection is already
			// shut down when the fallback result is built.
			httpOperation.shutDown();
		}

		// Fallback for the cases that did not return above: a multipart body without a JPEG part,
		// a JSON reply whose stat is not "fail", or a content type that is neither multipart/mixed
		// nor JSON.
		status = new AuCloudSimplefieldResponse(999, "can't get content type with image/jpeg");
		MyLog.d(getThumbnail_TAG, "getThumbnail: " + mediaId + " ERROR!!, can't get content type with image/jpeg");
		return new AuCloudFileInfoResponse(status, null);
	}
	/********************** end for getThumbnail API **********************/

	/********************** for get file size API **********************/
	public AuCloudFileInfoResponse getFileSize(String mediaId) {

		// Local tag for size logs; the chunk-level logs in this method use the class tag instead.
		final String getSize_TAG = "AuGetSize";
		MyLog.d(getSize_TAG, "-----------get thumbnail---------", false);
		MyLog.d(getSize_TAG, "-----------mediaId: " + mediaId + "---------", false);

		// The same download call without a thumbnail size; only the start of the multipart body is
		// read, to pick up the size header of the binary part instead of downloading the whole
		// file.
		String uri = "https://" + HOST_NAME + "/v1/service?"
				+ "method=auone.photoapi.media.download"
				+ "&format=json"
				+ "&media_id=" + mediaId;

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;
		try {
			HttpResponse response = httpOperation.doGet(uri, headers);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				MyLog.d(getSize_TAG, "http response is 200");

				// The content stream is fetched and null-checked before the content type is looked
				// at, so a missing stream is reported as 999 whatever the type.
				InputStream inStream = response.getEntity().getContent();
				if (inStream != null) {
					String contentTypeValueString = response.getEntity().getContentType().getValue();
					if (contentTypeValueString.contains("multipart/mixed")) {

						MsgObj.FileObj returnFileObj = null;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int len = 0;

						// At most three chunks are examined; because the read in the condition
						// happens before the counter test, a fourth chunk may be read from the
						// stream and then dropped when the counter stops the loop.
						int try_count = 0;
						while (((len = inStream.read(buffer)) != -1) && (try_count++) < 3) {

							{
								MyLog.d(TAG, "N: " + len, false);
								// out keeps growing, so temp is always everything received so far,
								// decoded again on each pass, and any binary bytes that have
								// arrived are decoded along with it.
								out.write(buffer, 0, len);
								String temp = out.toString("UTF-8");

								MyLog.d(getSize_TAG, "response: " + temp, false);

								// Splitting on the literal boundary with limit -1 keeps empty
								// pieces: parts[0] is whatever comes before the first marker, and
								// parts[2] is the text after the second marker, which must hold
								// the binary part's headers.
								String[] parts = temp.split("--__boundary_au_smart_cloud__", -1);

								// the binary part's headers may not have arrived yet, so read again
								if (parts == null || parts.length <= 2 || !parts[2].contains("Content-Transfer-Encoding: binary"))
									continue;

								// If parts[2] has no "Content-Length" text, indexOf gives -1 and
								// substring(-1) throws StringIndexOutOfBoundsException, which the
								// general catch reports as 999.
								int index = parts[2].indexOf("Content-Length");
								String substringParis = parts[2].substring(index);

								MyLog.d(TAG, "content Length String: " + substringParis, false);
								// Index 15 is just past "Content-Length:", and the end index drops
								// the character before the first line feed. For example
								// "Content-Length:4096\r\n" gives "4096"; a result that is not a
								// plain number makes parseLong throw NumberFormatException, which
								// ends as 999.
								String sizeString = substringParis.substring(15, substringParis.indexOf("\n") - 1);

								MyLog.d(TAG, "sizeString: " + sizeString, false);

								long size = Long.parseLong(sizeString);

								returnFileObj = new MsgObj.FileObj("", "", false, 0.0, 0L, "-WR", false);

								returnFileObj.setFileId(mediaId);
								returnFileObj.setFileSize(size);

								// Stops reading as soon as one size has been parsed; the rest of
								// the body is left unread for shutDown to discard.
								break;
							}

						}

						// returnFileObj is still null if the stream ended, or the three chunks ran
						// out, before the binary part's headers arrived.
						if (returnFileObj != null) {
							status = new AuCloudSimplefieldResponse(0, "");
							MyLog.d(getSize_TAG, "getSize: " + mediaId + " SUCCESS!!", false);
							return new AuCloudFileInfoResponse(status, returnFileObj);
						} else {
							status = new AuCloudSimplefieldResponse(999, "can't get lenght");
							MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, can't get lenght");
							return new AuCloudFileInfoResponse(status, null);
						}

					} else if (contentTypeValueString.contains("application/json")) {

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int len;
						while ((len = inStream.read(buffer)) != -1)
							out.write(buffer, 0, len);

						String temp = out.toString("UTF-8");
						MyLog.d(getSize_TAG, "response: " + temp, false);

						AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

						String stat = auCloudObject.getStat();

						if (stat.equals("fail")) {
							int errCode = auCloudObject.getErrorCode();
							String errMsg = auCloudObject.getErrorMessage();
							status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);

							MyLog.e(getSize_TAG, "getSize: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
							return new AuCloudFileInfoResponse(status, null);
						}
					}

				} else {
					status = new AuCloudSimplefieldResponse(999, "response content is null");
					MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, inputstream is null");
					return new AuCloudFileInfoResponse(status, null);
				}
			} else {
				// HTTP-level failure for the size request, mapped by parseHttpErrMsg.
				int errCode = response.getStatusLine().getStatusCode();
				MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, http response error code: " + errCode);

				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				return new AuCloudFileInfoResponse(status, null);
			}

		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, JSONException: " + e.getMessage());
			MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, IOException: " + e.getMessage());
			MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, Exception: " + e.getMessage());
			MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} finally {
			httpOperation.shutDown();
		}

		// Fallback when the body was neither multipart/mixed nor JSON, or was JSON with a stat
		// other than "fail"; as in getThumbnail, finally has already run.
		status = new AuCloudSimplefieldResponse(999, "can't get lenght");
		MyLog.e(getSize_TAG, "getSize: " + mediaId + " ERROR!!, can't get lenght");
		return new AuCloudFileInfoResponse(status, null);
	}
	/********************** end for get file size API **********************/

	/********************** for getMeidaInfo API **********************/
	public AuCloudFileInfoResponse getMediaInfo(String mediaId) {

		// Local tag for media-info logs; unlike the list methods, every log call here, errors
		// included, goes through MyLog.d without the extra flag.
		final String getMediaInfo_TAG = "AuGetMediaInfo";
		MyLog.d(getMediaInfo_TAG, "-----------get media info---------");
		MyLog.d(getMediaInfo_TAG, "-----------mediaId: " + mediaId + "---------");

		// Requests the media's exif data with the opitonal_exif flag set to "no"; the media id is
		// inserted unencoded.
		String uri = "https://" + HOST_NAME + "/v1/service?"
				+ "method=auone.photoapi.media.getExif"
				+ "&format=json"
				+ "&media_id=" + mediaId
				+ "&opitonal_exif=no";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;

		try {
			HttpResponse httpResponse = httpOperation.doGet(uri, headers);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1)
						out.write(buffer, 0, len);

					String temp = out.toString("UTF-8");
					MyLog.d(getMediaInfo_TAG, "response: " + temp);

					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					if (stat.equals("ok")) {
						status = new AuCloudSimplefieldResponse(0, "");

						AuCloudJsonUtil.Response response2 = auCloudObject.getResponse();

						int accountNum = response2.getMediaListCount();
						MyLog.d(getMediaInfo_TAG, "media account: " + accountNum);

						AuCloudJsonUtil.MediaFile[] MediaFileInfo = response2.getMediaList();
						MsgObj.FileObj files = null;

						// The loop runs accountNum times, the count the reply reports, and each
						// pass replaces files, so only the last entry is returned; a null media
						// list returns status 0 with a null file.
						if (MediaFileInfo != null) {

							for (int i = 0; i < accountNum; i++) {

								String fileId = MediaFileInfo[i].getMediaId();
								boolean isDir = false;

								String dateString = MediaFileInfo[i].getMediaUpdateTime();
								// A new formatter for each entry, with default-time-zone parsing
								// and the same 0 fallback on a parse failure.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modityTime = 0;

								try {
									java.util.Date date = sdf.parse(dateString);
									modityTime = date.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								String createTimeString = MediaFileInfo[i].getMediaCreateTime();
								long createTime = 0;
								try {
									java.util.Date date2 = sdf.parse(createTimeString);
									createTime = date2.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}

								// A name-less, size-less carrier holding only the id and the two
								// times; the exif block below adds image data when present.
								files = new MsgObj.FileObj("", "", isDir, 0.0, modityTime, isDir ? "DWR" : "-WR", false);

								files.setFileId(fileId);
								files.setCreateTime(createTime);

								// Without base exif data the entry carries no image object or MIME
								// type.
								AuCloudJsonUtil.BaseExifInfo baseinfo = MediaFileInfo[i].getBaseExifInfo();
								if (baseinfo != null) {
									String mimeType = baseinfo.getMimeType();
									String mediaWidth = baseinfo.getWidth();
									String mediaHeight = baseinfo.getHeight();
									String mediaOrientation = baseinfo.getOrientation();

									int widthInt = 0;
									int heightInt = 0;

									// A null or empty width stays 0; a numeric string such as
									// "1920" becomes 1920, while a non-numeric one throws
									// NumberFormatException and the whole call returns 999.
									if (mediaWidth != null && ! mediaWidth.equals(""))
										widthInt = Integer.valueOf(mediaWidth);

									if (mediaHeight != null && ! mediaHeight.equals(""))
										heightInt = Integer.valueOf(mediaHeight);

									// The orientation string is passed through unchanged, and the
									// MIME type here comes from the exif data rather than from the
									// file name.
									MsgObj.ImageObj imageObj = new MsgObj.ImageObj(widthInt, heightInt);
									imageObj.setOrientation(mediaOrientation);
									files.setImage(imageObj);
									files.setMimeType(mimeType);

									MyLog.d(getMediaInfo_TAG, "; meida width: " + mediaWidth + "; height: " + mediaHeight + "; mimeType: " + mimeType
											+ "; orientation: " + mediaOrientation);
								}

								MyLog.d(getMediaInfo_TAG, "; meida id: " + fileId + "; modify time: " + modityTime + "; create time: " + createTime);
							}
						}

						MyLog.d(getMediaInfo_TAG, "getMediaInfo:  SUCCESS!!");
						return new AuCloudFileInfoResponse(status, files);

					} else {
						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();
						// API-level failure for the media id, mapped by parseAuErrMsg.
						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
						MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						return new AuCloudFileInfoResponse(status, null);
					}
				} else {
					status = new AuCloudSimplefieldResponse(999, "response is null");
					MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, response is null");
					return new AuCloudFileInfoResponse(status, null);
				}
			} else {
				int errCode = httpResponse.getStatusLine().getStatusCode();
				MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, http response error code: " + errCode);

				// HTTP-level failure for the media id, mapped by parseHttpErrMsg.
				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				return new AuCloudFileInfoResponse(status, null);
			}
		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
			MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
			MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
			MyLog.d(getMediaInfo_TAG, "getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
			return new AuCloudFileInfoResponse(status, null);
		} finally {
			httpOperation.shutDown();
		}
	}
	/********************** end for getMeidaInfo API **********************/

	/********************** for get meida upload state API **********************/
	public AuCloudQuotaInfoResponse getStorageUsage() {

		// Takes no arguments; the quota is read from the upload-status call for the account behind
		// the token.
		String uri = "https://" + HOST_NAME + "/v1/service?"
				+ "method=auone.photoapi.people.getUploadStatus"
				+ "&format=json";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		// Holds the result that each branch builds and returns, including the catch blocks.
		AuCloudQuotaInfoResponse response2 = null;
		AuCloudSimplefieldResponse status = null;

		try {
			HttpResponse response = httpOperation.doGet(uri, headers);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inStream = response.getEntity().getContent();
				if (inStream != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = inStream.read(buffer)) != -1)
						out.write(buffer, 0, len);

					String temp = out.toString("UTF-8");
					Log.d(TAG, "temp: " + temp);

					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					if (stat.equals("ok")) {
						status = new AuCloudSimplefieldResponse(0, "");  // parse successful

						AuCloudJsonUtil.Response response3 = auCloudObject.getResponse();

						// The reply gives total then used, but the constructor below takes used
						// before total, so the order of those two arguments matters.
						long totalSpace = response3.getTotalQuota();
						long usedSpace = response3.getUsedQuota();

						response2 = new AuCloudQuotaInfoResponse(status, usedSpace, totalSpace);
						return response2;

					} else {

						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();

						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
						Log.d(TAG, "getStorageUsage: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						// Every failure path reports 0 used and 0 total, so callers must check the
						// status code to tell a failure apart from an empty quota.
						response2 = new AuCloudQuotaInfoResponse(status, 0, 0);
						return response2;
					}
				} else {
					status = new AuCloudSimplefieldResponse(999, "response is null");
					Log.d(TAG, "getStorageUsage: " + inStream + " ERROR!!, response is null");
					response2 = new AuCloudQuotaInfoResponse(status, 0, 0);
					return response2;
				}
			} else {
				int errCode = response.getStatusLine().getStatusCode();
				Log.d(TAG, "getStorageUsage: ERROR!!, http response error code: " + errCode);

				// HTTP-level failure for the quota request, mapped by parseHttpErrMsg.
				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				response2 = new AuCloudQuotaInfoResponse(status, 0, 0);
				return response2;
			}
		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			Log.d(TAG, "getStorageUsage:  ERROR!!, " + e.getMessage());
			response2 = new AuCloudQuotaInfoResponse(status, 0, 0);
			return response2;
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			Log.d(TAG, "getStorageUsage:  ERROR!!, " + e.getMessage());
			response2 = new AuCloudQuotaInfoResponse(status, 0, 0);
			return response2;
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			Log.d(TAG, "getStorageUsage:  ERROR!!, " + e.getMessage());
			response2 = new AuCloudQuotaInfoResponse(status, 0, 0);
			return response2;
		} finally {
			httpOperation.shutDown();
		}
	}
	/********************** end for get meida upload state API **********************/

	/********************** for create album API **********************/
	public AuCloudFileInfoResponse createAlbum(String albumName) {

		// POST requests go to the bare service path; the method name and parameters travel in the
		// body instead of the query string.
		String uri = "https://" + HOST_NAME + "/v1/service";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;

		try {
			try {
				// The encoded name replaces the argument and is reused in the returned FileObj, so
				// "My Album" comes back as "My+Album". A null name makes encode throw
				// NullPointerException, which the inner catch does not handle, so the outer catch
				// returns 999.
				albumName = URLEncoder.encode(albumName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				MyLog.d(TAG, e.toString());
			}

			// A form-style body, although the Content-Type header still says text/plain.
			String data = "method=" + "auone.photoapi.album.create"
					+ "&format=json"
					+ "&album_name=" + albumName;

			HttpResponse httpResponse = httpOperation.doPost(uri, data, headers);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int buff_length;
					while ((buff_length = is.read(buffer)) != -1)
						out.write(buffer, 0, buff_length);

					String temp = out.toString("UTF-8");
					Log.d(TAG, "temp: " + temp);

					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					if (stat.equals("ok")) {
						status = new AuCloudSimplefieldResponse(0, "");

						// The new album's id is read from the album object in the reply; a missing
						// object throws NullPointerException, which becomes 999.
						String createId = auCloudObject.getResponse().getAlbumObject().getAlbumId();

						// The new album is returned as a directory entry with "DWR" permissions,
						// size 0 and modify time 0.
						MsgObj.FileObj returnFile = new MsgObj.FileObj(albumName, "", true, 0.0, 0L, "DWR", false);
						returnFile.setFileId(createId);

						return new AuCloudFileInfoResponse(status, returnFile);
					} else {
						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();
						// API-level failure for album creation, mapped by parseAuErrMsg.
						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
						Log.d(TAG, "createAlbum: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						return new AuCloudFileInfoResponse(status, null);
					}
				} else {
					status = new AuCloudSimplefieldResponse(999, "response is null");
					Log.d(TAG, "createAlbum: " + is + " ERROR!!, response is null");
					return new AuCloudFileInfoResponse(status, null);

				}
			} else {
				int errCode = httpResponse.getStatusLine().getStatusCode();
				Log.d(TAG, "createAlbum: ERROR!!, http response error code: " + errCode);

				// HTTP-level failure for album creation, mapped by parseHttpErrMsg.
				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
				return new AuCloudFileInfoResponse(status, null);
			}
		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
			return new AuCloudFileInfoResponse(status, null);
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
			return new AuCloudFileInfoResponse(status, null);
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
			return new AuCloudFileInfoResponse(status, null);
		} finally {
			httpOperation.shutDown();
		}
	}
	/********************** end for create album API **********************/

	/********************** for add media API **********************/
	public AuCloudSimplefieldResponse addMedia(String mediaId, String albumId) {

		// Same POST endpoint as createAlbum; only the method name and parameters in the body
		// differ.
		String uri = "https://" + HOST_NAME + "/v1/service";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer " + accessToken);

		HttpOperation httpOperation = new HttpOperation();
		AuCloudSimplefieldResponse status = null;

		try {

			// Both ids go into the body unencoded, so they must already be URL-safe.
			String data = "method=" + "auone.photoapi.album.addMedia"
					+ "&format=json"
					+ "&album_id=" + albumId
					+ "&media_id=" + mediaId;

			HttpResponse httpResponse = httpOperation.doPost(uri, data, headers);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int buff_length;
					while ((buff_length = is.read(buffer)) != -1)
						out.write(buffer, 0, buff_length);

					String temp = out.toString("UTF-8");
					Log.d(TAG, "temp: " + temp);

					AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));

					String stat = auCloudObject.getStat();

					// Success returns only a status, with no object describing the album or the
					// media.
					if (stat.equals("ok")) {
						status = new AuCloudSimplefieldResponse(0, "");
						return status;
					} else {
						int errCode = auCloudObject.getErrorCode();
						String errMsg = auCloudObject.getErrorMessage();
						status = new AuCloudSimplefieldResponse(parseAuErrMsg(errCode), errMsg);
						Log.d(TAG, "addMedia: ERROR!!, error code: " + errCode + "; error message: " + errMsg);
						return status;
					}
				} else {
					// Unlike the earlier methods, this branch and the HTTP-error branch do not
					// return; they set status and fall through to the single return at the end.
					status = new AuCloudSimplefieldResponse(999, "response is null");
					Log.d(TAG, "addMedia: " + is + " ERROR!!, response is null");
				}
			} else {
				int errCode = httpResponse.getStatusLine().getStatusCode();
				Log.d(TAG, "addMedia: ERROR!!, http response error code: " + errCode);

				// HTTP-level failure for adding media, mapped by parseHttpErrMsg.
				status = new AuCloudSimplefieldResponse(parseHttpErrMsg(errCode), "");
			}
		} catch (JSONException e) {
			status = new AuCloudSimplefieldResponse(999, e.getMessage());
			Log.d(TAG, "addMedia:  ERROR!!, " + e.getMessage());
		} catch (IOException e) {
			status = new AuCloudSimplefieldResponse(206, e.getMessage());
			Log.d(TAG, "addMedia:  ERROR!!, " + e.getMessage());
		} catch (Exception e) {
			int errCode = (e instanceof HcOperationException ? 6003 : 999);
			status = new AuCloudSimplefieldResponse(errCode, e.getMessage());
			Log.d(TAG, "addMedia:  ERROR!!, " + e.getMessage());
		} finally {
			httpOperation.shutDown();
		}

		// Every path that reaches this line has set status, whether in the null-stream branch, the
		// HTTP-error branch or a catch block, so the result is never null.
		return status;
	}
	/********************** end for add media API **********************/
}
