/*
 * Declares the content URIs through which the social network provider's data is addressed. Every
 * URI starts from AUTHORITY_URI plus one path segment, and the detail and per-kind URIs append a
 * second segment to their class's CONTENT_URI, which is why each CONTENT_URI is declared before
 * the URIs built from it. The first path segments are the same names as the tables the database
 * helper creates. Most table classes extend SocialNetworkData to inherit the BaseColumns column
 * names; StreamItemData and UserData implement BaseColumns directly and group their per-kind URIs
 * in nested classes.
 */
package com.teltario.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SocialNetworkContract {

    /**
     * Base URI of the social network content provider.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.teltario.socialnetwork");

    /**
     * Instances carry no state, since every member of the contract is static.
     */
    public SocialNetworkContract() {
    }

    /**
     * Empty base that only carries the BaseColumns constants, so a table class such as Albums
     * exposes Albums._ID, naming the _id primary key column that every table in the helper
     * declares.
     */
    public static class SocialNetworkData implements BaseColumns {

    }

    public static final class Albums extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                AUTHORITY_URI, "albums");

        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "detail_info");

    }

    public static final class Media extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "media");

        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "detail_info");

    }

    public static final class StreamItems extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "stream_items");

        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "detail_info");

    }

    public static final class StreamItemData implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "stream_item_data");

        public static final class Status {
            public static final Uri CONTENT_STATUS_URI = Uri.withAppendedPath(CONTENT_URI,
                    "status");
        }

        public static final class Link {
            public static final Uri CONTENT_LINK_URI = Uri.withAppendedPath(CONTENT_URI,
                    "link");
        }

        public static final class Photo {
            public static final Uri CONTENT_PHOTO_URI = Uri.withAppendedPath(CONTENT_URI,
                    "photo");
        }

        public static final class Video {
            public static final Uri CONTENT_VIDEO_URI = Uri.withAppendedPath(CONTENT_URI,
                    "video");
        }
    }

    public static final class Users extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "users");

        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "detail_info");
    }

    /**
     * Laid out like StreamItemData, with the nested classes adding avator, cover and recent_photo
     * segments under user_data; the matching table allows at most one row per raw_user_id and
     * data_type pair.
     */
    public static final class UserData implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "user_data");

        public static final class Avator {
            public static final Uri CONTENT_AVATOR_URI = Uri.withAppendedPath(CONTENT_URI,
                    "avator");
        }

        public static final class Cover {
            public static final Uri CONTENT_COVER_URI = Uri.withAppendedPath(CONTENT_URI,
                    "cover");
        }

        public static final class RecentPhoto {
            public static final Uri CONTENT_RECENTPHOTO_URI = Uri.withAppendedPath(CONTENT_URI,
                    "recent_photo");
        }
    }

    public static final class Comments extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "comments");

        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "detail_info");
    }

    /**
     * Locations, Events and FriendGroups expose only CONTENT_URI, with no detail_info URI.
     */
    public static final class Locations extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "locations");

    }

    public static final class Events extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "events");

    }

    public static final class FriendGroups extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "friend_groups");

    }

    public static final class Checkins extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "checkins");
        
        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "detail_info");

    }

    public static final class Pages extends SocialNetworkData {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                "pages");

        public static final Uri DETAIL_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "detail_info");

    }
}
