/*
 * Static helpers that turn Picasa/Google Photos feed objects and Google+ profile data into the
 * shared SNS model (PicasaAlbum, PicasaPhoto, PicasaVideo, PicasaComment, PicasaUser), and that
 * support the network layer and device setup. Album, photo and comment list translators each
 * delegate per-item work to private or public single-item translators, which read media groups,
 * thumbnails and basic info from the feed types. HTTP callers first call httpStatusCheck, which
 * reads the error body through readHttpResponse and turns a status mismatch into an SNSException.
 * The remaining helpers pull single values out of XML, check whether the Google Play services
 * package is present and enabled, open its settings page, and keep a gallery content provider row
 * in step with the login state.
 */
package com.teltario.socialnetwork.googleplus.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.common.HTTP_STATUS_CODES;
import com.teltario.socialnetwork.common.MEDIA_TYPE;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.googleplus.constants.ALBUM_TYPE;
import com.teltario.socialnetwork.googleplus.constants.GOOGLE_CONSTANTS;
import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.Author;
import com.teltario.socialnetwork.googleplus.type.Link;
import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleAlbums;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleComments;
import com.teltario.socialnetwork.googleplus.type.collection.GooglePhotos;
import com.teltario.socialnetwork.googleplus.type.common.PicasaAlbum;
import com.teltario.socialnetwork.googleplus.type.common.PicasaComment;
import com.teltario.socialnetwork.googleplus.type.common.PicasaPhoto;
import com.teltario.socialnetwork.googleplus.type.common.PicasaUser;
import com.teltario.socialnetwork.googleplus.type.common.PicasaVideo;
import com.teltario.socialnetwork.googleplus.type.google.GoogleAlbum;
import com.teltario.socialnetwork.googleplus.type.google.GoogleComment;
import com.teltario.socialnetwork.googleplus.type.google.GooglePhoto;
import com.teltario.socialnetwork.googleplus.type.media.MediaContent;
import com.teltario.socialnetwork.googleplus.type.media.MediaThumbnail;
import com.teltario.socialnetwork.util.LogUtils;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Utility {
    private static final String TAG = Utility.class.getSimpleName();
    
    /**
     * Searches all descendants of root in document order and returns the text of the first child
     * of the first element named tag. If no such element exists, or it has no child node, the
     * resulting NullPointerException is swallowed and null is returned.
     */
    public static String getXmlElementString(Element root, String tag) {
        String resultStr = null;
        
        try {
            resultStr = ((Element) root.getElementsByTagName(tag)
                    .item(0)).getFirstChild().getNodeValue();
        } catch (NullPointerException npe) {}
        return resultStr;
    }
    
    /**
     * Only the exact, case-sensitive string "public" maps to PUBLIC; "Public", "shared" or
     * anything else maps to PRIVATE. The argument must not be null, since equals is called on it.
     */
    public static Constants.Privacy parsePrivacy(String privacy) {
        return (privacy.equals("public")) ? Constants.Privacy.PUBLIC : Constants.Privacy.PRIVATE;
    }
    
    /**
     * Expects an ISO-style UTC timestamp with a literal T, exactly three millisecond digits and a
     * trailing literal Z. Input without the milliseconds part fails to parse; the failure is
     * logged and null is returned, so callers must null-check the result.
     */
    public static Date parseTimeStamp(String timeStamp) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps digit and field parsing independent of the device locale.
        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", 
                Locale.US);
        // The trailing Z is matched as a literal character rather than as a zone, so UTC must be
        // set explicitly or the time would be read in the device's default zone.
        dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        
        try {
            date = dfm.parse(timeStamp);
        } catch (ParseException e) {
            LogUtils.e("GooglePlus", "parseTimeStamp(): Invalid timestamp format '" + timeStamp + "'");
        }
        return date;
    }

    /**
     * Parses the whole stream into a DOM and returns the text of the first element named idTag. An
     * IOException while reading returns null at once. Configuration and SAX parse errors are
     * logged, and null is returned.
     */
    public static String parseXML_GetId(InputStream inputStream, String idTag) {
        String albumId = null;
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();  
        try {
            // Reject DTDs so that external entities cannot be resolved
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser; keep its defaults
        }
        try  
        {  
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();  
            Document doc = null;  
            try {
                doc = dBuilder.parse(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                return albumId;
            }
            Element root = doc.getDocumentElement();
            Element albumIdElement = (Element) root.getElementsByTagName(idTag).item(0);
            albumId = albumIdElement.getFirstChild().getNodeValue();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        } catch (SAXException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        
        return albumId;
    }

    
    
    /**
     * Builds the comment author as a PicasaUser. Relation is set to 2 only when photoOwner is
     * non-null and equals the author's gphoto user id; every other author, including all authors
     * when the owner is unknown, gets 3. A null author yields a null user.
     */
    private static SNSUser translate_AuthorToSNSUser(String photoOwner, Author author) {
        PicasaUser user = null;
        if (null != author) {
            user = new PicasaUser();
            user.setUserId(author.getGphotoUser());
            user.setUserName(author.getName());
            user.setUserImageUrl(author.getGphotoThumbnail());
            user.setUserSource(7);
            if (null != photoOwner && photoOwner.equals(author.getGphotoUser())) {
                user.setMyRelation(2);
            } else {
                user.setMyRelation(3);
            }
        }
        return user;
    }
  
    /**
     * googleAlbums must be non-null. Output order follows getAlbums(), one PicasaAlbum per input
     * album with no filtering.
     */
    public static List<PicasaAlbum> translate_GoogleAlbumsToSNSAlbumList(GoogleAlbums googleAlbums) {
        List<PicasaAlbum> snsAlbums = new ArrayList<PicasaAlbum>();
        
        for (GoogleAlbum googleAlbum: googleAlbums.getAlbums()) {
            PicasaAlbum snsAlbum = translate_GoogleAlbumToSNSAlbum(googleAlbum);
            snsAlbums.add(snsAlbum);
        }
        return snsAlbums;
    }
    
    /**
     * Copies title, type, ids, description, count and privacy from the album's media group and
     * basic info. The cover URI comes from the first thumbnail, so the media group needs at least
     * one thumbnail. The cover photo is built by getPhotoCoverFromGoogleAlbum from the same album.
     */
    private static PicasaAlbum translate_GoogleAlbumToSNSAlbum(GoogleAlbum googleAlbum) {
        PicasaAlbum picasaAlbum = new PicasaAlbum();
        picasaAlbum.setSource(7);
        picasaAlbum.setAlbumName(googleAlbum.getMediaGroup().getMediaTitle());
        picasaAlbum.setAlbumType(googleAlbum.getAlbumBasicInfo().getAlbumType().getContent());
        picasaAlbum.setAlbumId(googleAlbum.getAlbumBasicInfo().getAlbumId());
        picasaAlbum.setBuzzAlbumIds(googleAlbum.getAlbumBasicInfo().getBuzzAlbumIds());
        picasaAlbum.setAlbumDescription(googleAlbum.getMediaGroup().getMediaDescription());
        picasaAlbum.setAlbumPhotoCount(googleAlbum.getAlbumBasicInfo().getGphotoNumPhotos());
        picasaAlbum.setAlbumPrivacy(googleAlbum.getRights().toString());
        picasaAlbum.setAlbumCoverUri(
                googleAlbum.getMediaGroup().getMediaThumbnails().iterator().next().getUrl());
        picasaAlbum.setAlbumFromId(googleAlbum.getAlbumBasicInfo().getGphotoUser());
        picasaAlbum.setCover(getPhotoCoverFromGoogleAlbum(googleAlbum));
        // Only the first link whose rel is "alternate" becomes the album link; later alternates
        // are ignored, and with none the link stays unset.
        for (Link link: googleAlbum.getLinks()) {
            if (link.getAttrRel().equals("alternate")) {
                picasaAlbum.setAlbumLink(link.getAttrHref());
                break;
            }
        }
        // Created and updated times are copied as epoch milliseconds only when the dates are
        // present, so a missing date leaves the default value of the album's field.
        if (null != googleAlbum.getPublishedDate()) {
            picasaAlbum.setAlbumCreatedTime((googleAlbum.getPublishedDate()).getTime());
        }
        if (null != googleAlbum.getUpdatedDate()) {
            picasaAlbum.setAlbumUpdatedTime((googleAlbum.getUpdatedDate()).getTime());
        }
        return picasaAlbum;
    }
    
    /**
     * Builds a synthetic cover photo that stands in for the album. Its media id is the album id
     * plus "_cover", so album "123" gives "123_cover". Source and thumbnail share the first
     * thumbnail URL, and the MIME type comes from the first media content. A null album returns
     * null.
     */
    public static PicasaPhoto getPhotoCoverFromGoogleAlbum(GoogleAlbum googleAlbum) {
        PicasaPhoto picasaPhoto = null;
        if (null != googleAlbum) {
            picasaPhoto = new PicasaPhoto();
            picasaPhoto.setAlbumId(googleAlbum.getAlbumBasicInfo().getAlbumId());
            picasaPhoto.setMediaId(googleAlbum.getAlbumBasicInfo().getAlbumId() + "_cover");
            picasaPhoto.setSourceUrl(
                    googleAlbum.getMediaGroup().getMediaThumbnails().iterator().next().getUrl());
            picasaPhoto.setThumbnailUrl(
                    googleAlbum.getMediaGroup().getMediaThumbnails().iterator().next().getUrl());
            picasaPhoto.setMimeType(
                    googleAlbum.getMediaGroup().getMediaContents().iterator().next().getType());
            picasaPhoto.setPhotoFromId(googleAlbum.getAlbumBasicInfo().getGphotoUser());
        }
        return picasaPhoto;
    }
    
    /**
     * Reads the signed-in account name and current Person from the PlusClient and fills a
     * PicasaUser marked with relation 2. The user object is created before any field is read. A
     * NullPointerException part way through is printed and the partly filled user is still
     * returned, not null. Only a null client yields null.
     */
    public static PicasaUser translate_PersonToPicasaUser(PlusClient plusClient) {
        PicasaUser picasaUser = null;
        if (null != plusClient) {
            String accountId = plusClient.getAccountName();
            Person person = plusClient.getCurrentPerson();
            try {
                picasaUser = new PicasaUser();
                picasaUser.setAccountId(accountId);
                picasaUser.setUserSource(7);
                picasaUser.setUserId(person.getId());
                // An empty or null display name falls back to the account name, so the user always
                // has a name when an account name is available.
                picasaUser.setUserName(TextUtils.isEmpty(person.getDisplayName())
                        ? accountId : person.getDisplayName());
                picasaUser.setNickName(person.getNickname());
                picasaUser.setUserImageUrl(person.getImage().getUrl());
                picasaUser.setUserBirthday(person.getBirthday());
               
                picasaUser.setMyRelation(2); 
                // Gender codes are remapped: the API's 0 becomes 2, its 1 stays 1, and any other
                // value becomes 0. Without hasGender the field is left unset.
                if (person.hasGender()) {
                    switch (person.getGender()) {
                        case 0:
                            picasaUser.setGender(2);
                            break;
                        case 1:
                            picasaUser.setGender(1);
                            break;
                        default:
                            picasaUser.setGender(0);
                    }
                }
                // Only the first lived place whose hasPrimary() is true is stored, and only as the
                // city. Emails below follow the same first-primary rule.
                if (person.hasPlacesLived()) {
                    List<Person.PlacesLived> places = person.getPlacesLived();
                    for (Person.PlacesLived place: places) {
                        if (place.hasPrimary()) {
                            SNSPlace snsPlace = new SNSPlace();
                            snsPlace.setCity(place.getValue());
                            picasaUser.setUserCurrentLocation(snsPlace);
                            break;
                        }
                    }
                }
                if (person.hasEmails()) {
                    List<Person.Emails> emails = person.getEmails();
                    for (Person.Emails email: emails) {
                        if (email.hasPrimary()) {
                            picasaUser.setPrimaryEmail(email.getValue());
                            break;
                        }
                    }
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
        return picasaUser;
    }

    /**
     * A null input yields an empty list, not null. The owner id is read once from the feed's user
     * space info and passed to each author translation, so comment authors can be marked as the
     * owner or as others.
     */
    public static List<SNSComment> translate_GoogleCommentsToSNSCommentList(
            GoogleComments googleComments) {
        List<SNSComment> snsCommentList = new ArrayList<SNSComment>();
        String photoOwner = null;
        
        UserSpaceInfo usi = (null != googleComments) ? googleComments.getUserSpaceInfo() : null;
        if (null != usi) {
            photoOwner = usi.getGphotoUser();
        }
        if (null != googleComments) {
            for (GoogleComment gc: googleComments.getComments()) {
                SNSComment snsComment = new PicasaComment();
                snsComment.setCommentId(gc.getCommentId());
                // The published date is passed through as is; the target setter decides how it is
                // stored.
                snsComment.setCommentCreatedTime(gc.getPublishedDate());
                snsComment.setCommentMessage(gc.getContent());
                snsComment.setCommentFrom(translate_AuthorToSNSUser(photoOwner, gc.getAuthor()));
                snsComment.setSourceId(gc.getPhotoId());
                snsCommentList.add(snsComment);
            }
        }
        return snsCommentList;
    }
    
    /**
     * Returns null for a null feed, but an empty list for an empty one. Items the single-photo
     * translator returns as null are skipped; that happens only when userId is null, which gives
     * an empty list.
     */
    public static List<SNSMedia> translate_GooglePhotosToSNSPhotoList(String userId,
            GooglePhotos googlePhotos) {
        List<SNSMedia> snsPhotos = null;
        if (null != googlePhotos) {
            snsPhotos = new ArrayList<SNSMedia>();
            for (GooglePhoto photo: googlePhotos.getPhotos()) {
                SNSMedia sp = Utility.translate_GooglePhotoToSNSPhoto(userId, photo);
                if (null != sp) {
                    snsPhotos.add(sp);
                }
            }
        }
        return snsPhotos;
    }
    
    /**
     * Returns null unless both userId and googlePhoto are given. Any video content makes the
     * result a PicasaVideo; otherwise it is a PicasaPhoto built from image content. The media
     * group is expected to hold at least one content and one thumbnail.
     */
    public static SNSMedia translate_GooglePhotoToSNSPhoto(String userId, GooglePhoto googlePhoto) {
        SNSMedia photo = null;
        if (null != userId && null != googlePhoto) {
            MediaContent imageMedia = null;
            MediaContent videoMedia = null;
            // Keep the largest video; otherwise fall back to the last image content
            for (MediaContent mc: googlePhoto.getMediaGroup().getMediaContents()) {
                // Example: contents [image A, video with area 100, video with area 400] keep the
                // 400 video. With contents [image A, image B] and no video, B is used.
                if (mc.getMedium().equals("video")) {
                    if (null == videoMedia) {
                        videoMedia = mc;
                    } else if (mc.getAreaSize() > videoMedia.getAreaSize()) {
                        videoMedia = mc;
                    } 
                } else {
                    imageMedia = mc;
                }
            }
            if (null != videoMedia) {
                photo = new PicasaVideo();
                photo.setType(MEDIA_TYPE.VIDEO);
                ((PicasaVideo)photo).setMimeType(videoMedia.getType());
                ((PicasaVideo)photo).setTrueAlbumId(googlePhoto.getTrueAlbumId());
                photo.setSourceUrl(videoMedia.getUrl());
                photo.setHeight(videoMedia.getHeight());
                photo.setWidth(videoMedia.getWidth());
            } else {
                photo = new PicasaPhoto();
                photo.setType(MEDIA_TYPE.IMAGE);
                ((PicasaPhoto)photo).setMimeType(imageMedia.getType());
                ((PicasaPhoto)photo).setTrueAlbumId(googlePhoto.getTrueAlbumId());
                photo.setSourceUrl(imageMedia.getUrl());
                photo.setHeight(imageMedia.getHeight());
                photo.setWidth(imageMedia.getWidth());
            }
            photo.setAlbumId(googlePhoto.getAlbumId());
            photo.setSource(7);
            photo.setPhotoFromId(userId);
            photo.setName(googlePhoto.getTitle());
            photo.setMediaId(googlePhoto.getGphotoId());
            photo.setCommentsCount(googlePhoto.getGphotoCommentCount());
            // Both dates are dereferenced without a null check, so the feed must supply published
            // and updated dates.
            photo.setCreatedTime(googlePhoto.getPublishedDate().getTime());
            photo.setModifiedTime(googlePhoto.getUpdatedDate().getTime());
            photo.setPosition(googlePhoto.getSequenceNum());
            // Picks the thumbnail with the largest area; on a tie the earlier one is kept because
            // only a strictly larger area replaces it.
            MediaThumbnail thumbnail = null;
            for (MediaThumbnail mt: googlePhoto.getMediaGroup().getMediaThumbnails()) {
                if (null == thumbnail) {
                    thumbnail = mt;
                } else if (mt.getAreaSize() > thumbnail.getAreaSize()) {
                    thumbnail = mt;
                }
            }
            photo.setThumbnailUrl(thumbnail.getUrl());
        }
        return photo;
    }
    
    /**
     * True only when every character is an ASCII digit: "12345" matches, "12a" and "-5" do not.
     * The pattern is compiled on every call.
     */
    public static boolean isNum(String ID) 
    {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(ID);
        return isNum.matches();
    }
    
    /**
     * Succeeds silently only when the response code equals targetCode exactly. Any other code,
     * including another 2xx, logs the code and body and throws SNSException. Example: expecting
     * 201 and getting 403 throws with UNAUTHORIZATION; getting 200 throws with UNKNOW_ERROR.
     */
    public static void httpStatusCheck(String operationName, HttpURLConnection conn,
            HTTP_STATUS_CODES targetCode) throws IOException, SNSException {
        // getResponseCode sends the request if it has not been sent yet, so this call may do
        // network I/O and throw IOException.
        int respCode = conn.getResponseCode();
        if (respCode != targetCode.getCode()) {
            String respStr = readHttpResponse(conn);
            LogUtils.e("GooglePlus", "(" + operationName 
                    + ") Http status code: " + respCode);
            LogUtils.e("GooglePlus", "(" + operationName
                    + ") Response message: " + respStr);
            ERROR_CODE errCode = ERROR_CODE.UNKNOW_ERROR;
            if (respCode == HTTP_STATUS_CODES.UNAUTHORIZED.getCode() 
                    || respCode == HTTP_STATUS_CODES.FORBIDDEN.getCode()) {
                errCode = ERROR_CODE.UNAUTHORIZATION;
            }
            throw new SNSException(errCode, respStr);
        }
    }

    /**
     * Concatenates the response lines with their line breaks dropped, so a body "a\nb" becomes
     * "ab". On IOException or NullPointerException the trace is printed and whatever was read so
     * far is returned, possibly an empty string.
     */
    public static String readHttpResponse(HttpURLConnection conn) {
        BufferedReader bufferedReader;
        StringBuilder resultStr = new StringBuilder();

        try {
            // Read input stream
            bufferedReader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String tempStr;
            while ((tempStr = bufferedReader.readLine()) != null) {
                resultStr.append(tempStr);
            }
            bufferedReader.close();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return resultStr.toString();
    }

    /**
     * Turns the first album of the collection into one combined album in place: it receives the id
     * from getBuzzAlbumId, type BUZZ, the given title, the ids of every input album and the sum of
     * their photo counts. Example: albums "a" with 3 photos and "b" with 5 give buzz ids [a, b]
     * and a count of 8. A NullPointerException returns null.
     */
    public static GoogleAlbum mergeAlbums(String userId, Collection<GoogleAlbum> albums, String title) {
        GoogleAlbum mergedAlbum = null;
        try {
            // The first album is changed, not copied, so the caller's collection afterwards holds
            // an album whose id and title have been replaced.
            mergedAlbum = albums.iterator().next();
            List<String> buzzAlbumIds = new ArrayList<String>();
            int photoCnt = 0;
            for (GoogleAlbum album: albums) {
                AlbumBasicInfo albumBasicInfo = album.getAlbumBasicInfo();
                // The loop also visits the first album, and runs before its basic info is changed,
                // so its original id and count are included.
                photoCnt += albumBasicInfo.getGphotoNumPhotos();
                buzzAlbumIds.add(albumBasicInfo.getAlbumId());
            }
            AlbumBasicInfo albumBasicInfo = mergedAlbum.getAlbumBasicInfo();
            albumBasicInfo.setAlbumId(getBuzzAlbumId(userId));
            albumBasicInfo.setBuzzAlbumIds(buzzAlbumIds);
            albumBasicInfo.setAlbumType(ALBUM_TYPE.BUZZ);
            albumBasicInfo.setGphotoNumPhotos(photoCnt);
            mergedAlbum.setAlbumBasicInfo(albumBasicInfo); // mergedAlbum.getAlbumBasicInfo() is a pass-by-reference.

            mergedAlbum.getMediaGroup().setMediaTitle(title);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            mergedAlbum = null;
        }
        return mergedAlbum;
    }
    
    /**
     * Joins the PHOTOS_FROM_POSTS constant and the user id with a hyphen; mergeAlbums uses the
     * same value, so ids built here match merged albums.
     */
    public static String getBuzzAlbumId(String userId) {
        return GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS + "-" + userId;
    }
    
    /**
     * True only when the package manager returns info for the Google Play services package with a
     * non-null applicationInfo. A missing package, or a null package manager or info object, gives
     * false. An installed but disabled package still counts as installed.
     */
    public static boolean isGMSInstalled(Context context) {
        boolean isInstalled = false;
        PackageManager packageManager = context.getPackageManager();
        
        try {
            PackageInfo pi = packageManager.getPackageInfo(
                    "com.google.android.gms",
                    PackageManager.GET_SIGNATURES);
            if (null != pi && null != pi.applicationInfo) {
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.d(TAG, "Google play service package not found...");
            isInstalled = false;
        } catch (NullPointerException e) {
            LogUtils.d(TAG, "Google play servic package not found...");
            isInstalled = false;
        }
        
        return isInstalled;
    }

    /**
     * Reports the package's enabled flag, so an installed but disabled Google Play services gives
     * false, as does a missing package. Unlike isGMSInstalled, a null package manager is not
     * caught.
     */
    public static boolean isGMSEnable(Context appContext) {
        boolean isEnable = false;
        PackageManager packageManager = appContext.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(
                    "com.google.android.gms", 0);
            if (null != ai) {
                isEnable = ai.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isEnable = false;
        }
        LogUtils.d(TAG, "isFBOfficialEnable=" + isEnable);
        return isEnable;
    }
    
    /**
     * Opens the system app-details screen for the Google Play services package. On API 9 and later
     * it uses the settings action with a package: URI; older releases start the settings
     * InstalledAppDetails activity directly, passing the package name under an extra key that
     * differs between API 8 and earlier.
     */
    public static void showGMSDetails(Context appContext) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;

        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // above 2.3
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts(
                    "package",
                    "com.google.android.gms", null);
            intent.setData(uri);
        } else { // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? 
                    "pkg"
                    : "com.android.settings.ApplicationPkgName");
            
            intent.setAction("android.intent.action.VIEW");
            intent.setClassName(
                    "com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName,
                    "com.google.android.gms");
        }

        // NEW_TASK is required because the given context may not be an Activity, and starting an
        // activity from a non-Activity context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }
    
    /**
     * Makes the gallery provider's cloud_state_table agree with the login state. A row counts as
     * present when one matches cloud_type "com.google" and the account name. When isLogin and the
     * row's presence already agree, nothing is written. account must be non-null, since its name
     * is read before the query.
     */
    public static void syncGalleryDB(Context context, boolean isLogin, Account account) {
        final Uri uri = Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
        final String selection = "cloud_type = ? AND account_name = ?";
        final String[] selectionArgs = new String[]{"com.google", account.name};
        Cursor c = null;
        boolean isGalleryExist = false;
        
        ContentResolver cr = context.getContentResolver();
        
        try {
            c = cr.query(uri, null, selection, selectionArgs, null);
            // The cursor is closed in the finally block, so only the row count outlives the query.
            isGalleryExist = (c != null && c.getCount() > 0) ? true : false;
        } finally {
            if (c != null) c.close();
        }
        
        LogUtils.d(TAG, "Is login ? " + isLogin + " | Is Gallery google account exist ? " + isGalleryExist);
        // Logged out with a row present deletes the matching rows. Logged in with no row inserts
        // one using the account's own type and name, but only when both are non-empty.
        if (isLogin != isGalleryExist) {
            try {
                if (isGalleryExist) {
                    cr.delete(uri, selection, selectionArgs);
                } else {
                    if (!TextUtils.isEmpty(account.name) && !TextUtils.isEmpty(account.type)) {
                        ContentValues cv = new ContentValues();
                        cv.put("cloud_type", account.type);
                        cv.put("account_name", account.name);
                        cr.insert(uri, cv);
                    } else {
                        LogUtils.d(TAG, "Google account is null but SNS is login state...");
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        
    }
}
