package com.teltario.socialnetwork.googleplus;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.socialnetwork.GooglePlusEngineInterface;
import com.teltario.socialnetwork.common.HTTP_STATUS_CODES;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.googleplus.account.AccountSet;
import com.teltario.socialnetwork.googleplus.constants.ALBUM_TYPE;
import com.teltario.socialnetwork.googleplus.constants.GOOGLE_CONSTANTS;
import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.GeorssWhere;
import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleAlbums;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleComments;
import com.teltario.socialnetwork.googleplus.type.collection.GooglePhotos;
import com.teltario.socialnetwork.googleplus.type.common.PicasaAlbum;
import com.teltario.socialnetwork.googleplus.type.common.PicasaUser;
import com.teltario.socialnetwork.googleplus.type.google.GoogleAlbum;
import com.teltario.socialnetwork.googleplus.type.google.GoogleComment;
import com.teltario.socialnetwork.googleplus.type.google.GooglePhoto;
import com.teltario.socialnetwork.googleplus.ui.GoogleLoginActivity;
import com.teltario.socialnetwork.googleplus.util.Utility;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.google.android.gms.plus.PlusClient;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Google+ photo engine. Albums, photos and comments go through the Picasa Web Albums GData API,
 * version 2, with an OAuth token in the Authorization header. The profile comes from PlusClient.
 * The network methods block on HttpURLConnection, which Android does not allow on the main thread.
 * Failures come back as null, false or an empty list rather than as thrown exceptions.
 */
public class GooglePlusApi implements GooglePlusEngineInterface {
	
	// ===========================================================
	// Fields
	// ===========================================================
	private static final String TAG = GooglePlusApi.class.getSimpleName();
	
	private final Context mContext;
	private static volatile GooglePlusApi mGooglePlusApi = null;

	// ===========================================================
	// Constructors
	// ===========================================================
	public static synchronized GooglePlusApi getInstance(Context context) {
		// This lazily creates one instance per process. Only the Context from the first call is
		// kept, and later Context arguments are ignored.
		LogUtils.i("GooglePlus", "<API> getInstance()");
		
		if(mGooglePlusApi == null) {
			mGooglePlusApi = new GooglePlusApi(context);
		}
		return mGooglePlusApi;
	}
	
	// ===========================================================
	// Private Constructor
	// ===========================================================
	private GooglePlusApi(Context context) {
		mGooglePlusApi = this;
		
		mContext = context;
		
		AccountSet.get(mContext);	// Initialize the account set
	}
	
	// ===========================================================
	// Private HttpURLConnection operations
	// ===========================================================
	private boolean addCommentHttpOperation(String authToken, String userId, String albumId, String photoId, String newComment) {
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(System.getProperty("host.picasaweb.google.com", "https://picasaweb.google.com") + "/data/feed/api/user/" + userId + "/albumid/" + albumId + "/photoid/" + photoId);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true); // Set if connection for output is required
			conn.setDoInput(true); // Set if connection for input is required
			conn.setRequestProperty("GData-Version", "2");
			conn.setRequestProperty("Authorization", "OAuth " + authToken);
			conn.setRequestProperty("Content-type", "application/atom+xml; charset=UTF-8");

			DataOutputStream oStream = new DataOutputStream(conn.getOutputStream());
			oStream.writeBytes("<entry xmlns='http://www.w3.org/2005/Atom'>\r\n");
			oStream.writeBytes("  <content>");
			// Escape the comment so it cannot break or alter the XML entry
			byte[] contentBytes = TextUtils.htmlEncode(newComment).getBytes();
			oStream.write(contentBytes);
			oStream.writeBytes("</content>\r\n");
			oStream.writeBytes("  <category scheme='http://schemas.google.com/g/2005#kind'\r\n");
			oStream.writeBytes("    term='http://schemas.google.com/photos/2007#comment'/>\r\n");
			oStream.writeBytes("</entry>\r\n");
			// The entry has to be fully written and closed before the response is read.
			oStream.flush();
			oStream.close();
			
			// The body is read and logged before the status code is taken. Only 201 counts as
			// success, and any exception gives false.
			String httpResponse = Utility.readHttpResponse(conn);
			LogUtils.i("GooglePlus", "(Http response) Add comment: " + httpResponse);
			
			int response = conn.getResponseCode();
			if(response == 201) {
				return true;				
			} else {
				return false;
			}
	
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (MalformedURLException e) {
			LogUtils.e("GooglePlus", "addCommentHttpOperation(): " + e);
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			LogUtils.e("GooglePlus", "addCommentHttpOperation(): " + e);
			e.printStackTrace();
			return false;
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}
	// ===========================================================
	// Public Methods
	// ===========================================================
	/*
	 * Photo: Comments
	 * Add a new comment to a photo's comment thread.
	 */
	@Override
	public boolean addPhotoComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> addPhotoComments()");
		
		// Every early exit and any NullPointerException leave this false.
		boolean success = false;	// DEFAULT
		
