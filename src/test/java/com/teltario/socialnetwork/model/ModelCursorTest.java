/*
 * Builds the provider's database through DatabaseHelper, fills it with rows, and rebuilds models
 * from cursors over joined tables. setUp inserts a user, its avatar row and its current location;
 * the user test joins all three and checks DetailFacebookUser, and the comment test adds a comment
 * and checks DetailFacebookComment with its author joined in. The model constructors read the
 * cursor's current row, so each test moves to the first row before building.
 */
package com.teltario.socialnetwork.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltario.provider.socialnetwork.DatabaseHelper;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Models are rebuilt from the provider's tables, joined as the provider joins them. */
@RunWith(RobolectricTestRunner.class)
public class ModelCursorTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // A writable database named test.db built by DatabaseHelper; tearDown closes it after each
        // test.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "test.db", null, 20).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("source", 1);
        user.put("account", "ACCOUNT_SINGLE");
        user.put("user_id", "u1");
        user.put("user_name", "Ann");
        user.put("relation", "ME");
        user.put("gender", "female");
        user.put("birthday", "01/02");
        user.put("current_loc", "loc1");
        // us_data1 on the user row carries the cover URL that getCoverUrl reports.
        user.put("us_data1", "http://a/cover.jpg");
        // The returned row id becomes the avatar row's raw_user_id, which is what the user join
        // matches on.
        long rawId = db.insertOrThrow("users", null, user);
        ContentValues avator = new ContentValues();
        avator.put("raw_user_id", rawId);
        // data_type avator is the value the join selects for the avatar row.
        avator.put("data_type", "avator");
        avator.put("dirty", 0);
        // Only usd_data2 is set, holding the avatar URL, so the avatar path read back is null.
        avator.put("usd_data2", "http://a/u1.jpg");
        db.insertOrThrow("user_data", null, avator);
        ContentValues location = new ContentValues();
        location.put("source", 1);
        location.put("account", "ACCOUNT_SINGLE");
        // location_id equals the user's current_loc, so the join attaches this location to the
        // user.
        location.put("location_id", "loc1");
        // Stored as text, read back as the number 59.9 and checked with a 1e-9 tolerance.
        location.put("latitude", "59.9");
        location.put("longitude", "10.7");
        location.put("location_name", "Oslo");
        db.insertOrThrow("locations", null, location);
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void userRowWithAvatarAndLocationBuildsTheUser() {
        // The LEFT OUTER JOINs keep the user row even when no avatar or location row matches.
        Cursor cursor = db.rawQuery("SELECT users.*, user_data.usd_data1, user_data.usd_data2,"
                + " locations.location_id, locations.location_name, locations.latitude FROM users"
                + " LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id AND user_data.data_type = 'avator')"
                + " LEFT OUTER JOIN locations ON (locations.location_id = users.current_loc)", null);
        try {
            cursor.moveToFirst();
            DetailFacebookUser user = new DetailFacebookUser(cursor);
            assertEquals("u1", user.getId());
            assertEquals("Ann", user.getName());
            assertEquals(SocialNetworkUser.Relation.ME, user.getRelation());
            assertEquals("01/02", user.getBirthday());
            assertEquals("http://a/u1.jpg", user.getAvatorUrl());
            assertNull(user.getAvatorPath());
            assertEquals("http://a/cover.jpg", user.getCoverUrl());
            assertEquals(1, user.getSource());
            assertEquals("Oslo", user.getCurrentLocation().getName());
            assertEquals(59.9, user.getCurrentLocation().getLatitude(), 1e-9);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void commentRowNamesItsParentAndAuthor() {
        ContentValues comment = new ContentValues();
        comment.put("source", 1);
        comment.put("account", "ACCOUNT_SINGLE");
        comment.put("comment_id", "c1");
        comment.put("author_id", "u1");
        // The parent type is stored as the text PHOTO and read back as the enum value.
        comment.put("parent_object_type", "PHOTO");
        comment.put("parent_object_id", "ph1");
        comment.put("message", "nice");
        comment.put("timestamp", 99L);
        db.insertOrThrow("comments", null, comment);
        // Joining users on author_id brings in user_name, which becomes the author's name.
        Cursor cursor = db.rawQuery("SELECT comments.*, users.user_id, users.user_name FROM comments"
                + " LEFT OUTER JOIN users ON (users.user_id = comments.author_id)", null);
        try {
            cursor.moveToFirst();
            DetailFacebookComment back = new DetailFacebookComment(cursor);
            assertEquals("c1", back.getId());
            assertEquals(SocialNetworkComment.CommentParentType.PHOTO, back.getParentType());
            assertEquals("ph1", back.getParentId());
            assertEquals("nice", back.getMessage());
            assertEquals(99L, back.getCreatedTime());
            assertEquals("Ann", back.getAuthor().getName());
        } finally {
            cursor.close();
        }
    }
}
