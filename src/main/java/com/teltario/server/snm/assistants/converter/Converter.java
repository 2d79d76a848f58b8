/*
 * Maps engine data objects (users, media, albums, comments, posts and the rest) to the provider's
 * models. Each kind has a single-item converter and a list variant that loops over it. Every
 * converter turns the engine code into a source mask with convertSource, then picks the network's
 * model subclass through a newUser, newAlbum, newComment or newStreamItem switch on that mask.
 * Nested objects such as authors, covers and locations go through the same single-item converters,
 * so their rules apply there too. Any ConvertDataException aborts the whole call, and a list
 * method never returns a partial list.
 */
package com.teltario.server.snm.assistants.converter;

import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSJob;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSPrivateMessage;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.facebook.data.Post;
import com.teltario.socialnetwork.linkedin.data.LinkedinPost;
import com.teltario.socialnetwork.model.DetailSocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.DetailSocialNetworkJob;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkMessage;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.album.DetailFacebookAlbum;
import com.teltario.socialnetwork.model.album.DetailFlickrAlbum;
import com.teltario.socialnetwork.model.album.DetailPicasaAlbum;
import com.teltario.socialnetwork.model.album.DetailRenrenAlbum;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.comment.DetailPlurkComment;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.comment.DetailSinaComment;
import com.teltario.socialnetwork.model.comment.DetailTencentComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.DetailFacebookPhoto;
import com.teltario.socialnetwork.model.media.DetailFlickrPhoto;
import com.teltario.socialnetwork.model.media.DetailPicasaPhoto;
import com.teltario.socialnetwork.model.media.DetailRenrenPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.notification.SocialNetworkNotification;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailLinkedinStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailPlurkStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailRenrenStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailSinaStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailTencentStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailTwitterStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.DetailFlickrUser;
import com.teltario.socialnetwork.model.user.DetailLinkedinUser;
import com.teltario.socialnetwork.model.user.DetailPicasaUser;
import com.teltario.socialnetwork.model.user.DetailPlurkUser;
import com.teltario.socialnetwork.model.user.DetailRenrenUser;
import com.teltario.socialnetwork.model.user.DetailSinaUser;
import com.teltario.socialnetwork.model.user.DetailTencentUser;
import com.teltario.socialnetwork.model.user.DetailTwitterUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.twitter.data.TwitterTweet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns the engines' SNS* data into the social-network models that the provider stores and the
 * callbacks carry. The engines set their engine code on their data; the models carry its source mask.
 */
public class Converter {

    /** Engine codes 0 Facebook, 1 Twitter, 2 Plurk, 3 Sina, 4 Renren, 5 LinkedIn, 6 Flickr, 7 Google, 8 Tencent. */
    private static final int[] ENGINE_SOURCES = { 1, 16, 4, 32, 8, 256, 2, 128, 64 };

    /**
     * Indexes the table by engine code: code 7 gives ENGINE_SOURCES[7] = 128 and code 1 gives 16.
     * A code below 0 or from 9 up gives 0, which every newX switch rejects except newComment,
     * which falls back to the plain comment model.
     */
    public static int convertSource(int engineSource) {
        return engineSource >= 0 && engineSource < ENGINE_SOURCES.length ? ENGINE_SOURCES[engineSource] : 0;
    }

    /**
     * A null date becomes 0, so the models' long time fields are always filled. Otherwise the
     * value is Date.getTime milliseconds.
     */
    private static long time(Date date) {
        return date == null ? 0 : date.getTime();
    }

    /**
     * Picks the user model by source mask. Only the nine masks of the table are accepted, so mask
     * 0 from an unknown engine code throws instead of giving an untyped user.
     */
    private static SocialNetworkUser newUser(int source) throws ConvertDataException {
        switch (source) {
            case 1: return new DetailFacebookUser();
            case 2: return new DetailFlickrUser();
            case 4: return new DetailPlurkUser();
            case 8: return new DetailRenrenUser();
            case 16: return new DetailTwitterUser();
            case 32: return new DetailSinaUser();
            case 64: return new DetailTencentUser();
            case 128: return new DetailPicasaUser();
            case 256: return new DetailLinkedinUser();
            default: throw new ConvertDataException("unknown user source " + source);
        }
    }

