package com.teltario.server.snm.assistants;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;

import java.util.Arrays;

/**
 * Fills what the engine of a source needs on the parameters before the call: the single-account
 * sources act for "ACCOUNT_SINGLE" when no account is named. Google (128) keeps its own names and
 * gets the ids its engine reads: the signed-in user's id (from the account's ME row) and, for one
 * photo (id type 6), the album id of the stored media row. A Sina reply names only the comment;
 * it gets the post id of the stored comment row.
 * Like and video parameters carry no account.
 */
public class ParameterWrapper {

    private static String account(int source, String accountId) {
        return accountId == null && source != 128 ? "ACCOUNT_SINGLE" : accountId;
    }

    public static void wrap(Context context, int source, CommentParameters param) {
        param.setAccountId(account(source, param.getAccountId()));
        if (source == 128 && param.getIdType() == 6) {
            param.setUserId(myId(context, param.getAccountId()));
            param.setAlbumId(albumId(context, param.getAccountId(), param.getId()));
        } else if (source == 32 && param.getId() == null) {
            param.setId(first(context, SocialNetworkContract.Comments.CONTENT_URI, "parent_object_id",
                    "source = ? AND comment_id = ?", "32", param.getCommentId()));
        }
    }

    public static void wrap(Context context, int source, PhotoParameters param) {
        param.setAccountId(account(source, param.getAccountId()));
        if (source == 128 && param.getIdType() == 1) {
            param.setId2(myId(context, param.getAccountId()));
        } else if (source == 128 && param.getIdType() == 6) {
            param.setUserId(myId(context, param.getAccountId()));
            param.setId2(albumId(context, param.getAccountId(), param.getId()));
        }
    }

    public static void wrap(Context context, int source, LikeParameters param) {
    }

    public static void wrap(Context context, int source, VideoParameters param) {
    }

    private static String myId(Context context, String accountName) {
        return first(context, SocialNetworkContract.Users.CONTENT_URI, "user_id",
                "source = ? AND account = ? AND relation = ?", "128", accountName, SocialNetworkUser.Relation.ME.name());
    }

    private static String albumId(Context context, String accountName, String mediaId) {
        return first(context, SocialNetworkContract.Media.DETAIL_CONTENT_URI, "album_id",
                "source = ? AND account = ? AND media_id = ?", "128", accountName, mediaId);
    }

    /** The column of the first matching row, or null (also when a value is missing). */
    private static String first(Context context, Uri uri, String column, String selection, String... args) {
        if (Arrays.asList(args).contains(null)) return null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
