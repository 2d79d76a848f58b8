/*
 * Syncs a Tencent Weibo account twice in a row against a TencentWeiboServer: first contacts, then
 * calendar. The server is given two users, a follow from the account's user to the other, and a
 * token grant. An account holding that token is added to AccountManager. Both contacts and
 * calendar authorities are backed by PhoneTables, and the static API singletons are cleared. The
 * contacts sync must leave exactly the followed user as a raw contact. The calendar sync must then
 * create one read-only calendar for the account, one yearly all-day birthday event with a sync id
 * built from the user id, and one extended property on that event.
 */
package com.teltario.server.snm.accountsync.tencentweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.accountsync.SyncTestSupport;
import com.teltario.socialnetwork.tencentweibo.TencentWeiboDispatcher;
import com.teltario.socialnetwork.tencentweibo.api.TencentWeiboApi;
import com.teltario.stubs.TencentWeiboServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 2: against the Tencent Weibo stand-in, a contacts sync of the account stores the users it
 * follows, and a calendar sync makes the account's read-only calendar and puts each one's
 * birthday in it as a yearly all-day event.
 */
@RunWith(RobolectricTestRunner.class)
public class TencentWeiboCalendarSyncTest {
    /**
     * A new server for each test instance, stopped in tearDown.
     */
    private final TencentWeiboServer server;

    public TencentWeiboCalendarSyncTest() throws Exception {
        server = new TencentWeiboServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void friendsBecomeContactsAndTheirBirthdaysEventsOfTheAccountsCalendar() throws Exception {
        server.setHostProperties();
        server.addUser("tc-1", "User", "Shenzhen");
        server.addUser("tc-2", "Ann", "");
        // The account's user tc-1 follows tc-2, so tc-2 is the only user expected to become a
        // contact.
        server.follow("tc-1", "tc-2");
        server.grant("tok", "tc-1");
        Application app = SnmTestSupport.freshApp();
        Bundle data = new Bundle();
        data.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", "tok");
        // TOKEN_SECRET carries the user id "tc-1", the same pair that grant registered with the
        // token "tok".
        data.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", "tc-1");
        Account account = new Account("tc-1", "com.teltario.zenui.account.tencentweibo");
        AccountManager.get(app).addAccountExplicitly(account, null, data);
        // Both classes hold a static "instance", so clearing them keeps an object built in an
        // earlier test from being reused in this one.
        ReflectionHelpers.setStaticField(TencentWeiboApi.class, "instance", null);
        ReflectionHelpers.setStaticField(TencentWeiboDispatcher.class, "instance", null);
        Robolectric.setupContentProvider(SyncTestSupport.PhoneTables.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SyncTestSupport.PhoneTables.class, CalendarContract.AUTHORITY);
        SyncTestSupport.profileStored(app, 64);

        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        assertNotNull(SyncTestSupport.sync(TencentWeiboContactsSyncService.class, account, ContactsContract.AUTHORITY));
        ContentResolver resolver = app.getContentResolver();
        // Only tc-2 is listed, so the account's own user tc-1 is not stored as an ordinary raw
        // contact.
        assertEquals("[tc-2]", SyncTestSupport.rows(resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { "sourceid" }, "account_type = ?", new String[] { account.type }, null)).toString());

        // Runs after the contacts sync, and the event asserted below belongs to tc-2, the one
        // contact written there.
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
        assertNotNull(SyncTestSupport.sync(TencentWeiboCalendarSyncService.class, account, CalendarContract.AUTHORITY));
        // One calendar, _id 1, owned by the account's name and type, with read-only access.
        assertEquals("[1 tc-1 " + account.type + " " + CalendarContract.Calendars.CAL_ACCESS_READ + "]",
                SyncTestSupport.rows(resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] { "_id",
                        "account_name", "account_type", "calendar_access_level" }, null, null, null)).toString());
        // 1990-05-04 00:00 UTC, the stand-in's birthday of every user
        assertEquals("[1 1 tc-2@birthday Ann's birthday 641779200000 FREQ=YEARLY 1]",
                SyncTestSupport.rows(resolver.query(CalendarContract.Events.CONTENT_URI, new String[] { "_id",
                        "calendar_id", "_sync_id", "title", "dtstart", "rrule", "allDay" }, "account_name = ?",
                        new String[] { "tc-1" }, null)).toString());
        // Event 1 carries a single extended property, named "eventtype_id".
        assertEquals("[1 eventtype_id]", SyncTestSupport.rows(resolver.query(CalendarContract.ExtendedProperties.CONTENT_URI,
                new String[] { "event_id", "name" }, null, null, null)).toString());
    }
}