    public static SocialNetworkUser convertUser(SNSUser snsUser) throws ConvertDataException {
        // A missing user or id throws instead of returning null, so every converted user has a
        // non-null id. convertStreamItems relies on this when it compares ids.
        if (snsUser == null || snsUser.getUserId() == null) {
            throw new ConvertDataException("user without id");
        }
        // Example: engine code 0 gives mask 1, so the model is a DetailFacebookUser and its source
        // is 1.
        int source = convertSource(snsUser.getUserSource());
        SocialNetworkUser user = newUser(source);
        user.setSource(source);
        user.setId(snsUser.getUserId());
        user.setName(snsUser.getUserName());
        user.setAvatorUrl(snsUser.getUserImageUrl());
        user.setBirthday(snsUser.getUserBirthday());
        // SNSUser relations: 1 friend, 2 me, 4 group, 5 page; 3 (other) is kept as a friend row.
        int relation = snsUser.getMyRelation();
        // Any relation code other than 2, 4 or 5 ends as FRIEND, so unknown codes such as 0 or 6
        // are stored as friends too.
        user.setRelation(relation == 2 ? SocialNetworkUser.Relation.ME : relation == 4 ? SocialNetworkUser.Relation.GROUP
                : relation == 5 ? SocialNetworkUser.Relation.PAGE : SocialNetworkUser.Relation.FRIEND);
        // The location is tagged with the user's mask, so a Twitter user's place gets 16.
        if (snsUser.getUserCurrentLocation() != null) {
            user.setCurrentLocation(convertLocation(snsUser.getUserCurrentLocation(), source));
        }
        // Hometown is kept only for Facebook users and tagged 1, which the instanceof check
        // already guarantees.
        if (user instanceof DetailFacebookUser && snsUser.getUserHometownLocation() != null) {
            ((DetailFacebookUser) user).setHometown(convertLocation(snsUser.getUserHometownLocation(), 1));
        }
        // The cover URL is read only from the Facebook engine's own User class. Any other SNSUser
        // that maps to mask 1 leaves the cover unset.
        if (user instanceof DetailFacebookUser && snsUser instanceof com.teltario.socialnetwork.facebook.data.User) {
            ((DetailFacebookUser) user).setCoverUrl(((com.teltario.socialnetwork.facebook.data.User) snsUser).coverUrl);
        }
        return user;
    }

    /**
     * Stops at the first user without an id. The exception propagates and the partly built list is
     * discarded.
     */
    public static List<SocialNetworkUser> convertUsers(List<SNSUser> snsUsers) throws ConvertDataException {
        List<SocialNetworkUser> users = new ArrayList<SocialNetworkUser>();
        for (SNSUser snsUser : snsUsers) {
            users.add(convertUser(snsUser));
        }
        return users;
    }

    /**
     * Copies the place field by field and tags it with the mask the caller passes. Every caller
     * here tests the place for null before calling.
     */
    private static SocialNetworkLocation convertLocation(SNSPlace place, int source) {
        DetailSocialNetworkLocation location = new DetailSocialNetworkLocation();
        location.setSource(source);
        location.setId(place.getPlaceId());
        location.setName(place.getName());
        location.setCategory(place.getCategory());
        location.setLatitude(place.getLat());
        location.setLongitude(place.getLong());
        location.setZipCode(place.getZip());
        location.setCountry(place.getCountry());
        location.setCity(place.getCity());
        location.setStreet(place.getStreet());
        return location;
    }

