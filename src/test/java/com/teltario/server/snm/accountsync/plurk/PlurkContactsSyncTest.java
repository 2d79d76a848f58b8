/*
 * Runs a Plurk contacts sync from start to finish inside Robolectric. A
 * SocialNetworkManagerService is created and logged in through SnmTestSupport.login with one
 * friend. Its binder is then registered, so that binding to that service component from the app
 * returns this logged-in instance, and only after that is PlurkContactsSyncService run against the
 * account. The assertions read back the profile's raw contact and data rows, and the single friend
 * raw contact with its data rows, and compare them as the strings SyncTestSupport.rows builds. The
 * login has to finish and the binding has to be registered before the sync starts.
 */
package com.teltario.server.snm.accountsync.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.accountsync.SyncTestSupport;
import com.teltario.socialnetwork.data.SNSUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: a contacts sync of a Plurk account writes its profile and its friends (name, photo row,
 * birthday) into the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlurkContactsSyncTest {

    @Test
    public void profileAndFriendsBecomeContacts() throws Exception {
        Application app = SnmTestSupport.freshApp();
        // The contacts authority is backed by the test's PhoneTables provider, so everything the
        // sync writes lands in tables this test can query.
        Robolectric.setupContentProvider(SyncTestSupport.PhoneTables.class, ContactsContract.AUTHORITY);
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        SNSUser friend = new SNSUser();
        // This is the same value 2 as the engine code that login is given below.
        friend.setUserSource(2);
        friend.setUserId("pl-2");
        friend.setUserName("Bo");
        friend.setUserBirthday("1990-03-05");
        friend.setMyRelation(1);
        // Plurk's engine reports itself with code 2.
        SnmTestSupport.Callbacks callbacks = SnmTestSupport.login(service, 4, 2, "pl-1", null, friend);
        // Waits for the login callback before the binder is registered and the sync runs.
        assertEquals("login 4 1", callbacks.next("login 4"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocialNetworkManagerService.class), service.onBind(new Intent()));

        Account account = new Account("pl-1", "com.teltario.zenui.account.plurk");
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        assertNotNull(SyncTestSupport.sync(PlurkContactsSyncService.class, account, ContactsContract.AUTHORITY));

        ContentResolver resolver = app.getContentResolver();
        // Profile raw contacts are read from their own profile URI, apart from ordinary raw
        // contacts; the profile's source id is the account name "pl-1".
        assertEquals("[pl-1]", SyncTestSupport.rows(resolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                new String[] { "sourceid" }, "account_type = ?", new String[] { account.type }, null)).toString());
        // Ordered by _id: a structured-name row whose data3 (the family name column) is "User
        // pl-1", then a photo row with no data3.
        assertEquals("[" + StructuredName.CONTENT_ITEM_TYPE + " User pl-1, " + Photo.CONTENT_ITEM_TYPE + " null]",
                SyncTestSupport.rows(resolver.query(ContactsContract.Profile.CONTENT_URI.buildUpon().appendPath("data").build(),
                        new String[] { "mimetype", "data3" }, null, null, "_id")).toString());

        Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id", "sourceid" },
                "account_type = ?", new String[] { account.type }, null);
        assertTrue(raw.moveToFirst());
        assertEquals("pl-2", raw.getString(1));
        // Kept so that the friend's data rows can be selected by raw_contact_id.
        String rawId = raw.getString(0);
        // Exactly one ordinary raw contact of this account type, the friend, because the profile's
        // raw contact is not returned by this URI.
        assertEquals(1, raw.getCount());
        raw.close();
        // coalesce(data3, data1) shows the family name for the name row and data1, the start date,
        // for the event row; the photo row has neither, so it prints null. Rows appear by _id:
        // name, photo, event.
        assertEquals("[" + StructuredName.CONTENT_ITEM_TYPE + " Bo, " + Photo.CONTENT_ITEM_TYPE + " null, "
                + Event.CONTENT_ITEM_TYPE + " 1990-03-05]",
                SyncTestSupport.rows(resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "mimetype",
                        "coalesce(data3, data1)" }, "raw_contact_id = ?", new String[] { rawId }, "_id")).toString());
    }
}
