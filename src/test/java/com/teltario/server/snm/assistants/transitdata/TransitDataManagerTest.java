/*
 * Feeds TransitDataManager.transitAlbums three album lists from two sources and checks the rows
 * left in the SocialNetworkContract albums table. The third call, from source 1 only, must remove
 * that source's album that has disappeared while leaving source 2's album with the same id.
 */
package com.teltario.server.snm.assistants.transitdata;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.SnmTestSupport;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a sync of albums writes to the provider, and what it removes. */
@RunWith(RobolectricTestRunner.class)
public class TransitDataManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SnmTestSupport.freshApp();
    }

    /**
     * Every album built here has account "ann" and author "u1", so calls differ only in source and
     * album id.
     */
    private static SocialNetworkAlbum album(int source, String id) {
        SocialNetworkUser author = new SocialNetworkUser();
        author.setId("u1");
        SocialNetworkAlbum album = new SocialNetworkAlbum();
        album.setSource(source);
        album.setAccountName("ann");
        album.setId(id);
        album.setName("Album " + id);
        album.setAuthor(author);
        return album;
    }

    /**
     * Rows come back as "source album_id" strings ordered by _id, so the expected list follows
     * insertion order.
     */
    private List<String> albums() {
        List<String> rows = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI,
                new String[] {"source", "album_id"}, null, null, "_id");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void aSyncRemovesOnlyItsOwnSourcesStaleAlbums() throws Exception {
        TransitDataManager.transitAlbums(app, Arrays.asList(album(1, "a1")));
        TransitDataManager.transitAlbums(app, Arrays.asList(album(2, "a1")));
        // the first network's next sync no longer has a1: the other network's album of that id stays
        TransitDataManager.transitAlbums(app, Arrays.asList(album(1, "a2")));
        // Traced: the calls insert 1 a1, then 2 a1; the third drops 1 a1 and inserts 1 a2, which
        // leaves 2 a1 and then 1 a2 by _id.
        assertEquals("[2 a1, 1 a2]", albums().toString());
    }
}
