/*
 * Keeps one calendar per account and mirrors a list of social-network events into it through the
 * calendar provider. syncCalendar creates the calendar when none exists for the account's name and
 * type. syncEvents matches each event against the row whose sync id equals the event id and
 * updates that row, or inserts a new one when none matches. Its operations go on a batch that runs
 * each time it holds 50 operations and once more at the end. Both entry points are static
 * synchronized, so calls to them are serialized on the class lock.
 */
package com.teltario.server.snm.accountsync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.teltario.server.snm.assistants.transitdata.BatchOperation;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.SocialNetworkEvent;

import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarManager {
    private static final String TAG = CalendarManager.class.getSimpleName();

    public synchronized static boolean syncCalendar(Context context, Account account) {
        final ContentResolver resolver = context.getContentResolver();
        boolean isNeedCreate = false;
        LogUtils.d(TAG, "In SyncCalendar");
        long calendarId = lookupCalendar(resolver, account);
        // 0 is the lookup's not-found value; only then is a calendar created and true returned.
        if (calendarId == 0L) {
            isNeedCreate = true;
            final BatchOperation batchOperation =
                    new BatchOperation(context, CalendarContract.AUTHORITY);
            addCalendar(context, account, true, batchOperation);
            batchOperation.execute();
        }
        return isNeedCreate;
    }

    public synchronized static void syncEvents(Context context, Account account,
                                               List<SocialNetworkEvent> events) {
        // A null list does nothing, and no provider query is made.
        if (events != null) {
            final ContentResolver resolver = context.getContentResolver();
            final BatchOperation batchOperation =
                    new BatchOperation(context, CalendarContract.AUTHORITY);
            LogUtils.d(TAG, "In syncEvents");
            // Looked up once per call; new events are inserted under this id, which is 0 when no
            // calendar matches.
            long calendarId = lookupCalendar(resolver, account);
            for (SocialNetworkEvent event : events) {
                // An event counts as existing when its id matches _SYNC_ID within this account.
                if (lookupEvent(resolver, account, event.getId()) != 0L) {
                    updateEvent(context, resolver, account, event, true,
                            batchOperation);
                } else {
                    addEvent(context, account, calendarId, event, true,
                            batchOperation);
                }
                // Flush the batch periodically to keep it small.
                if (batchOperation.size() >= 50) {
                    batchOperation.execute();
                }
            }

            // Runs whatever the loop left queued after its last flush.
            batchOperation.execute();
        }
    }

    private static void addCalendar(Context context, Account account,
                                    boolean isNeedSync, BatchOperation batchOperation) {
        CalendarOperations.createNewCalendar(context, account, isNeedSync, batchOperation);
    }

    private static void addEvent(Context context, Account account,
                                 long calendarId, SocialNetworkEvent event, boolean isNeedSync,
                                 BatchOperation batchOperation) {
        CalendarOperations calendarOp = CalendarOperations.createNewEvent(context, event, account,
                calendarId, isNeedSync, batchOperation);
        // Only birthday events get extended properties and reminders, queued on the same batch
        // after the event's own operation.
        if (event.getCategory() == SocialNetworkEvent.EventCategory.BIRTHDAY) {
            calendarOp.addExtendedProperties(account, event);
            calendarOp.addReminders(account, event);
        }
    }


    private static void updateEvent(Context context, ContentResolver resolver, Account account,
                                    SocialNetworkEvent event, boolean isNeedSync, BatchOperation batchOperation) {
        CalendarOperations.updateExistingEvent(context, event, account, isNeedSync, batchOperation);
    }

    private static long lookupCalendar(ContentResolver resolver, Account account) {
        // Filters by both account name and type; the first matching row's _ID is taken.
        final Cursor c = resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                CalendarIdQuery.PROJECTION,
                CalendarContract.Calendars.ACCOUNT_NAME + "=?"
                        + " AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type}, null);
        long calendarId = 0l;
        try {
            // A null cursor or an empty result leaves the value at 0.
            if ((c != null) && c.moveToFirst()) {
                calendarId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return calendarId;
    }

    private static long lookupEvent(ContentResolver resolver, Account account,
                                    String id) {
        // _SYNC_ID holds the network's event id, and the account filters limit matches to rows of
        // this account.
        final Cursor c = resolver.query(
                CalendarContract.Events.CONTENT_URI,
                EventIdQuery.PROJECTION,
                CalendarContract.Events.ACCOUNT_NAME + "=?"
                        + " AND " + Calendars.ACCOUNT_TYPE + "=?" + " AND "
                        + CalendarContract.Events._SYNC_ID + "=?",
                new String[]{account.name, account.type, id}, null);
        long existingId = 0L;
        try {
            if ((c != null) && c.moveToFirst()) {
                existingId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return existingId;
    }

    /**
     * Single-column projections, which is why the id is read from column 0.
     */
    private static final class CalendarIdQuery {
        public static final String[] PROJECTION = new String[]{CalendarContract.Calendars._ID};
    }

    private static final class EventIdQuery {
        public static final String[] PROJECTION = new String[]{CalendarContract.Events._ID};
    }
}
