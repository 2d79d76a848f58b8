/*
 * Converts Flickr API objects (photosets, photos, comments, users, contacts) into the app's common
 * SNS album, media, comment and user models, and handles the Flickr error code, size list and
 * gallery-provider upkeep around them. Album conversion runs down to per-photo conversion, which
 * builds each cover and list item; comment conversion calls the Flickr people API per author with
 * OAuth credentials read from the stored account. Most converters catch NullPointerException, log
 * it and return null, so callers must expect null results. Video items also open HTTP connections
 * to find a file extension, so they should not run on the main thread.
 */
package com.teltario.socialnetwork.flickr.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.common.MEDIA_TYPE;
import com.teltario.socialnetwork.common.MIME_TYPE;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.flickr.R;
import com.teltario.socialnetwork.flickr.type.FlickrAlbum;
import com.teltario.socialnetwork.flickr.type.FlickrComment;
import com.teltario.socialnetwork.flickr.type.FlickrPhoto;
import com.teltario.socialnetwork.flickr.type.FlickrUser;
import com.teltario.socialnetwork.flickr.type.FlickrVideo;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.contacts.Contact;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.Size;
import com.googlecode.flickrjandroid.photos.comments.Comment;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

public class Utility {

	/**
	 * Returns null when photosets itself is null; a null entry inside is skipped by the collection
	 * helper.
	 */
	public static List<SNSAlbum> translateToStandardFormat_Photosets(Photosets photosets, String userId) {

		List<SNSAlbum> resultList = null;

		try {
			Collection<Photoset> photoset = photosets.getPhotosets();
			resultList = translateToStandardFormat_GetAlbum(photoset, userId);

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat_Photosets(): " + e);
		}

		return resultList;
	}

	public static List<? extends SNSAlbum> translateToStandardFormat_Photoset(Photoset photoset) {

		return translateToStandardFormat_GetAlbum(photoset);
	}

	public static SNSAlbum translateToStandardFormat_Photo(Context context, Photo photo, int userPhotoCount, String userId) {

		SNSAlbum resultAlbum = null;

		try {
			resultAlbum = translateToStandardFormat_GetAlbum(context, photo, userPhotoCount, userId);
		} catch (NullPointerException e) {
			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat_Photosets(): " + e);
		}

		return resultAlbum;
	}

	/**
	 * Positions follow the photoset's list order, so items get 0, 1, 2 and so on. If any photo
	 * fails to convert, the null result makes setPosition throw, which is caught, and the whole
	 * list comes back null rather than partial.
	 */
	public static List<SNSMedia> translateToStandardFormat_SNSPhotoList(Photoset photoset) {

		int index = 0;
		List<SNSMedia> mediaList = null;

		try {

			mediaList = new ArrayList<SNSMedia>();

			for (Photo photo : photoset.getPhotoList()) {

				SNSMedia photoFromAlbum = translateToStandardFormat(photo, photoset.getId(), false);
				photoFromAlbum.setPosition(index++);
				mediaList.add(photoFromAlbum);
			}
		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat_SNSPhotoList(): " + e);
			mediaList = null;
		}

		return mediaList;
	}

	/**
	 * Flickr gives dates in seconds, so both times are multiplied by 1000 into milliseconds:
	 * 1,700,000,000 s becomes 1,700,000,000,000 ms. The cover is always converted as an image,
	 * even for a video primary.
	 */
	public static FlickrAlbum translateToStandardFormat(Photoset photoset, String userId) {

		FlickrAlbum flickrAlbum = null;

		try {

			flickrAlbum = new FlickrAlbum();

			flickrAlbum.setAlbumName(photoset.getTitle());
			flickrAlbum.setAlbumId(photoset.getId());
			flickrAlbum.setAlbumDescription(photoset.getDescription());
			flickrAlbum.setAlbumPhotoCount(photoset.getPhotoCount());
			flickrAlbum.setCover((FlickrPhoto) translateToStandardFormat(photoset.getPrimaryPhoto(), photoset.getId(), true));
			// Fills in a missing owner with the caller's userId so the next line cannot throw;
			// this changes the passed photoset.
			if (photoset.getOwner() == null) {
				User ownerNewOne = new User();
				ownerNewOne.setId(userId);
				photoset.setOwner(ownerNewOne);
			}
			flickrAlbum.setAlbumFromId(photoset.getOwner().getId());
			flickrAlbum.setAlbumLink(photoset.getUrl());
			flickrAlbum.setAlbumCreatedTime(photoset.getDateCreate() * 1000l);
			flickrAlbum.setAlbumUpdatedTime(photoset.getDateUpdate() * 1000l);

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
			flickrAlbum = null;
		}

		return flickrAlbum;
	}