		try {
			// Extract params
			String userId = param.getUserId();
			String albumId = param.getAlbumId();
			String photoId = null;
			String authToken = AccountSet.get(mContext).getAuthToken(param.getAccountId());
			
			// Check authToken
			if(authToken == null) {
				return success;
				
			} else {
				// Set photoId
				if(param.getIdType() == 6) {
					// Only id type 6 supplies a photo id. Any other type leaves photoId null, and
					// the call returns false.
					photoId = param.getId();
				}
				
				// Check the three IDs
				if(userId == null && albumId == null) {
					return success;
				}
				if(photoId == null) {
					return success;
				}
				
				// Correct albumId if it's PHOTOS_FROM_POSTS
				if(albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString())) {
					// An album id containing PHOTOS_FROM_POSTS names the merged album, which is
					// not one server album. The request uses the id from getSpecialAlbumId
					// instead.
					albumId = param.getSpecialAlbumId();
				}
				
				success = addCommentHttpOperation(authToken, userId, albumId, photoId, param.getMessage());
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/*
	 * Stream: Comments
	 * Add a new comment to a stream post's comment thread.
	 */
	@Override
	public boolean addStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> addStreamComments()");
		
		return false;
	}

	/*
	 * Photo: Places
	 * Share a check-in at a location.
	 */
	@Override
	public String checkin(CheckinParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> checkin()");
		
		return null;
	}