    /**
     * The source argument is already a mask and is applied unchanged to every location.
     */
    public static List<SocialNetworkLocation> convertLocations(List<SNSPlace> places, int source) throws ConvertDataException {
        List<SocialNetworkLocation> locations = new ArrayList<SocialNetworkLocation>();
        for (SNSPlace place : places) {
            locations.add(convertLocation(place, source));
        }
        return locations;
    }

    public static SocialNetworkMedia convertMedia(SNSMedia snsMedia) throws ConvertDataException {
        // As with users, a missing media object or id throws, so every returned photo has an id.
        if (snsMedia == null || snsMedia.getMediaId() == null) {
            throw new ConvertDataException("media without id");
        }
        SocialNetworkPhoto photo;
        int source = convertSource(snsMedia.getSource());
        // Only Facebook (1), Flickr (2), Google (128) and Renren (8) have photo models. Media from
        // any other mask, such as Twitter's 16, throws.
        if (source == 1) {
            DetailFacebookPhoto fbPhoto = new DetailFacebookPhoto();
            fbPhoto.setId(snsMedia.getMediaId());
            fbPhoto.setAlbumId(snsMedia.getAlbumId());
            photo = fbPhoto;
        } else if (source == 2) {
            DetailFlickrPhoto flickrPhoto = new DetailFlickrPhoto();
            flickrPhoto.setId(snsMedia.getMediaId());
            flickrPhoto.setAlbumId(snsMedia.getAlbumId());
            photo = flickrPhoto;
        } else if (source == 128) {
            DetailPicasaPhoto picasaPhoto = new DetailPicasaPhoto();
            picasaPhoto.setId(snsMedia.getMediaId());
            picasaPhoto.setAlbumId(snsMedia.getAlbumId());
            photo = picasaPhoto;
        } else if (source == 8) {
            // The Renren photo takes its id through the constructor and gets no album id, unlike
            // the other three.
            DetailRenrenPhoto renrenPhoto = new DetailRenrenPhoto(snsMedia.getMediaId());
            photo = renrenPhoto;
        } else {
            // The message names the engine code, not the mask. Engine code 1 (Twitter, mask 16)
            // reads as "unknown media source 1".
            throw new ConvertDataException("unknown media source " + snsMedia.getSource());
        }
        photo.setName(snsMedia.getName());
        photo.setThumbnailUrl(snsMedia.getThumbnailUrl());
        // Both the thumbnail and the tiny thumbnail get the same URL.
        photo.setTinyThumbnailUrl(snsMedia.getThumbnailUrl());
        photo.setPhotoUrl(snsMedia.getSourceUrl());
        photo.setCreatedTime(snsMedia.getCreatedTime());
        photo.setModifiedTime(snsMedia.getModifiedTime());
        photo.setCommentCount(snsMedia.getCommentsCount());
        photo.setMimetype(snsMedia.getMimeType());
        photo.setWidth(snsMedia.getWidth());
        photo.setHeight(snsMedia.getHeight());
        // The engine's position becomes the photo's index within its album.
        photo.setAlbumIndex(snsMedia.getPosition());
        return photo;
    }

    public static List<SocialNetworkMedia> convertMediaList(List<SNSMedia> snsMedia) throws ConvertDataException {
        List<SocialNetworkMedia> media = new ArrayList<SocialNetworkMedia>();
        for (SNSMedia item : snsMedia) {
            media.add(convertMedia(item));
        }
        return media;
    }

    public static List<SocialNetworkPhoto> convertPhotos(List<SNSMedia> snsMedia) throws ConvertDataException {
        List<SocialNetworkPhoto> photos = new ArrayList<SocialNetworkPhoto>();
        for (SNSMedia item : snsMedia) {
            // The cast always holds, because convertMedia only builds SocialNetworkPhoto
            // subclasses or throws.
            photos.add((SocialNetworkPhoto) convertMedia(item));
        }
        return photos;
    }