	/**
	 * Builds a synthetic "photostream" album from one photo, which serves as its cover. For userId
	 * "abc" the id is "myPhotostream_abc" and the link is the Flickr photos page followed by the
	 * owner's id.
	 */
	public static FlickrAlbum translateToStandardFormat(Context context, Photo photo, int userPhotoCount, String userId) {

		FlickrAlbum myPhotoStreamAlbum = null;

		try {

			myPhotoStreamAlbum = new FlickrAlbum();

			myPhotoStreamAlbum.setAlbumName(context.getResources().getString(R.string.flickr_photostream));
			myPhotoStreamAlbum.setAlbumId("myPhotostream_" + userId);
			myPhotoStreamAlbum.setAlbumDescription("");
			myPhotoStreamAlbum.setAlbumPhotoCount(userPhotoCount);
			myPhotoStreamAlbum.setCover((FlickrPhoto) translateToStandardFormat(photo, myPhotoStreamAlbum.getAlbumId(), true));
			if (photo.getOwner() == null) {
				User ownerNewOne = new User();
				ownerNewOne.setId(userId);
				photo.setOwner(ownerNewOne);
			}
			myPhotoStreamAlbum.setAlbumFromId(photo.getOwner().getId());
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("http://www.flickr.com/photos/");
			stringBuffer.append(photo.getOwner().getId());
			myPhotoStreamAlbum.setAlbumLink(stringBuffer.toString());
			// Posted and update dates are optional here; when absent, the album times keep the
			// FlickrAlbum defaults.
			if (photo.getDatePosted() != null) {
				myPhotoStreamAlbum.setAlbumCreatedTime(photo.getDatePosted().getTime());
			}
			if (photo.getLastUpdate() != null) {
				myPhotoStreamAlbum.setAlbumUpdatedTime(photo.getLastUpdate().getTime());
			}

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
			myPhotoStreamAlbum = null;
		}

		return myPhotoStreamAlbum;
	}

