/*
 * Each constant pairs a Graph path template with the comma-separated field list to request.
 * getPath puts the object id, or "me", into the template, and the getParams overloads build a
 * fresh Bundle in layers: the fields and any fixed extras first, then offset and limit, then the
 * since and until bounds. Place search has its own static builder on top of SEARCH_PLACE.
 */
package com.teltario.socialnetwork.facebook.api;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The Graph API reads of FacebookApiWithGraphApi: each names its path under an object id and the
 * fields that JacksonParserWithGraphApi reads from the answer.
 */
public enum GRAPH_METHOD {
    USER("%s", Fields.USER),
    HOME("%s/home", Fields.POST),
    OBJECT_LIKES("%s/likes", "id,name,picture"),
    COMMENTS("%s/comments", "id,from,message,created_time,like_count,user_likes"),
    NOTIFICATIONS("%s/notifications", "id,from,to,updated_time,title,unread,object_id"),
    /**
     * The path has no %s, so getPath ignores the id and always returns "search".
     */
    SEARCH_PLACE("search", "id,name,category,category_list,location"),
    PAGE("%s", "page_id,name,about,bio,booking_agent,checkins,categories,current_location,location,"
            + "page_url,fan_count,features,food_styles,general_info,phone,pic_cover,pic_large,type,website,"
            + "description,general_manager,culinary_team,price_range,hours,budget_recs,restaurant_services,"
            + "restaurant_specialties,payment_options"),
    FRIENDS_INFO("%s/friends", Fields.USER),
    /**
     * Uses the same edge as FRIENDS_INFO but asks only for ids.
     */
    FRIENDS_ID("%s/friends", "id"),
    PAGES("%s/accounts", "id,name,picture"),
    GROUPS("%s/groups", "id,name,picture"),
    GROUPS_MEMBERS("%s/friendlists", "id,name,members"),
    FEED("%s/feed", Fields.POST),
    PHOTOS("%s/photos", Fields.PHOTO),
    PHOTO("%s", Fields.PHOTO),
    ALBUMS("%s/albums", Fields.ALBUM),
    ALBUM("%s", Fields.ALBUM),
    ALBUM_COVER("%s", Fields.PHOTO),
    /**
     * Same path and fields as PHOTOS. The only difference is the type=tagged parameter that
     * getParams adds for this constant.
     */
    TAGGEDPHOTOS("%s/photos", Fields.PHOTO),
    POST("%s", Fields.POST),
    EVENTS("%s/events", Fields.EVENT),
    EVENTS_DECLIENED("%s/events/declined", Fields.EVENT),
    VIDEO("%s", Fields.VIDEO),
    VIDEOS("%s/videos", Fields.VIDEO);

    /**
     * Field lists shared by several constants, kept in one place so that, for example, PHOTO,
     * PHOTOS, ALBUM_COVER and TAGGEDPHOTOS stay in step.
     */
    private static class Fields {
        static final String USER = "id,name,birthday,cover,relationship_status,sex,email,hometown,location,"
                + "about_me,interests,activities,significant_other,picture";
        static final String POST = "id,message,name,description,object_id,caption,created_time,updated_time,"
                + "type,source,link,from";
        static final String PHOTO = "id,album,source,width,height,name,created_time,updated_time,from,tags";
        static final String ALBUM = "id,cover_photo,name,created_time,updated_time,description,link,count,from";
        static final String EVENT = "id,name,start_time,end_time,location,owner,rsvp_status";
        static final String VIDEO = "id,created_time,description,from,source,picture,updated_time";
    }

    private final String path;
    private final String fields;

    GRAPH_METHOD(String path, String fields) {
        this.path = path;
        this.fields = fields;
    }

    /** The path under the object id; an empty id means the signed-in user ("me"). */
    public String getPath(String id) {
        // HOME.getPath("123") gives "123/home", while getPath(null) or getPath("") gives
        // "me/home".
        return String.format(path, TextUtils.isEmpty(id) ? "me" : id);
    }

    public Bundle getParams() {
        // A new Bundle on every call, so the overloads below can add keys without touching any
        // other request's parameters.
        Bundle b = new Bundle();
        b.putString("fields", fields);
        // Only these two constants carry fixed extra parameters; every other read sends just its
        // fields.
        if (this == TAGGEDPHOTOS) b.putString("type", "tagged");
        if (this == NOTIFICATIONS) b.putString("include_read", "true");
        return b;
    }

    public Bundle getParams(int offset, int limit) {
        Bundle b = getParams();
        // Offset and limit are sent as decimal strings exactly as given, and nothing checks their
        // range.
        b.putString("offset", String.valueOf(offset));
        b.putString("limit", String.valueOf(limit));
        return b;
    }

    /** since and until in milliseconds (sent as Graph's seconds); a bound of 0 or less, or none, is left open. */
    public Bundle getParams(long since, long until, int offset, int limit) {
        Bundle b = getParams(offset, limit);
        // Milliseconds become seconds by integer division, so 1500 sends since=1 and 500 sends
        // since=0.
        if (since > 0) b.putString("since", String.valueOf(since / 1000));
        // Long.MAX_VALUE counts as open, so a caller can pass it for an upper end with no until
        // sent.
        if (until > 0 && until != Long.MAX_VALUE) b.putString("until", String.valueOf(until / 1000));
        return b;
    }

    /**
     * Starts from SEARCH_PLACE's fields, offset and limit. A null or empty query leaves q out, so
     * the search runs on the centre and distance alone.
     */
    public static Bundle getSearchPlaceParams(String q, double lat, double lng, int distance, int offset, int limit) {
        Bundle b = SEARCH_PLACE.getParams(offset, limit);
        if (!TextUtils.isEmpty(q)) b.putString("q", q);
        b.putString("type", "place");
        // The doubles are joined with Java's default formatting, so 25.03 and 121.56 give
        // center=25.03,121.56.
        b.putString("center", lat + "," + lng);
        b.putString("distance", String.valueOf(distance));
        return b;
    }
}