    public static List<SocialNetworkPhoto> convertRecentPhotos(List<SNSMedia> snsMedia) throws ConvertDataException {
        // Recent photos go through exactly the same conversion as convertPhotos.
        return convertPhotos(snsMedia);
    }

    /**
     * Album models exist only for the four photo sources. Twitter, Sina, Plurk, Tencent and
     * LinkedIn masks throw.
     */
    private static SocialNetworkAlbum newAlbum(int source) throws ConvertDataException {
        switch (source) {
            case 1: return new DetailFacebookAlbum();
            case 2: return new DetailFlickrAlbum();
            case 8: return new DetailRenrenAlbum();
            case 128: return new DetailPicasaAlbum();
            default: throw new ConvertDataException("unknown album source " + source);
        }
    }

    /**
     * One Facebook album per distinct album id of the recent photos, holding only its id.
     */
    public static List<SocialNetworkAlbum> createEmptyAlbums(List<SNSMedia> snsMedia) throws ConvertDataException {
        List<SocialNetworkAlbum> albums = new ArrayList<SocialNetworkAlbum>();
        List<String> ids = new ArrayList<String>();
        for (SNSMedia item : snsMedia) {
            // Photos without an album id are skipped. The ids list keeps first-seen order, so
            // photos in albums A, B, A yield albums A and B in that order.
            if (item.getAlbumId() != null && !ids.contains(item.getAlbumId())) {
                ids.add(item.getAlbumId());
                SocialNetworkAlbum album = newAlbum(1);
                album.setSource(1);
                album.setId(item.getAlbumId());
                albums.add(album);
            }
        }
        return albums;
    }

    public static List<SocialNetworkAlbum> convertAlbums(List<? extends SNSAlbum> snsAlbums) throws ConvertDataException {
        List<SocialNetworkAlbum> albums = new ArrayList<SocialNetworkAlbum>();
        for (SNSAlbum snsAlbum : snsAlbums) {
            // Each album uses its own engine code, so one list may mix sources. A single
            // unsupported source aborts the whole list.
            int source = convertSource(snsAlbum.getSource());
            SocialNetworkAlbum album = newAlbum(source);
            album.setSource(source);
            album.setId(snsAlbum.getAlbumId());
            album.setName(snsAlbum.getAlbumName());
            album.setDescription(snsAlbum.getAlbumDescription());
            album.setLocation(snsAlbum.getAlbumLocation());
            album.setLink(snsAlbum.getAlbumLink());
            album.setCreatedTime(time(snsAlbum.getAlbumCreatedTime()));
            album.setModifiedTime(time(snsAlbum.getAlbumUpdatedTime()));
            album.setMediaCount(snsAlbum.getAlbumPhotoCount());
            // The cover goes through convertMedia, so a cover without a media id, or from a source
            // with no photo model, throws.
            if (snsAlbum.getCover() != null) {
                album.setCover(convertMedia(snsAlbum.getCover()));
            }
            // The author is a bare user model of the album's mask with only its id set. No source,
            // name or avatar is filled in.
            SocialNetworkUser author = newUser(source);
            author.setId(snsAlbum.getAlbumFromId());
            album.setAuthor(author);
            albums.add(album);
        }
        return albums;
    }

    /** The network's own comment model; Twitter, Flickr and Google use the plain one. */
    private static SocialNetworkComment newComment(int source) {
        switch (source) {
            case 1: return new DetailFacebookComment();
            case 4: return new DetailPlurkComment();
            case 8: return new DetailRenrenComment();
            case 32: return new DetailSinaComment();
            case 64: return new DetailTencentComment();
            case 256: return new DetailLinkedinComment();
            default: return new SocialNetworkComment();
        }
    }

