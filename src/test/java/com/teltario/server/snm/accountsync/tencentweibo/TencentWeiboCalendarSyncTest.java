package com.teltario.server.snm.accountsync.tencentweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.CalendarContract;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.accountsync.SyncTestSupport;
import com.teltario.socialnetwork.data.SNSUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: a calendar sync of a Tencent Weibo account makes the account's read-only calendar and
 * puts each friend's birthday in it as a yearly all-day event.
 */
@RunWith(RobolectricTestRunner.class)
public class TencentWeiboCalendarSyncTest {

    @Test
    public void friendsBirthdaysBecomeEventsOfTheAccountsCalendar() throws Exception {
        Application app = SnmTestSupport.freshApp();
        Robolectric.setupContentProvider(SyncTestSupport.PhoneTables.class, CalendarContract.AUTHORITY);
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        SNSUser friend = new SNSUser();
        friend.setUserSource(8);
        friend.setUserId("tc-2");
        friend.setUserName("Ann");
        friend.setUserBirthday("1990-3-5");
        friend.setMyRelation(1);
        // Tencent Weibo's engine reports itself with code 8.
        SnmTestSupport.Callbacks callbacks = SnmTestSupport.login(service, 64, 8, "tc-1", null, friend);
        assertEquals("login 64 1", callbacks.next("login 64"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocialNetworkManagerService.class), service.onBind(new Intent()));

        Account account = new Account("tc-1", "com.teltario.zenui.account.tencentweibo");
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
        assertNotNull(SyncTestSupport.sync(TencentWeiboCalendarSyncService.class, account, CalendarContract.AUTHORITY));

        ContentResolver resolver = app.getContentResolver();
        assertEquals("[1 tc-1 " + account.type + " " + CalendarContract.Calendars.CAL_ACCESS_READ + "]",
                SyncTestSupport.rows(resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] { "_id",
                        "account_name", "account_type", "calendar_access_level" }, null, null, null)).toString());
        // 1990-03-05 00:00 UTC
        assertEquals("[1 1 tc-2@birthday Ann's birthday 636595200000 FREQ=YEARLY 1]",
                SyncTestSupport.rows(resolver.query(CalendarContract.Events.CONTENT_URI, new String[] { "_id",
                        "calendar_id", "_sync_id", "title", "dtstart", "rrule", "allDay" }, "account_name = ?",
                        new String[] { "tc-1" }, null)).toString());
        assertEquals("[1 eventtype_id]", SyncTestSupport.rows(resolver.query(CalendarContract.ExtendedProperties.CONTENT_URI,
                new String[] { "event_id", "name" }, null, null, null)).toString());
    }
}