	/*
	 * Photo: Albums
	 * List albums from a user
	 */
	@Override
	public List<? extends SNSAlbum> getAlbums(PhotoParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> getAlbums()");
		
		List<PicasaAlbum> picasaAlbums = null;	// DEFAULT: null
		
		try {
			
			// Check authToken
			String authToken = AccountSet.get(mContext).getAuthToken(param.getAccountId());
			if(authToken == null) {
				LogUtils.e("GooglePlus", "getAlbums(): authToken is null");
				return picasaAlbums;
			}
			
			String userId = null;
			String albumId = null;
			
    		int type = param.getIdType();
    		// For type 1, id is the album id (null means all albums) and id2 is the user id. For
    		// type 8, id is the user id and all albums are returned. Any other type returns null.
    		switch(type) {
				case 1:
					albumId = param.getId();	// DEFAULT: If specify to NULL, get all albums. Otherwise get specific album.
					userId = param.getId2();
					break;

				case 8:
					userId = param.getId();
					break;
    		
				default:
					return picasaAlbums;
    		}
			
			picasaAlbums = getAlbumsFromNet(userId, authToken, albumId);	// DEFAULT: null
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return picasaAlbums;
	}
	
	/**
	 * Get all albums from a user's Google+ account (GET)
	 * 
	 * @param userId		UserId/ProfileId to specify the account
	 * @param authToken		AuthToken with authorization to access the account
	 * @param albumId		AlbumId of the single album to return, or null for all albums
	 * 
	 * @return List of PicasaAlbum
	 * @throws SNSException
	 */
	private List<PicasaAlbum> getAlbumsFromNet(String userId, String authToken, String albumId) throws SNSException {
		try {
			// Prepare URLConnection
			URL url = new URL(System.getProperty("host.picasaweb.google.com", "https://picasaweb.google.com") + "/data/feed/api/user/" + userId + "?imgmax=1600u&thumbsize=512u");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("GData-Version", "2");
			conn.setRequestProperty("Authorization", "OAuth " + authToken);
			// Only reads are bounded, at 10 000 ms; connecting uses the platform default.
			conn.setReadTimeout(10000);	// Avoid waiting forever

			Utility.httpStatusCheck("getAlbums", conn, HTTP_STATUS_CODES.OK);

			GoogleAlbums googleAlbums = parseXML_Albums(userId, conn.getInputStream());
			
			if(googleAlbums != null) {
				List<PicasaAlbum> picasaAlbums = Utility.translate_GoogleAlbumsToSNSAlbumList(googleAlbums);

				// Check if specify specific album...
				if(albumId != null) {
					List<PicasaAlbum> matchAlbums = null;	// Stays null if no album matches
					// Check if match albumId
					for(PicasaAlbum picasaAlbum : picasaAlbums) {
						String picasaAlbumId = picasaAlbum.getAlbumId();
						if(picasaAlbumId.equals(albumId)) {
							matchAlbums = new ArrayList<PicasaAlbum>();
							matchAlbums.add(picasaAlbum);
						}
					}
					picasaAlbums = matchAlbums;
				}
				
				return picasaAlbums;
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			LogUtils.e("GooglePlus", "getAlbumsFromNet(): " + e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.e("GooglePlus", "getAlbumsFromNet(): " + e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Get all comments from a photo of the user's Google+ account (GET)
	 * 
	 * @param userId		Id/ProfileId to specify the account
	 * @param authToken		AuthToken with authorization to access the account
	 * @param albumId		AlbumId to specify the album
	 * @param photoId		PhotoId to specify the photo
	 * 
	 * @return List of GoogleComments ({@link GoogleComments})
	 * @throws SNSException
	 */
	private GoogleComments getCommentsFromNet(String userId, String authToken, String albumId, String photoId) throws SNSException {
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(System.getProperty("host.picasaweb.google.com", "https://picasaweb.google.com") + "/data/feed/api/user/" + userId + "/albumid/" + albumId + "/photoid/" + photoId + "?kind=comment");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("GData-Version", "2");
			conn.setRequestProperty("Authorization", "OAuth " + authToken);
			conn.setReadTimeout(10000);	// Avoid waiting forever

			Utility.httpStatusCheck("getComments", conn, HTTP_STATUS_CODES.OK);
	
			GoogleComments googleComments = parseXML_Comments(conn.getInputStream());
			
			return googleComments;
	
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/*
	 * TODO: Check if getFriendList() is needed
	 * Photo: Friends
	 * List friends from a user 
	 */
	@Override
	public List<SNSUser> getFriendList() throws SNSException {
		LogUtils.i("GooglePlus", "<API> getFriendList()");
		
		return null;
	}
	
	/**
	 * This interface is used to get Account Information.
	 */
	@Override
	public SNSUser getMyProfile(String accountId) throws SNSException {
		LogUtils.i("GooglePlus", "<API> getMyProfile()");
		PicasaUser myProfile = null;

		// Any exception, including one from getPlusClient or the translation, leaves the result
		// null.
		try {
			AccountSet accountset = AccountSet.get(mContext);

			// Get PlusClient
			PlusClient plusClient = accountset.getPlusClient(accountId);

			myProfile = Utility.translate_PersonToPicasaUser(plusClient);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return myProfile;
	}

	/*
	 * TODO: Check if getNotifications() is needed
	 * Photo: Notifications
	 * List notifications belonging to or linked to a user. e.g. user A likes user B's photo
	 */
	@Override
	public HashMap<String, Object> getNotifications() throws SNSException {
		LogUtils.i("GooglePlus", "<API> getNotifications()");
		
		return null;
	}

	/*
	 * Photo: Comments
	 * List all comments of a photo.
	 */
	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> getPhotoComments()");
		
		// This starts as an empty list, so every early return gives an empty list rather than
		// null. On success it is replaced by the translated list.
		List<SNSComment> snsComments = new ArrayList<SNSComment>();
		
		try {
			String userId = null;
			String photoId = null;
			
			String albumId = null;
			String authToken = null;
			GoogleComments googleComments = null;
			
			// Only id type 6 is handled. getUserId gives the owner, getId the photo and getAlbumId
			// the album.
			if(param.getIdType() == 6) {
				userId = param.getUserId();
				photoId = param.getId();
			} else {
				return snsComments;
			}
			
			authToken = AccountSet.get(mContext).getAuthToken(param.getAccountId());
			albumId = param.getAlbumId();
			
			// Params check
			if(userId == null || albumId == null || photoId == null || authToken == null) {
				LogUtils.e("GooglePlus", "getPhotoComments(): CommentParameters is invalid.");
				return snsComments;
			}
			
			// Correct if albumId is from posts
			if(albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString())) {
				// Same correction as in addPhotoComments: the merged album id is replaced by the
				// special album id.
				albumId = param.getSpecialAlbumId();
			}
			
			googleComments = getCommentsFromNet(userId, authToken, albumId, photoId);	// DEFAULT: null
			
			snsComments = Utility.translate_GoogleCommentsToSNSCommentList(googleComments);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return snsComments;
	}

	/*
	 * Photo: Photos
	 * List photos from a photo album.
	 */
	@Override
	public List<SNSMedia> getPhotos(PhotoParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> getPhotos()");
		
		try {
			// Only id type 1 is handled. getId gives the album id and getId2 the user id; other
			// types return null.
			if(param.getIdType() == 1) {
				String userId = param.getId2();
				String albumId = param.getId();
				String authToken = AccountSet.get(mContext).getAuthToken(param.getAccountId());
				
				// Params check
				if(userId == null || albumId == null || authToken == null) {
					LogUtils.e("GooglePlus", "getPhotos(): PhotoParameters is invalid.");
					return null;
				}
				
				// First check if it is the photos from Buzz type
				if(albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString())) {
					// Type: "PhotosFromPosts"
					GooglePhotos buzzAlbumPhotos = getMultipleAlbumPhotos(userId, authToken);
					return Utility.translate_GooglePhotosToSNSPhotoList(userId, buzzAlbumPhotos);
					
				} else {	// Ordinary album
					// Pages are translated in order and concatenated into one list.
					List<GooglePhotos> googlePhotosPages = getPhotosFromNet(userId, albumId, authToken);
					List<SNSMedia> snsMediaList = new ArrayList<SNSMedia>();
					for(int i = 0; i < googlePhotosPages.size(); i++) {
						List<SNSMedia> snsMedias = Utility.translate_GooglePhotosToSNSPhotoList(userId, googlePhotosPages.get(i));
						snsMediaList.addAll(snsMedias);
					}
					return snsMediaList;
				}
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Get all photos from an album belonging to a Google+ user (GET) 
	 * 
	 * @param userId		UserId/ProfileId to specify the account
	 * @param albumId		AlbumId to specify the album
	 * @param authToken		AuthToken with authorization to access the account
	 * 
	 * @return List of GooglePhotos
	 * @throws SNSException
	 */
	private List<GooglePhotos> getPhotosFromNet(String userId, String albumId, String authToken) throws SNSException {
		// Prepare List
		List<GooglePhotos> googlePhotosList = new ArrayList<GooglePhotos>();
		int startIndex = 1;
		int index = 0;
		int photosize = 0;
		// Fetch pages until an empty one is returned
		do{
			// Pages are requested with max-results=500 and start-index counting from 1, so
			// start-index grows by the size of each page. For pages of 500, 500 and 0 photos the
			// requests use start-index 1, 501 and 1001, and the empty third page ends the loop
			// with two pages kept.
			GooglePhotos googlePhotos = getPhotosFromNet(userId, albumId, authToken,startIndex);
			photosize = googlePhotos.getPhotos().size();
			if(photosize == 0){
				break;
			}
			startIndex = startIndex + photosize;
			
			googlePhotosList.add(googlePhotos);
			index++;
		}while(true);

		return googlePhotosList;
	}
	
	
	private GooglePhotos getPhotosFromNet(String userId, String albumId, String authToken,int startIndex) throws SNSException {
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(System.getProperty("host.picasaweb.google.com", "https://picasaweb.google.com") + "/data/feed/api/user/" + userId + "/albumid/" + albumId + "?imgmax=1600u&thumbsize=512u&max-results=500&" + String.format("start-index=%d", startIndex));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("GData-Version", "2");
			conn.setRequestProperty("Authorization", "OAuth " + authToken);
			conn.setReadTimeout(10000);	// Avoid waiting forever
			
			Utility.httpStatusCheck("getPhotos", conn, HTTP_STATUS_CODES.OK);
			
			// Start parsing XML by using InputStream
			GooglePhotos googlePhotos = parseXML_Photos(conn.getInputStream());
			
			return googlePhotos;
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			LogUtils.e("GooglePlus", "getPhotosFromNet(): " + e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.e("GooglePlus", "getPhotosFromNet(): " + e);
			e.printStackTrace();
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	/**
	 * Get all photos form the "Photos from posts" album from multiple buzz albums belonging to the user.<br><br>
	 * This method combines photos from all "BUZZ" type albums into one.
	 * 
	 * @param userId		UserId/ProfileId to specify the account
	 * @param authToken		AuthToken with authorization to access the account
	 * 
	 * @return The combined GooglePhotos instance
	 * @throws SNSException
	 */
	private GooglePhotos getMultipleAlbumPhotos(String userId, String authToken) throws SNSException {
		GooglePhotos googlePhotos = null;
		
		List<PicasaAlbum> picasaAlbums = getAlbumsFromNet(userId, authToken, null);
		
		try {
			// Get buzz albums
			PicasaAlbum buzzAlbumInfo = null;
			// The first album of type BUZZ in the list is the source of the BUZZ album ids to
			// combine.
			for(PicasaAlbum picasaAlbum : picasaAlbums) {	
				String albumType = picasaAlbum.getAlbumType();
				if(albumType.equals(ALBUM_TYPE.BUZZ.getContent())) {
					buzzAlbumInfo = picasaAlbum;
					break;
				}
			}
			
			String mergedAlbumId = Utility.getBuzzAlbumId(userId);
			
			List<String> buzzAlbumIds = buzzAlbumInfo.getBuzzAlbumIds();
			// Each BUZZ album is fetched from start-index 1 only, so at most 500 photos per album
			// are combined. The first album's header is reused for the result, with its album id
			// replaced by the merged id.
			googlePhotos = getPhotosFromNet(userId, buzzAlbumIds.get(0), authToken,1);
			googlePhotos.getAlbumBasicInfo().setAlbumId(mergedAlbumId);
			for(int i = 1; i < buzzAlbumIds.size(); i++) {
				GooglePhotos buzzPhotos = getPhotosFromNet(userId, buzzAlbumIds.get(i), authToken,1);
				googlePhotos.getPhotos().addAll(buzzPhotos.getPhotos());
			}
			
			// Sequence numbers are redone across the combined list, because each fetched page
			// numbered its photos from 0. With BUZZ albums of 3 and 2 photos the result runs from
			// 0 to 4, and every photo carries the merged album id.
			int i = 0;
			for(GooglePhoto photo : googlePhotos.getPhotos()) {
				photo.setSequenceNum(i++);
				photo.setAlbumId(mergedAlbumId);
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return googlePhotos;
	}

	/*
	 * TODO: Check if getPhotoTags() is needed
	 * Photo: Tags
	 * List photo tags belonging user
	 */
	@Override
	public List<SNSPhotoTag> getPhotoTags(PhotoParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> getPhotoTags()");
		
		return new ArrayList<SNSPhotoTag>();
	}

	/*
	 * TODO: Check if getStream() is needed
	 * Stream: Post
	 * List stream posts from user 
	 */
	@Override
	public HashMap<String, Object> getStream(StreamParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> getStream()");
		
		return null;
	}

	/*
	 * TODO: Check if getStreamComments() is needed
	 * Stream: Comments
	 * Get comments from a stream post. 
	 */
	@Override
	public List<SNSComment> getStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> getStreamComments()");
		
		return null;
	}

	/*
	 * TODO: Check if getUserList() is needed
	 * Photo: Users
	 * List Users
	 */
	@Override
	public List<SNSUser> getUserList(UserParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> getUserList()");
		
		return null;
	}

	/*
	 * Check user login status by ID or account_name
	 */
	@Override
	public boolean isLogin(String ID) {
		LogUtils.i("GooglePlus", "<API> isLogin()");
		
		// A purely numeric ID is taken as a user id and mapped to an account name. Anything else
		// is used as the account name itself.
		boolean isUserID = Utility.isNum(ID);
		
		AccountSet as = AccountSet.get(mContext);
		
		boolean isLogin;
		
		if(isUserID) {
			isLogin = as.isAccountAuthorizeByID(ID);
		} else {
			isLogin = as.isAccountAuthorizeByName(ID);
		}
		
		Account account = null;
		String accountName = null;
		if(isUserID) {
			accountName = as.getNameByID(ID);
		} else {
			accountName = ID;
		}

		// Being authorized in the account set is not enough. The name must resolve and a
		// "com.google" account of that name must exist on the device, or isLogin becomes false.
		if(isLogin) {
			if(TextUtils.isEmpty(accountName)) {
				isLogin = false;
			} else {
				account = AccountUtils.getAccountByName(mContext, "com.google", accountName);
				
				if(account == null) {
					isLogin = false;
				}
			}
		}
		LogUtils.d(TAG, " is Login : "  + isLogin);
		
		// Fake account if account is null
		if(account == null) {
			// android.accounts.Account rejects an empty name, so a placeholder name is used when
			// no account name is known.
			if(TextUtils.isEmpty(accountName)) {
				accountName = "fake_for_syncgalleryDB";
			}
			account = new Account(accountName, "com.google");
		}
		// The gallery sync runs on every check, logged in or not, with the real device account
		// when one was found.
		Utility.syncGalleryDB(mContext, isLogin, account);
		
		return isLogin;
	}
	
	public boolean isLoginByName(String accountName) {
		LogUtils.i("GooglePlus", "<API> isLoginByName()");
		
		AccountSet as = AccountSet.get(mContext);
		return as.isAccountAuthorizeByName(accountName);
	}

	public String getAccountIDByUnknowID(String unknowID) {
		LogUtils.i("GooglePlus", "<API> getAccountIDByUnknowID()");
		
		String accountName = unknowID;
		
		boolean isUserID = Utility.isNum(unknowID);
		
		// Non-numeric input is returned unchanged as the account name. A numeric id is looked up
		// in the account set.
		if(isUserID) {
			AccountSet as = AccountSet.get(mContext);
			accountName = as.getNameByID(unknowID);
		}
		
		return accountName;
	}

	/*
	 * Photo: Likes
	 * Like or unlike a photo comment on behalf of a user.
	 */
	@Override
	public boolean likeComments(LikeParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> likeComments()");
		
		return false;
	}

	/*
	 * Photo: Likes
	 * List a user's previous liked photos or like a photo on behalf of a user.
	 */
	@Override
	public boolean likePhotos(LikeParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> likePhotos()");
		
		return false;
	}

	/*
	 * Stream: Likes
	 * List a user's liked stream posts or like/unlike a stream post.
	 */
	@Override
	public boolean likeStream(LikeParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> likeStream()");
		
		return false;
	}

	/*
	 * Login
	 */
	@Override
	public void login(String accountName, LoginListener loginListener) {
		LogUtils.i("GooglePlus", "<API> login()");
		
		// An account that is already authorized is reported through onLoginFail, and no activity
		// is started.
		if(isLoginByName(accountName)) {
			LogUtils.d(TAG, "Google Plus is already login!");
			if (loginListener != null) {
				loginListener.onLoginFail(7, 57604, "");
			}
			return;
		}
		
		if(Utility.isGMSInstalled(mContext)) {
			if(Utility.isGMSEnable(mContext)) {
				LogUtils.debug("GooglePlus",  "**Start login activity with account:" + accountName);
				// The listener cannot travel in the Intent, so it is handed to GoogleLoginActivity
				// through a static setter before the activity starts.
				GoogleLoginActivity.setLoginListener(loginListener);
				
				Intent intent = new Intent(mContext, GoogleLoginActivity.class);
				// mContext need not be an Activity, and starting an activity from such a context
				// requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK drops any activities already in that
				// task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("key.google.account.name", accountName);	// Pass account name
				intent.putExtra("PID", android.os.Process.myPid());
				mContext.startActivity(intent);
				
			} else {
				// Open the GMS details setting view when the service is disabled
				Utility.showGMSDetails(mContext);
				if (loginListener != null) {
					loginListener.onLoginFail(7, 57603, "GMS disable error");
				}
			}
		} else {
			if (loginListener != null) {
				loginListener.onLoginFail(7, 57603, "GMS not install error");
			}
		}
	}

	/*
	 * Logout
	 */
	@Override
	public void logout(String accountName) {
		LogUtils.i("GooglePlus", "<API> logout()");
		
		// isLogin runs first, so the gallery sync sees the account while it is still in the
		// account set. The account is removed only afterwards.
		isLogin(accountName);
		AccountSet as = AccountSet.get(mContext);
		as.removeByName(accountName);
	}

	/*
	 * Place
	 * List places near the location of a user.
	 */
	@Override
	public List<SNSPlace> nearPlace(PlaceParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> nearPlace()");
		
		return null;
	}

	// ===========================================================
	// Private
	// ===========================================================
	/**
	 * Parse an XML input stream to a GoogleAlbums object
	 * 
	 * @param inputStream	InputStream of XML from Picasa server
	 * @return
	 */
	private GoogleAlbums parseXML_Albums(String userId, InputStream inputStream) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			
			// Create an XML document from the InputStream 
			Document doc = null;
			try {
				// A read failure leaves doc null, so parsing ends in the NullPointerException
				// handler and the method returns null.
				doc = dBuilder.parse(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Collection<GoogleAlbum> albumCollection = new ArrayList<GoogleAlbum>();
			Collection<GoogleAlbum> postAlbumCollection = new ArrayList<GoogleAlbum>();
			Collection<GoogleAlbum> finalAlbumCollection = new ArrayList<GoogleAlbum>();
	
			Element rootElement = doc.getDocumentElement();
			UserSpaceInfo userSpaceInfo = new UserSpaceInfo(rootElement);
			GoogleAlbums googleAlbums = new GoogleAlbums();
			googleAlbums.setUserSpaceInfo(userSpaceInfo);
			
			// Fetch all albums' information
			NodeList entryNodes = rootElement.getElementsByTagName("entry");
			for(int i = 0; i < entryNodes.getLength(); i++){
				GoogleAlbum googleAlbum = new GoogleAlbum((Element) entryNodes.item(i));
				
				// BUZZ albums are set aside and merged into one "Photos from posts" album, which
				// is placed ahead of all other albums. The rest keep their feed order.
				if(googleAlbum.getAlbumBasicInfo().getAlbumType() == ALBUM_TYPE.BUZZ) {
					postAlbumCollection.add(googleAlbum);
				} else {
					albumCollection.add(googleAlbum);
				}
			}
			
			if(postAlbumCollection.size() > 0) {
				// Merge into one "Photos from posts" album
				GoogleAlbum albumFromPost = Utility.mergeAlbums(userId, postAlbumCollection, "Photos from posts");
				finalAlbumCollection.add(albumFromPost);
			}
			finalAlbumCollection.addAll(albumCollection);
			
			// Set sequence numbers
			int position = 0;
			// Numbers are given after the merge. With 2 BUZZ and 3 other albums, the merged album
			// gets 0 and the others get 1 to 3.
			for(GoogleAlbum googleAlbum : finalAlbumCollection) {
				googleAlbum.setSequenceNum(position++);
			}
			
			googleAlbums.setAlbums(finalAlbumCollection);
			
			return googleAlbums;
		
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			LogUtils.e("GooglePlus", "parseXML_Albums(): " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			LogUtils.e("GooglePlus", "parseXML_Albums(): " + e);
			e.printStackTrace();
		}
		
		return null;
	}	
	
	private GoogleComments parseXML_Comments(InputStream inputStream) {
		/*
		 * DocumentBuilder - Parse the XML data
		 */
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// Create an XML document from the InputStream
			Document doc = dBuilder.parse(inputStream);
			
			Element rootElement = doc.getDocumentElement();
			UserSpaceInfo userSpaceInfo = new UserSpaceInfo(rootElement);
	
			Collection<GoogleComment> comments = new ArrayList<GoogleComment>();
			// Fetch all comments' information
			NodeList entryNodeList = rootElement.getElementsByTagName("entry");
			for(int i = 0; i < entryNodeList.getLength(); i++){
				Element entryElement = (Element) entryNodeList.item(i);
				GoogleComment googleComment = new GoogleComment(entryElement);
				comments.add(googleComment);
			}
			
			GoogleComments googleComment = new GoogleComments(userSpaceInfo, comments);
			
			return googleComment;
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.e("GooglePlus", "parseXML_Comments(): " + e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			LogUtils.e("GooglePlus", "parseXML_Comments(): " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			LogUtils.e("GooglePlus", "parseXML_Comments(): " + e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	private GooglePhotos parseXML_Photos(InputStream inputStream) {
		/**
		 * DocumentBuilder - Parse the XML data
		 */
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			
			// Create an XML document from the InputStream
			Document doc = dBuilder.parse(inputStream);
	
			Element rootElement = doc.getDocumentElement();
			AlbumBasicInfo albumBasicInfo = new AlbumBasicInfo(rootElement);
			
			GeorssWhere georssWhere = null;		// DEFAULT: If not found in XML response, set it null.
			// The factory is not namespace-aware by default, so a prefixed name like
			// "georss:where" matches as a literal tag name. Only the first match is used, and none
			// leaves georssWhere null.
			NodeList tempNodeList = rootElement.getElementsByTagName("georss:where");
			if(tempNodeList.getLength() > 0) {
				georssWhere = new GeorssWhere((Element) tempNodeList.item(0));
			}
			
			// Other element tags
			boolean gphotoAllowPrints = false;		// DEFAULT
			String booleanStr = Utility.getXmlElementString(rootElement, "gphoto:allowPrints");
			// Only the exact text "true" sets the flag. A missing element or any other value
			// leaves it false.
			if(booleanStr != null) {
				if(booleanStr.equals("true")) {
					gphotoAllowPrints = true;
				} else {
					gphotoAllowPrints = false;
				}
			}
			
			boolean gphotoAllowDownloads = false;	// DEFAULT
			booleanStr = Utility.getXmlElementString(rootElement, "gphoto:allowDownloads");
			if(booleanStr != null) {
				if(booleanStr.equals("true")) {
					gphotoAllowDownloads = true;
				} else {
					gphotoAllowDownloads = false;
				}
			}
	
			Collection<GooglePhoto> photos = new ArrayList<GooglePhoto>();
			// Fetch all photos' information
			NodeList entryNodeList = rootElement.getElementsByTagName("entry");
			for(int i = 0; i < entryNodeList.getLength(); i++){
				Element entryElement = (Element) entryNodeList.item(i);
				GooglePhoto googlePhoto = new GooglePhoto(entryElement);
				
				// Numbering restarts at 0 on every page, so the pages of one album repeat sequence
				// numbers.
				googlePhoto.setSequenceNum(i);
				
				photos.add(googlePhoto);
			}
			
			GooglePhotos googlePhotos = new GooglePhotos();
			googlePhotos.setAlbumBasicInfo(albumBasicInfo);
			googlePhotos.setGeorssWhere(georssWhere);
			googlePhotos.setGphotoAllowPrints(gphotoAllowPrints);
			googlePhotos.setGphotoAllowDownloads(gphotoAllowDownloads);
			googlePhotos.setPhotos(photos);
			
			return googlePhotos;
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.e("GooglePlus", "parseXML_Photos(): " + e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			LogUtils.e("GooglePlus", "parseXML_Photos(): " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			LogUtils.e("GooglePlus", "parseXML_Photos(): " + e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	
	/*
	 * Stream: Post
	 * Post an activity as the authenticated user.
	 */
	@Override
	public String post(PostParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> post()");
		
		return null;
	}

	/*
	 * Photo: Photos
	 * Upload a photo to an album for a user.
	 */
	@Override
	public String postPicture(PostParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> postPicture()");
		
		String photoId = null;	// DEFAULT: Unable to upload the photo.
		
		// Retrieve all parameters from PostParameters class instance
		String userId = param.getUserId();
		String albumId = param.getAlbumId();
		String filePath = param.getLocalPictureUrl();

		if(userId == null || albumId == null || filePath == null) {
			LogUtils.e("GooglePlus", "postPicture(): some params are not provided.");
			return photoId;
		}
		
		// Here the token is looked up by the user id, while the other calls look it up by
		// getAccountId.
		String authToken = AccountSet.get(mContext).getAuthToken(param.getUserId());
		if(authToken == null) {
			LogUtils.e("GooglePlus", "postPicture(): authToken is null.");
			return photoId;
		}
		
		return postPictureHttpOperation(authToken, userId, albumId, filePath);
	}
	
	private String postPictureHttpOperation(String authToken, String userId, String albumId, String filePath) {
		String photoId = null;	// DEFAULT: Unable to upload the photo.
		
		File imageFile = new File(filePath);
		if(!imageFile.exists()) {
			LogUtils.e("GooglePlus", "postPictureHttpOperation(): Picture file not found." );
			return photoId;
		}
		
		HttpURLConnection conn = null;
		try {
			// A POST of the image bytes to the album feed creates a new photo entry in that album.
			URL url = new URL(System.getProperty("host.picasaweb.google.com", "https://picasaweb.google.com") + "/data/feed/api/user/" + userId + "/albumid/" + albumId);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("GData-Version", "2");
			conn.setRequestProperty("Authorization", "OAuth " + authToken);
			conn.setRequestProperty("Content-type", "image/jpeg");
			// Slug passes the local file name to the server as a naming hint.
			conn.setRequestProperty("Slug", imageFile.getName());
			
			byte[] buffer = new byte[1024];
			FileInputStream fiStream = new FileInputStream(imageFile);
			OutputStream oStream = conn.getOutputStream();
			while(true){
				int readByte = fiStream.read(buffer);
				if (readByte == 1024)
					oStream.write(buffer);
				else {
					// read() returns -1 at the end of the file
					if (readByte > 0) {
						oStream.write(buffer, 0, readByte);
					}
					break;
				}
			}
			
			// Output must be complete and closed before getInputStream, which finishes the request
			// and waits for the reply.
			oStream.flush();
			oStream.close();
			fiStream.close();
			
			// Get return content
			String id = "gphoto:id";
			// The body is parsed for gphoto:id before the status is read. A status other than 201
			// returns null even if an id was found.
			photoId = Utility.parseXML_GetId(conn.getInputStream(), id);	// DEFAULT: null
			
			int response = conn.getResponseCode();
			if(response != 201) {
				return null;
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		
		return photoId;
	}

	/*
	 * Stream： Notifications
	 * Read notifications belonging to or linked to a user.
	 */
	@Override
	public boolean readNotification(NotificationParameters param)
			throws SNSException {
		LogUtils.i("GooglePlus", "<API> readNotification()");
		
		return false ;
	}
	
	/**
	 * Get single photo from a Google+ user's Google+ account (GET)
	 * 
	 * @param param		PhotoParameters instance.<br>Set <code>userId</code> to specify the user.<br>Set <code>id</code> to specify the photo.<br>Set <code>id2</code> to specify the album.<br>Set <code>accountId</code> to specify the account to get photo from.
	 * @return A SNSMedia object
	 */
	@Override
	public SNSMedia getPhoto(PhotoParameters param) throws SNSException {
		LogUtils.i("GooglePlus", "<API> getPhoto()");

		SNSMedia snsMedia = null;
		
		try {
			// Only id type 6 is handled. getId gives the photo id and getId2 the album id; other
			// types return null.
			if(param.getIdType() == 6) {
				// Get target info from PhotoParameters
				String userId = param.getUserId();
				String photoId = param.getId();
				String albumId = param.getId2();
				String authToken = AccountSet.get(mContext).getAuthToken(param.getAccountId());
				
				// Params check
				if(userId == null || albumId == null || authToken == null) {
					LogUtils.e("GooglePlus", "getPhoto(): PhotoParameters is invalid.");
					return snsMedia;
				}
				
				// Correct if albumId is from posts
				if(albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString())) {
					// Same correction as in addPhotoComments: the merged album id is replaced by
					// the special album id.
					albumId = param.getSpecialAlbumId();
				}
				
				GooglePhoto googlePhoto = getSinglePhotoFromNet(userId, albumId, photoId, authToken);
				
				snsMedia = Utility.translate_GooglePhotoToSNSPhoto(userId, googlePhoto);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return snsMedia;
	}
	
	/**
	 * Get single photo from an album belonging to a Google+ user's Google+ account (GET) 
	 * 
	 * @param userId		UserId/ProfileId to specify the account
	 * @param albumId		AlbumId to specify the album
	 * @param photoId		PhotoId to specify the photo
	 * @param authToken		AuthToken with authorization to access the account
	 * 
	 * @return A GooglePhoto object
	 * @throws SNSException
	 */
	private GooglePhoto getSinglePhotoFromNet(String userId, String albumId, String photoId, String authToken) throws SNSException {
		HttpURLConnection conn = null;
		
		try {
			// The entry URL, not the feed URL, returns a single entry whose root element is the
			// photo itself. parseXML_SinglePhoto depends on this.
			URL url = new URL(System.getProperty("host.picasaweb.google.com", "https://picasaweb.google.com") + "/data/entry/api/user/" + userId + "/albumid/" + albumId + "/photoid/" + photoId + "?imgmax=1600u&thumbsize=512u");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("GData-Version", "2");
			conn.setRequestProperty("Authorization", "OAuth " + authToken);
			conn.setReadTimeout(10000);	// Avoid waiting forever

			Utility.httpStatusCheck("getPhoto", conn, HTTP_STATUS_CODES.OK);

			GooglePhoto googlePhoto = parseXML_SinglePhoto(conn.getInputStream());
			
			return googlePhoto;
	
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			LogUtils.e("GooglePlus", "getSinglePhotoFromNet(): " + e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.e("GooglePlus", "getSinglePhotoFromNet(): " + e);
			e.printStackTrace();
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	/*
	 * Parse XML of a single photo response from the server-side
	 */
	private GooglePhoto parseXML_SinglePhoto(InputStream inputStream) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputStream);

			Element rootElement = doc.getDocumentElement();
			GooglePhoto googlePhoto = new GooglePhoto(rootElement);
			googlePhoto.setSequenceNum(0);
			
			return googlePhoto;
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.e("GooglePlus", "parseXML_SinglePhoto(): " + e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			LogUtils.e("GooglePlus", "parseXML_SinglePhoto(): " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			LogUtils.e("GooglePlus", "parseXML_SinglePhoto(): " + e);
			e.printStackTrace();
		}

		return null;
	}
	
	/*
	 * TODO: Check if this method is needed
	 */
	@Override
	public void openPostActivity(PostParameters param) {
		LogUtils.i("GooglePlus", "<API> openPostActivity()");
		
		return;

	}

	/*
	 * TODO: Check if this method is needed
	 */
	@Override
	public void openEventActivity(EventParameters param) {
		LogUtils.i("GooglePlus", "<API> openEventActivity()");

		return;
	}

	/*
	 * TODO: Check if this method is needed
	 */
	@Override
	public void openAlbumActivity(AlbumParameters param) {
		LogUtils.i("GooglePlus", "<API> openAlbumActivity()");

		return;
	}

	/*
	 * TODO: Check if this method is needed
	 */
	@Override
	public void openProfileActivity(UserParameters param) {
		LogUtils.i("GooglePlus", "<API> openProfileActivity()");

		return;
	}	

	@Override
	public void release() {
		LogUtils.i("GooglePlus", "<API> release()");

		return;
	}
}