    /**
     * Unknown masks still convert here, because newComment never throws. Only an author without an
     * id aborts.
     */
    private static SocialNetworkComment convertComment(SNSComment snsComment) throws ConvertDataException {
        int source = convertSource(snsComment.getSource());
        SocialNetworkComment comment = newComment(source);
        comment.setSource(source);
        comment.setId(snsComment.getCommentId());
        comment.setMessage(snsComment.getCommentMessage());
        comment.setCreatedTime(time(snsComment.getCommentCreatedTime()));
        // A comment without an author keeps a null author instead of throwing.
        if (snsComment.getCommentFrom() != null) {
            comment.setAuthor(convertUser(snsComment.getCommentFrom()));
        }
        return comment;
    }

    public static List<SocialNetworkComment> convertStreamItemComments(List<SNSComment> snsComments) throws ConvertDataException {
        List<SocialNetworkComment> comments = new ArrayList<SocialNetworkComment>();
        for (SNSComment snsComment : snsComments) {
            SocialNetworkComment comment = convertComment(snsComment);
            // Each comment's parent is the stream item named by that comment's own source id.
            comment.setParent(SocialNetworkComment.CommentParentType.STREAMITEM, snsComment.getSourceId());
            comments.add(comment);
        }
        return comments;
    }

    public static List<SocialNetworkComment> convertPhotoComments(List<SNSComment> snsComments, String photoId) throws ConvertDataException {
        List<SocialNetworkComment> comments = new ArrayList<SocialNetworkComment>();
        for (SNSComment snsComment : snsComments) {
            SocialNetworkComment comment = convertComment(snsComment);
            // A given photoId overrides every comment's source id, so all comments attach to that
            // one photo. With null, each comment keeps its own source id.
            comment.setParent(SocialNetworkComment.CommentParentType.PHOTO, photoId != null ? photoId : snsComment.getSourceId());
            comments.add(comment);
        }
        return comments;
    }

    public static List<SocialNetworkEvent> convertEvents(List<SNSEvent> snsEvents) throws ConvertDataException {
        List<SocialNetworkEvent> events = new ArrayList<SocialNetworkEvent>();
        for (SNSEvent snsEvent : snsEvents) {
            SocialNetworkEvent event = new SocialNetworkEvent();
            event.setSource(1);
            event.setId(snsEvent.getId());
            event.setName(snsEvent.getName());
            event.setStartTime(time(snsEvent.getStartTime()));
            event.setEndTime(time(snsEvent.getEndTime()));
            event.setLocation(snsEvent.getLocation());
            // A creator is optional, but a creator present without an id aborts the whole list.
            if (snsEvent.getCreator() != null) {
                event.setCreator(convertUser(snsEvent.getCreator()));
            }
            events.add(event);
        }
        return events;
    }

    public static List<SocialNetworkFriendGroup> convertFriendGroups(List<SNSFriendGroup> snsGroups) throws ConvertDataException {
        List<SocialNetworkFriendGroup> groups = new ArrayList<SocialNetworkFriendGroup>();
        for (SNSFriendGroup snsGroup : snsGroups) {
            DetailSocialNetworkFriendGroup group = new DetailSocialNetworkFriendGroup();
            group.setSource(1);
            group.setId(snsGroup.getGroupId());
            group.setName(snsGroup.getGroupName());
            // Member ids are passed on as the engine gives them; no user models are built for the
            // members.
            group.setMemberIds(snsGroup.getMembers());
            groups.add(group);
        }
        return groups;
    }

    public static List<SocialNetworkCheckin> convertCheckins(List<SNSCheckinPage> snsCheckins) throws ConvertDataException {
        List<SocialNetworkCheckin> checkins = new ArrayList<SocialNetworkCheckin>();
        for (SNSCheckinPage snsCheckin : snsCheckins) {
            SocialNetworkCheckin checkin = new SocialNetworkCheckin();
            checkin.setSource(1);
            checkin.setId(snsCheckin.getCheckinId());
            checkin.setCreatedTime(snsCheckin.getCreatedTime());
            // The author is a Facebook user model holding only the uid, with no source or name
            // set.
            SocialNetworkUser author = newUser(1);
            author.setId(snsCheckin.getUid());
            checkin.setAuthor(author);
            // A checkin without a page keeps a null page. A page's location is tagged 1, like the
            // page itself.
            if (snsCheckin.getPage() != null) {
                SocialNetworkPage page = new SocialNetworkPage();
                page.setSource(1);
                page.setId(snsCheckin.getPage().getId());
                page.setName(snsCheckin.getPage().getName());
                if (snsCheckin.getPage().getLocation() != null) {
                    page.setLocation(convertLocation(snsCheckin.getPage().getLocation(), 1));
                }
                checkin.setPage(page);
            }
            checkins.add(checkin);
        }
        return checkins;
    }