	/**
	 * Produces a FlickrPhoto for images or covers, and a FlickrVideo for non-cover items whose
	 * media is "video". NullPointerException and FlickrException, such as from getOriginalUrl,
	 * both make it return null.
	 */
	public static SNSMedia translateToStandardFormat(Photo photo, String albumId, boolean cover) {
		SNSMedia FlickrPhoto = null;

		try {

			if (cover || !photo.getMedia().equals("video")) {
				// photo
				FlickrPhoto = new FlickrPhoto();
				FlickrPhoto.setType(MEDIA_TYPE.IMAGE);
				FlickrPhoto.setSourceUrl(photo.getOriginalUrl());
				String mimeType = MIME_TYPE.getMimeType("image/" + photo.getOriginalFormat());
				FlickrPhoto.setMimeType(mimeType);
			} else {
				// video
				FlickrPhoto = new FlickrVideo();

				FlickrPhoto.setType(MEDIA_TYPE.VIDEO);

				// fall back to the original URL when no video URL is available
				if (TextUtils.isEmpty(photo.getVideoURL())) {
					FlickrPhoto.setSourceUrl(photo.getOriginalUrl());
				} else {
					FlickrPhoto.setSourceUrl(photo.getVideoURL());
				}

				String url = photo.getVideoURL(); // Original video url
				try {
					String mimetype = Utility.getMimeType(url);
					mimetype = MIME_TYPE.getMimeType("video/" + mimetype);
					if (mimetype != null) {
						FlickrPhoto.setMimeType(mimetype);
					} else {
						FlickrPhoto.setMimeType("video/*");
					}
					photo.setOriginalFormat(mimetype);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			FlickrPhoto.setAlbumId(albumId);
			FlickrPhoto.setSource(6);
			String photoFromId = photo.getOwner().getId();
			// Falls back to the owner's username when the owner id is empty.
			if (!TextUtils.isEmpty(photoFromId)) {
				FlickrPhoto.setPhotoFromId(photo.getOwner().getId());
			} else {
				FlickrPhoto.setPhotoFromId(photo.getOwner().getUsername());
			}
			FlickrPhoto.setName(photo.getTitle());
			FlickrPhoto.setMediaId(photo.getId());
			FlickrPhoto.setCommentsCount(photo.getComments());
			FlickrPhoto.setThumbnailUrl(photo.getMediumUrl());
			if (photo.getDatePosted() != null)
				FlickrPhoto.setCreatedTime(photo.getDatePosted().getTime());
			if (photo.getLastUpdate() != null)
				FlickrPhoto.setModifiedTime(photo.getLastUpdate().getTime());

			int height = photo.getOriginalHeight();
			int width = photo.getOriginalWidth();

			// A zero in either original dimension counts as unknown, so both are taken from the
			// original Size when one is present; otherwise the zeros are kept.
			if (height == 0 || width == 0) {
				Size dimension = photo.getOriginalSize();
				if (dimension != null) {
					height = dimension.getHeight();
					width = dimension.getWidth();
				}
			}

			FlickrPhoto.setHeight(height);
			FlickrPhoto.setWidth(width);

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
			return null;
		} catch (FlickrException e) {
			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
			return null;
		}

		return FlickrPhoto;
	}

	/**
	 * A comment that fails to convert is still added as a null element. Only a failure of the loop
	 * itself, such as a null list, makes the whole result null.
	 */
	public static List<SNSComment> translateToStandardFormat(Context context, List<Comment> comments) {

		List<SNSComment> commentsList = null;

		try {

			commentsList = new ArrayList<SNSComment>();

			FlickrComment flickrComment;
			for (Comment comment : comments) {
				flickrComment = translateToStandardFormat(context, comment);
				commentsList.add(flickrComment);
			}
		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
			commentsList = null;
		}

		return commentsList;
	}

	/**
	 * Does a blocking people-API call for each comment's author. If that lookup fails, the null
	 * user makes the user converter return null, so commentFrom ends up null but the comment is
	 * still returned.
	 */
	public static FlickrComment translateToStandardFormat(Context context, Comment comment) {

		FlickrComment newComment = null;

		try {

			newComment = new FlickrComment();
			newComment.setCommentId(comment.getId());
			newComment.setCommentCreatedTime(comment.getDateCreate());
			newComment.setCommentMessage(comment.getText());
			newComment.setSourceId(comment.getSourceId());

			User user = getUserFromUserId(context, comment.getAuthor());
			FlickrUser userInfo = translateToStandardFormat(user);
			newComment.setCommentFrom(userInfo);

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
			newComment = null;
		}

		return newComment;
	}

	/**
	 * Users from this path get relation value 2, while contacts get 1; both get source 6.
	 */
	public static FlickrUser translateToStandardFormat(User user) {

		FlickrUser flickrUser = null;

		try {

			flickrUser = new FlickrUser();
			flickrUser.setUserId(user.getId());
			flickrUser.setUserName(user.getUsername());
			flickrUser.setUserImageUrl(user.getBuddyIconUrl());
			flickrUser.setFamily(user.isRevFamily());
			flickrUser.setFriend(user.isRevFriend());
			flickrUser.setContact(user.isRevContact());
			flickrUser.setUserSource(6);
			flickrUser.setMyRelation(2);
			setUserLocation(flickrUser, user.getLocation());

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
			flickrUser = null;
		}

		return flickrUser;
	}

	/**
	 * Never returns null for a non-null collection, but a null contacts argument throws since
	 * nothing here catches it.
	 */
	public static List<SNSUser> translateToStandardFormat(Collection<Contact> contacts) {

		List<SNSUser> userList = new ArrayList<SNSUser>();

		FlickrUser newContact;
		for (Contact contact : contacts) {
			newContact = translateToStandardFormat(contact);
			userList.add(newContact);
		}

		return userList;
	}

	/**
	 * Splits on ", " so "Paris, France" sets city "Paris" and country "France", while "Paris" sets
	 * the city only. A null location throws inside, is caught, and leaves the user with no place.
	 */
	private static void setUserLocation(SNSUser snsUser, String location) {
		try {

			SNSPlace place = new SNSPlace();
			String[] locations = location.split(", ");

			place.setPlaceId("flickrloc-" + location); // Set fake id
			place.setName(location);
			place.setCity(locations[0]);
			if (locations.length > 1) {
				place.setCountry(locations[1]);
			}
			snsUser.setUserCurrentLocation(place);

		} catch (NullPointerException e) {
			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
		}
	}

	/**
	 * Photosets that fail to convert are skipped. Because the result list is created before the
	 * loop, a failure mid-way returns the albums converted so far rather than null.
	 */
	private static List<SNSAlbum> translateToStandardFormat_GetAlbum(Collection<Photoset> photoset, String userId) {

		List<FlickrAlbum> flickrAlbumList = null;
		List<SNSAlbum> SNSAlbumList = null;

		try {

			flickrAlbumList = new ArrayList<FlickrAlbum>();
			SNSAlbumList = new ArrayList<SNSAlbum>();

			for (Photoset tmpEntry : photoset) {

				FlickrAlbum flickrAlbum = translateToStandardFormat(tmpEntry, userId);
				if (flickrAlbum != null) {
					flickrAlbumList.add(flickrAlbum);
					SNSAlbumList.add(flickrAlbum);
				}
			}

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
		}

		return SNSAlbumList;
	}

	/**
	 * Passes an empty userId, so a photoset without an owner gets an owner with an empty id.
	 * Returns null, not an empty list, when conversion fails.
	 */
	private static List<FlickrAlbum> translateToStandardFormat_GetAlbum(Photoset photoset) {

		List<FlickrAlbum> resultList = null;

		FlickrAlbum flickrAlbum = translateToStandardFormat(photoset, "");
		if (flickrAlbum != null) {
			resultList = new ArrayList<FlickrAlbum>();
			resultList.add(flickrAlbum);
		}

		return resultList;
	}

	private static SNSAlbum translateToStandardFormat_GetAlbum(Context context, Photo resultPhoto, int userPhotoCount,
			String userId) {

		FlickrAlbum createdAlbum = null;

		createdAlbum = translateToStandardFormat(context, resultPhoto, userPhotoCount, userId);

		return createdAlbum;
	}

	/**
	 * Every contact is marked as a contact. On a NullPointerException the partly filled user is
	 * still returned, not null.
	 */
	private static FlickrUser translateToStandardFormat(Contact contact) {

		FlickrUser flickrUser = null;

		try {

			flickrUser = new FlickrUser();
			flickrUser.setUserId(contact.getId());
			flickrUser.setUserName(contact.getUsername());
			flickrUser.setFriend(contact.isFriend());
			flickrUser.setFamily(contact.isFamily());
			flickrUser.setContact(true);
			flickrUser.setUserImageUrl(contact.getBuddyIconUrl());
			flickrUser.setUserSource(6);
			flickrUser.setMyRelation(1);
			setUserLocation(flickrUser, contact.getLocation());

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
		}

		return flickrUser;
	}

	/**
	 * Returns null on any failure, including when no authenticated Flickr instance could be built,
	 * since the null instance then throws and is caught.
	 */
	private static User getUserFromUserId(Context context, String userId) {

		User resultUser = null;

		try {

			Flickr f = null;
			f = getFlickrInstance(context);

			resultUser = f.getPeopleInterface().getInfo(userId);

		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
		} catch (IOException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
		} catch (FlickrException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
		} catch (JSONException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
		}

		return resultUser;
	}

	/**
	 * Both the token and the secret must be non-empty; otherwise null is returned and callers must
	 * handle it.
	 */
	private static Flickr getFlickrInstance(Context context) {

		Flickr flickrAuthed = null;
		String[] tokenAndSecret = AccountUtils.getTokenAndSecret(context, "com.teltario.zenui.account.flickr");
		if (tokenAndSecret != null && !TextUtils.isEmpty(tokenAndSecret[0]) && !TextUtils.isEmpty(tokenAndSecret[1])) {
			FlickrHelper helper = FlickrHelper.getInstance();

			flickrAuthed = helper.getFlickrAuthed(tokenAndSecret[0], tokenAndSecret[1]);
		} else {
			Log.d("FlickrEngine", "No oauth token retrieved");
		}

		return flickrAuthed;
	}

	/**
	 * Always throws: code "98" maps to UNAUTHORIZATION and every other code to UNKNOW_ERROR, each
	 * carrying Flickr's message.
	 */
	public static void apiErrorHandler(FlickrException e) throws SNSException {

		if (e.getErrorCode().equals("98")) {

			// Token invalid
			throw new SNSException(ERROR_CODE.UNAUTHORIZATION, e.getErrorMessage());
		} else {

			// Other Error
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getErrorMessage());
		}
	}

	/**
	 * For videos, the last size in the collection's iteration order is taken as the video source,
	 * so sizes must hold at least one entry. The extension found from that URL, e.g. "mp4",
	 * becomes the photo's original format.
	 */
	public static void configureSizes(Collection<Size> sizes, Photo photo) {
		try {

			photo.setSizes(sizes);

			if (photo.getMedia().equals("video")) {

				Object[] tempSizesArray = sizes.toArray();

				Size tempVideoSize = (Size) tempSizesArray[sizes.size() - 1];
				photo.setVideoURL(tempVideoSize.getSource());
				String url = photo.getVideoURL(); // Original video url
				try {
					String mimetype = Utility.getMimeType(url);
					photo.setOriginalFormat(mimetype);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (NullPointerException e) {

			e.printStackTrace();
			LogUtils.e("Flickr", "configureSizes(): " + e);
		}
	}

	/**
	 * Returns the text after the first dot of the final URL's segment running from "fn=" to
	 * "&bt=": for "...?fn=clip.mp4&bt=..." the segment is "fn=clip.mp4" and the result is "mp4".
	 * If either marker is missing, the substring call throws, the error is caught, and "*" is
	 * returned.
	 */
	public static String getMimeType(String seq) throws MalformedURLException, IOException {

		URL tempurl;
		URLConnection url;
		String temp;
		String mimetype = "*";
		try {
			 tempurl = new URL(seq);

			// For non-https addresses, one connection is opened and getDate forces the request.
			// getURL then reports the address reached after any followed redirects, and a second
			// connection is opened to that address.
			if (!seq.startsWith("https://")) {
				url = tempurl.openConnection();
				url.getDate();
				tempurl = url.getURL();
			}

			url = tempurl.openConnection();
			url.getDate();
			temp = url.getURL().toString();

			int start = temp.indexOf("fn=");

			int end = temp.indexOf("&bt=");

			String str = temp.substring(start, end);

			int idx = str.indexOf(".");

			mimetype = str.substring(idx + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mimetype;
	}
	
	/**
	 * Keeps the gallery provider's row for this account type matching the login state. A login
	 * with no row inserts the account type and name; a logout with a row deletes the matching
	 * rows; matching states change nothing.
	 */
	public static void syncGalleryDB(Context context, boolean isLogin, Account account){
		
		final Uri uri = Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
		final String where = "cloud_type = ?";
		final String[] whereArgs = new String[]{"com.teltario.zenui.account.flickr"};
		
		boolean isGalleryExist = false;
		Cursor cursor = null;
		
		final ContentResolver cr = context.getContentResolver();
		
		try {
			// The cursor is only used for its row count and is closed in the finally block, even
			// if the query throws.
			cursor = cr.query(uri, null, where, whereArgs, null);
			if(cursor != null && cursor.getCount() > 0){
				isGalleryExist = true;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		LogUtils.d("Flickr", "is Login ? " + isLogin + " | is Gallery Exist ? " + isGalleryExist);
		
		if(isLogin != isGalleryExist){
			try {
				if(isGalleryExist){
					cr.delete(uri, where, whereArgs);
				} else {
					// Without an account there is nothing to insert, so the mismatch is only
					// logged and will be seen again on the next call.
					if(account != null) {
						final ContentValues cv = new ContentValues();
						cv.put("cloud_type", account.type);
						cv.put("account_name", account.name);
						
						cr.insert(uri, cv);
					} else {
						LogUtils.d("Flickr", "Flickr account is null but SNS is login state...");
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
	}

}
