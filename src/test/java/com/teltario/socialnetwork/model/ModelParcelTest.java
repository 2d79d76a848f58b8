/*
 * Checks that the Facebook detail models and two detail models of this package survive a write to
 * a Parcel and a read back. roundTrip writes one model, rewinds, reads it back and checks that the
 * reader used up every byte written. The stream-item test builds a tree of models that share one
 * author object and checks each nested value after the trip. The second test does the same for a
 * job and a friend group.
 */
package com.teltario.socialnetwork.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.album.DetailFacebookAlbum;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.FacebookPhoto;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Models cross the binder as parcels: what is written must come back whole, nested models too. */
@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    /**
     * Returns the copy read back. writeParcelable stores the class name ahead of the fields, so
     * readParcelable picks the concrete class itself; that is why the model's own class loader is
     * passed.
     */
    private static <T extends Parcelable> T roundTrip(T model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            // A flags value of 0 writes the model as plain stored data.
            parcel.writeParcelable(model, 0);
            // Rewinds to the start so the read sees exactly what was just written.
            parcel.setDataPosition(0);
            T back = parcel.readParcelable(model.getClass().getClassLoader());
            // A write that puts out more or fewer values than the read takes in leaves the
            // position short of, or past, the data size, so this catches field mismatches that the
            // value checks might miss.
            assertEquals("parcel read to its end", parcel.dataSize(), parcel.dataPosition());
            return back;
        } finally {
            // Runs in finally so the parcel goes back to the pool even when an assertion fails.
            parcel.recycle();
        }
    }

    @Test
    public void streamItemWithItsUsersPhotosCommentsAndPlaceComesBackWhole() {
        // The same author object is reused as the comment author and as a liker, so it is written
        // three times inside one parcel.
        DetailFacebookUser author = new DetailFacebookUser();
        author.setId("u1");
        author.setName("Ann");
        author.setRelation(SocialNetworkUser.Relation.FRIEND);
        author.setAvatorUrl("http://a/u1.jpg");
        author.setCoverUrl("http://a/cover.jpg");
        SocialNetworkLocation hometown = new SocialNetworkLocation();
        hometown.setName("Oslo");
        author.setHometown(hometown);

        DetailFacebookStreamItem item = new DetailFacebookStreamItem();
        item.setId("p1");
        item.setMessage("hello");
        item.setCreatedTime(1234L);
        item.setAuthor(author);
        item.setAccountName("acc");
        DetailFacebookAlbum album = new DetailFacebookAlbum();
        album.setId("al1");
        item.setContentAlbum(album);
        FacebookPhoto photo = new FacebookPhoto("ph1");
        photo.setLikeCount(7);
        // Photos, comments and likers go into the lists the item returns, so those getters must
        // hand back live, non-null lists.
        item.getContentPhotos().add(photo);
        DetailSocialNetworkLocation place = new DetailSocialNetworkLocation();
        place.setId("loc9");
        place.setLatitude(25.5);
        item.setContentLocation(place);
        DetailFacebookComment comment = new DetailFacebookComment();
        comment.setId("c1");
        comment.setParent(SocialNetworkComment.CommentParentType.STREAMITEM, "p1");
        comment.setAuthor(author);
        item.getComments().add(comment);
        item.getLikers().add(author);

        DetailFacebookStreamItem back = roundTrip(item, DetailFacebookStreamItem.CREATOR);

        assertEquals("p1", back.getId());
        assertEquals("hello", back.getMessage());
        assertEquals(1234L, back.getCreatedTime());
        // The source is never set above, so a value of 1 has to come from the item class itself
        // and must survive the trip.
        assertEquals(1, back.getSource());
        assertEquals("acc", back.getAccountName());
        // The cast passes only if the author comes back as the subclass and not as the base user
        // type.
        DetailFacebookUser backAuthor = (DetailFacebookUser) back.getAuthor();
        assertEquals("u1", backAuthor.getId());
        assertEquals(SocialNetworkUser.Relation.FRIEND, backAuthor.getRelation());
        assertEquals("http://a/cover.jpg", backAuthor.getCoverUrl());
        assertEquals("Oslo", backAuthor.getHometown().getName());
        assertEquals("al1", back.getContentAlbum().getId());
        assertEquals(7, ((FacebookPhoto) back.getContentPhotos().get(0)).getLikeCount());
        assertEquals("loc9", back.getContentLocation().getId());
        assertEquals(25.5, back.getContentLocation().getLatitude(), 0);
        assertEquals("c1", back.getComments().get(0).getId());
        assertEquals("u1", back.getLikers().get(0).getId());
        // The recipient was never set, and it must read back as null rather than as an empty
        // object.
        assertEquals(null, back.getRecipient());
    }

    @Test
    public void detailJobAndDetailFriendGroupKeepTheirIds() {
        DetailSocialNetworkJob job = new DetailSocialNetworkJob();
        job.setId("job7");
        job.setCategory(SocialNetworkJob.JobCategory.FULLTIME);
        job.setSalary("100");
        DetailSocialNetworkJob jobBack = roundTrip(job, DetailSocialNetworkJob.CREATOR);
        // Fields are read directly here; the test shares their package.
        assertEquals("job7", jobBack.mId);
        assertEquals("100", jobBack.mSalary);

        DetailSocialNetworkFriendGroup group = new DetailSocialNetworkFriendGroup();
        group.setId("g1");
        group.setName("Family");
        group.setMemberIds("u1,u2");
        DetailSocialNetworkFriendGroup groupBack = roundTrip(group, DetailSocialNetworkFriendGroup.CREATOR);
        assertEquals("g1", groupBack.getId());
        assertEquals("Family", groupBack.getName());
        // The members were set as one comma-joined string, and the second id must still be found
        // after the trip.
        assertTrue(groupBack.getMemberIds().contains("u2"));
    }
}