    public static List<SocialNetworkJob> convertJobs(List<SNSJob> snsJobs) throws ConvertDataException {
        List<SocialNetworkJob> jobs = new ArrayList<SocialNetworkJob>();
        for (SNSJob snsJob : snsJobs) {
            // Jobs get no source. Each timestamp is set only when present, so an absent one leaves
            // the model's own value untouched.
            DetailSocialNetworkJob job = new DetailSocialNetworkJob();
            job.setId(snsJob.getId());
            job.setCustomerJobCode(snsJob.getCustomerJobCode());
            job.setDescription(snsJob.getDescription());
            job.setRequirement(snsJob.getSkillsAndExperience());
            job.setLocationDescription(snsJob.getLocationDescription());
            job.setSalary(snsJob.getSalary());
            job.setLink(snsJob.getSiteJobUrl());
            job.setReferralBonus(snsJob.getReferralBonus());
            if (snsJob.getPostingTimestamp() != null) job.setPostedTime(snsJob.getPostingTimestamp());
            if (snsJob.getExpirationTimestamp() != null) job.setExpirationTime(snsJob.getExpirationTimestamp());
            // Company and poster are converted as users, so either one present without an id
            // aborts the whole list.
            if (snsJob.getCompany() != null) job.setCompany(convertUser(snsJob.getCompany()));
            if (snsJob.getJobPoster() != null) job.setPoster(convertUser(snsJob.getJobPoster()));
            jobs.add(job);
        }
        return jobs;
    }

    public static List<SocialNetworkMessage> convertMessages(List<SNSPrivateMessage> snsMessages) throws ConvertDataException {
        List<SocialNetworkMessage> messages = new ArrayList<SocialNetworkMessage>();
        for (SNSPrivateMessage snsMessage : snsMessages) {
            // Messages carry no source. Sender and receiver are optional, but one present without
            // an id throws.
            SocialNetworkMessage message = new SocialNetworkMessage();
            message.setId(snsMessage.getId());
            message.setMessage(snsMessage.getMessage());
            message.setCreateTime(snsMessage.getCreatedTime());
            if (snsMessage.getSender() != null) message.setSender(convertUser(snsMessage.getSender()));
            if (snsMessage.getReceiver() != null) message.setReceiver(convertUser(snsMessage.getReceiver()));
            messages.add(message);
        }
        return messages;
    }

    public static List<SocialNetworkNotification> convertNotifications(List<SNSNotification> snsNotifications) throws ConvertDataException {
        // A null list is reported as a ConvertDataException. An empty list gives an empty result.
        if (snsNotifications == null) {
            throw new ConvertDataException("no notifications");
        }
        List<SocialNetworkNotification> notifications = new ArrayList<SocialNetworkNotification>();
        for (SNSNotification snsNotification : snsNotifications) {
            // Only body text, time and sender are copied; no id or source is set on a
            // notification.
            SocialNetworkNotification notification = new SocialNetworkNotification();
            notification.setMessage(snsNotification.getBodyText());
            notification.setCreatedTime(time(snsNotification.getUpdatedTime()));
            if (snsNotification.getSender() != null) notification.setSender(convertUser(snsNotification.getSender()));
            notifications.add(notification);
        }
        return notifications;
    }

    /**
     * Stream models exist for seven masks. Flickr (2) and Google (128) have none and throw.
     */
    private static SocialNetworkStreamItem newStreamItem(int source) throws ConvertDataException {
        switch (source) {
            case 1: return new DetailFacebookStreamItem();
            case 4: return new DetailPlurkStreamItem();
            case 8: return new DetailRenrenStreamItem();
            case 16: return new DetailTwitterStreamItem();
            case 32: return new DetailSinaStreamItem();
            case 64: return new DetailTencentStreamItem();
            case 256: return new DetailLinkedinStreamItem();
            default: throw new ConvertDataException("unknown stream source " + source);
        }
    }

    /**
     * The posts of one getStream answer; each author is taken from the answer's users when it is
     * there, else built from the post's poster fields. The other entries are not used.
     */
    public static List<SocialNetworkStreamItem> convertStreamItems(int source, Object post, Object user, Object place,
            Object album, Object media) throws ConvertDataException {
        // Here source is already a mask, because it goes straight to newStreamItem and setSource.
        // If post is not a List, nothing is converted and the call throws.
        if (!(post instanceof List)) {
            throw new ConvertDataException("no posts");
        }
        List<SocialNetworkUser> users = new ArrayList<SocialNetworkUser>();
        // Users are converted first so that posts can share them as authors. A user argument that
        // is not a List leaves the table empty, and entries that are not SNSUser are skipped. One
        // user without an id aborts the whole call.
        if (user instanceof List) {
            for (Object item : (List<?>) user) {
                if (item instanceof SNSUser) users.add(convertUser((SNSUser) item));
            }
        }
        List<SocialNetworkStreamItem> items = new ArrayList<SocialNetworkStreamItem>();
        for (Object item : (List<?>) post) {
            // Entries that are not SNSPost are skipped without error.
            if (!(item instanceof SNSPost)) continue;
            SNSPost snsPost = (SNSPost) item;
            SocialNetworkStreamItem streamItem = newStreamItem(source);
            streamItem.setSource(source);
            streamItem.setId(snsPost.getPostId());
            streamItem.setCategory(snsPost.getType());
            streamItem.setCreatedTime(time(snsPost.getCreatedTime()));
            // Facebook, Twitter and LinkedIn posts hold their text in their own structures. Any
            // other SNSPost uses getMessage.
            streamItem.setMessage(snsPost instanceof Post ? ((Post) snsPost).getPostMessage()
                    : snsPost instanceof TwitterTweet ? ((TwitterTweet) snsPost).getContent().getMessage()
                    : snsPost instanceof LinkedinPost ? ((LinkedinPost) snsPost).getUpdateContent().getMessage()
                    : snsPost.getMessage());
            // A LinkedIn post keeps its author in getFrom() unless it set the poster fields.
            SNSUser from = snsPost.getPosterId() == null && snsPost instanceof LinkedinPost
                    ? ((LinkedinPost) snsPost).getFrom() : null;
            // Example: a LinkedIn post with no poster id whose getFrom() user has id "x" is
            // matched as "x". Every other post uses getPosterId().
            String posterId = from != null ? from.getUserId() : snsPost.getPosterId();
            SocialNetworkUser author = null;
            // Converted users never have a null id, since convertUser rejects them, so calling
            // equals on u cannot fail. The loop does not stop at a match, so with duplicate ids
            // the last matching user wins.
            for (SocialNetworkUser u : users) {
                if (u.getId().equals(posterId)) author = u;
            }
            // With no match, the author is built from the post itself under the item's mask. A
            // post with no poster id and no getFrom() user gets an author whose id is null.
            if (author == null) {
                author = newUser(source);
                author.setSource(source);
                author.setId(posterId);
                author.setName(from != null ? from.getUserName() : snsPost.getPosterName());
                author.setAvatorUrl(from != null ? from.getUserImageUrl() : snsPost.getProfileImageUrl());
            }
            streamItem.setAuthor(author);
            items.add(streamItem);
        }
        return items;
    }
}
