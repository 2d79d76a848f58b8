/*
 * Builds calendar-provider operations for social network accounts and queues them on a shared
 * BatchOperation instead of applying them directly. Each constructor fills the shared mValues and
 * appends operations: one calendar insert per account, an event insert (plus a self-attendee row
 * for non-birthday events), or an event update matched by sync id. After an event insert,
 * addExtendedProperties and addReminders reuse mValues and point at the new event by back
 * reference, so they must be called on that same instance. newInsertCpo and newUpdateCpo mark URIs
 * as sync-adapter calls when isSyncOperation is set.
 */
package com.teltario.server.snm.accountsync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;

import com.teltario.server.snm.assistants.transitdata.BatchOperation;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.util.SharedPrefUtils;

/**
 * Helper class for storing data in the platform content providers.
 */

@TargetApi(14)
public class CalendarOperations {
	/**
	 * Column values shared by every builder of this instance; addExtendedProperties and
	 * addReminders clear it and refill it.
	 */
	private final ContentValues mValues;
	/**
	 * Batch size recorded just before the event insert is queued; only the event-insert
	 * constructor sets it, so on other instances it stays 0.
	 */
	private int mBackReference;
	private boolean mIsSyncOperation;
	private Context mContext;
	private final BatchOperation mBatchOperation;

	/**
	 * Creates an instance of CalendarOperations.
	 */
	public static CalendarOperations createNewCalendar(Context context,
			Account account, boolean isSyncOperation, BatchOperation batchOp) {
		return new CalendarOperations(context, account, isSyncOperation,
				batchOp);
	}

	/**
	 * Creates an instance of CalendarOperations.
	 */
	public static CalendarOperations createNewEvent(Context context,
			SocialNetworkEvent event, Account account, long calId,
			boolean isSyncOperation, BatchOperation batchOp) {
		return new CalendarOperations(context, event, calId, account,
				isSyncOperation, batchOp);
	}

	/**
	 * Creates an instance of CalendarOperations.
	 */
	public static CalendarOperations updateExistingEvent(Context context,
			SocialNetworkEvent event, Account account, boolean isSyncOperation,
			BatchOperation batchOp) {
		return new CalendarOperations(context, event, account,
				isSyncOperation, batchOp);
	}

	/**
	 * Base constructor.
	 */
	public CalendarOperations(Context context, boolean isSyncOperation,
			BatchOperation batchOp) {
		mContext = context;
		mValues = new ContentValues();

		mIsSyncOperation = isSyncOperation;
		mBatchOperation = batchOp;
	}

	/**
	 * Adds an insert of a new calendar for the account.
	 */
	public CalendarOperations(Context context, Account account,
			boolean isSyncOperation, BatchOperation batchOp) {
		this(context, isSyncOperation, batchOp);

		mValues.put(Calendars.ACCOUNT_NAME, account.name);
		mValues.put(Calendars.ACCOUNT_TYPE, account.type);
		mValues.put(Calendars.NAME, account.name);
		mValues.put(Calendars.CALENDAR_DISPLAY_NAME, account.name);
		mValues.put(Calendars.CALENDAR_TIME_ZONE, Time.getCurrentTimezone());
		mValues.put(Calendars.VISIBLE, 1);
		mValues.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		mValues.put(Calendars.SYNC_EVENTS, 1);
		mValues.put(Calendars.MAX_REMINDERS, 1);
		mValues.put(Calendars.OWNER_ACCOUNT, account.name);
		// Only these two account types get a calendar color; a calendar for any other account type
		// is inserted without CALENDAR_COLOR.
		if (account.type.equals("com.facebook.auth.login")) {
			int facebookColor = Color.rgb(93, 125, 199);
			mValues.put(Calendars.CALENDAR_COLOR, facebookColor);
		}
		// add Plurk
		else if (account.type.equals("com.teltario.zenui.account.plurk")) {
			int plurkColor = Color.rgb(234, 141, 88);
			mValues.put(Calendars.CALENDAR_COLOR, plurkColor);
		}
		// When isSyncOperation is true, asSyncAdapter also adds the account name and type to the
		// URI as query parameters.
		Builder builder = newInsertCpo(Calendars.CONTENT_URI,
				mIsSyncOperation, account, true).withValues(mValues);
		mBatchOperation.add(builder.build());
	}

	/**
	 * Adds an insert of a new event into the given calendar.
	 */
	public CalendarOperations(Context context, SocialNetworkEvent event,
			long calendarId, Account account, boolean isSyncOperation,
			BatchOperation batchOp) {
		this(context, isSyncOperation, batchOp);
		// index of the event insert, used as back reference by addInsertOp
		mBackReference = mBatchOperation.size();
		mValues.put(Events.CALENDAR_ID, calendarId);
		// The row keeps the social network event id in _SYNC_ID; the update path and lookupEvent
		// later find the row by this id.
		mValues.put(Events._SYNC_ID, event.getId());
		mValues.put(Events.TITLE, event.getName());
		mValues.put(Events.EVENT_LOCATION, event.getLocation());
		mValues.put(Events.DTSTART, event.getStartTime());
		mValues.put(Events.HAS_ALARM, 0);
		mValues.put(Events.STATUS, 1);
		mValues.put(Events.ALL_DAY, 0);

		// Exactly one branch sets the end of the event: a recurrence rule, a positive end time, or
		// an end time of 0. A negative end time with no rule leaves DTEND and EVENT_TIMEZONE
		// unset.
		if (event.getRecurrenceRule() != null) {
			// Only the exact string "FREQ=YEARLY" makes a recurring event all-day with duration
			// P1D. "allDay" is the same column as Events.ALL_DAY, so it overrides the 0 set above.
			// Any other rule keeps ALL_DAY 0 and sets neither DTEND nor a duration.
			if (event.getRecurrenceRule().equals("FREQ=YEARLY")) {
				mValues.put("allDay", 1);
				mValues.put("duration", "P1D");
			}
			mValues.put(Events.RRULE, event.getRecurrenceRule());
			mValues.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
		} else if (event.getEndTime() > 0) {
			mValues.put(Events.DTEND, event.getEndTime());
			mValues.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
		} else if (event.getEndTime() == 0) {
			mValues.put(Events.ALL_DAY, 1);
			mValues
					.put(Events.DTEND, event.getStartTime()
							+ (24 * 60 * 60 * 1000));
			mValues.put(Events.EVENT_TIMEZONE, "UTC");
		}

		// Birthday events get account sync data but no organizer or attendee; every other category
		// gets both.
		if (event.getCategory() == SocialNetworkEvent.EventCategory.BIRTHDAY) {
			insertBirthdayEvent(context, event, account, isSyncOperation, batchOp);
		}
		else {
			insertNormalEvent(context, event, account, isSyncOperation, batchOp);
		}
	}

	private void insertNormalEvent(Context context, SocialNetworkEvent event, Account account, boolean isSyncOperation, BatchOperation batchOp) {
		// Add Organizer value of the event
		fillOrganizerData(context, account, event);

		Builder builder = newInsertCpo(Events.CONTENT_URI, mIsSyncOperation, account, true).withValues(mValues);
		mBatchOperation.add(builder.build());

		// After the event insert is queued, size minus one is its index. For example, with 3
		// earlier operations the event sits at index 3, size becomes 4, and the attendee's
		// event_id refers back to index 3.
		int numOperations = mBatchOperation.size();

		ContentValues values2 = getSelfeAttendeeStatusValue(context, account,
				event);

		// Built with plain newInsert, so this URI carries no sync-adapter parameters and no yield
		// flag.
		builder = ContentProviderOperation.newInsert(Attendees.CONTENT_URI)
				.withValues(values2);
		builder.withValueBackReference("event_id", numOperations - 1);
		mBatchOperation.add(builder.build());
	}

	/**
	 * Stores the account name and type in SYNC_DATA1/SYNC_DATA2 and flags the event as having
	 * extended properties. Apart from that, it queues the same insert as insertNormalEvent.
	 */
	private void insertBirthdayEvent(Context context, SocialNetworkEvent event, Account account, boolean isSyncOperation, BatchOperation batchOp) {
		mValues.put(Events.HAS_EXTENDED_PROPERTIES, 1);
		mValues.put(Events.SYNC_DATA1, account.name);
		mValues.put(Events.SYNC_DATA2, account.type);

		Builder builder = newInsertCpo(Events.CONTENT_URI, mIsSyncOperation, account, true).withValues(mValues);
		mBatchOperation.add(builder.build());
	}

	/**
	 * Maps the four known attend statuses to provider attendee statuses. Any other status leaves
	 * ATTENDEE_STATUS unset. The account name is used as the attendee email, so updateNormalEvent
	 * can later find this row by it.
	 */
	private ContentValues getSelfeAttendeeStatusValue(Context context,
			Account account, SocialNetworkEvent event) {
		final ContentValues values = new ContentValues();
		if (event.getAttendStatus() == SocialNetworkEvent.AttendStatus.ATTENDING) {
			values.put(Attendees.ATTENDEE_STATUS,
					Attendees.ATTENDEE_STATUS_ACCEPTED);
		} else if (event.getAttendStatus() == SocialNetworkEvent.AttendStatus.DECLINED) {
			values.put(Attendees.ATTENDEE_STATUS,
					Attendees.ATTENDEE_STATUS_DECLINED);
		} else if (event.getAttendStatus() == SocialNetworkEvent.AttendStatus.NOT_REPLIED) {
			values.put(Attendees.ATTENDEE_STATUS,
					Attendees.ATTENDEE_STATUS_INVITED);
		} else if (event.getAttendStatus() == SocialNetworkEvent.AttendStatus.UNSURE) {
			values.put(Attendees.ATTENDEE_STATUS,
					Attendees.ATTENDEE_STATUS_TENTATIVE);
		}

		// use default user
		SocialNetworkUser myuser = TransitDataManager.getUser(context,
				1, new UserParameters(55, null, -1, -1, -1));

		// When getUser returns null, the attendee name is null and the relationship below falls
		// back to attendee.
		values.put(Attendees.ATTENDEE_NAME, myuser != null ? myuser.getName() : null);
		values.put(Attendees.ATTENDEE_EMAIL, account.name);
		int relationship = 0;
		// The user is the organizer only if the default user's id equals the creator's id; a
		// missing user, user id or creator makes the user a plain attendee.
		if (myuser != null && myuser.getId() != null && event.getCreator() != null
				&& myuser.getId().equals(event.getCreator().getId()))
			relationship = Attendees.RELATIONSHIP_ORGANIZER;
		else
			relationship = Attendees.RELATIONSHIP_ATTENDEE;
		values.put(Attendees.ATTENDEE_RELATIONSHIP, relationship);
		values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
		return values;
	}

	/**
	 * Sets ORGANIZER to the account name when the default user created the event. Otherwise it
	 * uses the creator id with a fixed mail domain appended.
	 */
	private void fillOrganizerData(Context context, Account account,
			SocialNetworkEvent event) {

		// use default user
		SocialNetworkUser myuser = TransitDataManager.getUser(context,
				1, new UserParameters(55, null, -1, -1, -1));

		// A null user, user id or creator throws here. The catch only prints the trace, and
		// ORGANIZER is then left unset while the event operation is still queued.
		try {
			if (myuser.getId().equals(event.getCreator().getId()))
				mValues.put(Events.ORGANIZER, account.name);
			else
				mValues.put(Events.ORGANIZER, event.getCreator().getId()
						+ "@facebook.com"); // add mail address
		} catch (NullPointerException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Adds an update of an existing event.
	 */
	public CalendarOperations(Context context, SocialNetworkEvent event,
			Account account, boolean isSyncOperation, BatchOperation batchOp) {
		// Unlike the insert constructor, this one sets no CALENDAR_ID, _SYNC_ID, STATUS or
		// HAS_ALARM. The update only changes title, location, times and recurrence of rows found
		// by sync id.
		this(context, isSyncOperation, batchOp);
		// Save the event changes to a ContentProviderOperation.
		mValues.put(Events.TITLE, event.getName());
		mValues.put(Events.EVENT_LOCATION, event.getLocation());
		mValues.put(Events.DTSTART, event.getStartTime());
		mValues.put(Events.ALL_DAY, 0);

		if (event.getRecurrenceRule() != null) {
			if (event.getRecurrenceRule().equals("FREQ=YEARLY")) {
				mValues.put("allDay", 1);
				mValues.put("duration", "P1D");
			}
			mValues.put(Events.RRULE, event.getRecurrenceRule());
			mValues.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
		} else if (event.getEndTime() > 0) {
			mValues.put(Events.DTEND, event.getEndTime());
			mValues.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
		} else if (event.getEndTime() == 0) {
			mValues.put(Events.ALL_DAY, 1);
			mValues
					.put(Events.DTEND, event.getStartTime()
							+ (24 * 60 * 60 * 1000));
			mValues.put(Events.EVENT_TIMEZONE, "UTC");
		}

		if (event.getCategory() == SocialNetworkEvent.EventCategory.BIRTHDAY) {
			updateBirthdayEvent(context, event, account, isSyncOperation, batchOp);
		}
		else {
			updateNormalEvent(context, event, account, isSyncOperation, batchOp);
		}
	}

	/**
	 * Matches every event row whose _SYNC_ID equals the event id, in any calendar. No organizer or
	 * attendee values are touched.
	 */
	private void updateBirthdayEvent(Context context, SocialNetworkEvent event, Account account, boolean isSyncOperation, BatchOperation batchOp) {
		String selection = Events._SYNC_ID + "=?";
		String[] selectionArgs = new String[]{event.getId()};

		Builder builder = newUpdateCpo(Events.CONTENT_URI, mIsSyncOperation, account, true).withSelection(selection, selectionArgs).withValues(mValues);
		mBatchOperation.add(builder.build());
	}

	private void updateNormalEvent(Context context, SocialNetworkEvent event, Account account, boolean isSyncOperation, BatchOperation batchOp) {
		// Add Organizer value of the event
		fillOrganizerData(context, account, event);

		String selection = Events._SYNC_ID + "=?";
		String[] selectionArgs = new String[] { event.getId() };

		Builder builder = newUpdateCpo(Events.CONTENT_URI, mIsSyncOperation, account, true).withSelection(selection, selectionArgs).withValues(mValues);
		mBatchOperation.add(builder.build());

		ContentValues values2 = getSelfeAttendeeStatusValue(context, account,
				event);
		// This lookup queries the provider right away, outside the batch, so the event must
		// already be stored. An unknown id gives 0, and then the attendee selection uses event id
		// 0.
		long eventRowId = lookupEvent(context.getContentResolver(), account, event.getId());
		Uri uri = Attendees.CONTENT_URI;

		builder = ContentProviderOperation.newUpdate(uri)
				.withValues(values2);
		// Updates only the attendee row for this event whose email is the account name, the row
		// that insertNormalEvent created.
		builder.withSelection(Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_EMAIL + "=?",
				new String[] { String.valueOf(eventRowId), account.name });
		mBatchOperation.add(builder.build());
	}

	/**
	 * Returns the _ID of the first event row with this _SYNC_ID. It returns 0 when the cursor is
	 * null or empty, and the cursor is closed in every case.
	 */
	private static long lookupEvent(ContentResolver cr, Account account,
			String eventId) {

		Cursor c = null;
		long authorId = 0;
		try {
			c = cr.query(Events.CONTENT_URI, new String[] { Events._ID }, Events._SYNC_ID + "=?", new String[] { eventId }, null);
			if (c != null && c.moveToFirst()) {
				authorId = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return authorId;
	}

	/**
	 * Adds the event type extended property of the inserted event.
	 */
	public CalendarOperations addExtendedProperties(Account account,
			SocialNetworkEvent event) {
		// Clearing drops the event columns, so this row holds only the property fields. The
		// EVENT_ID literal is replaced at apply time by the back reference that addInsertOp sets.
		mValues.clear();
		mValues.put(ExtendedProperties.EVENT_ID, "5566");
		mValues.put(ExtendedProperties.NAME, "eventtype_id");
		mValues.put(ExtendedProperties.VALUE, 0);

		if (mValues.size() > 0) {
			addInsertOp(ExtendedProperties.CONTENT_URI, account);
		}
		return this;
	}

	/**
	 * Adds a reminder to the inserted event from the sync settings.
	 */
	public CalendarOperations addReminders(Account account,
			SocialNetworkEvent event) {
		// Reads the reminder for this account type from the sync settings. A negative value adds
		// no reminder row.
		mValues.clear();
		mValues.put(Reminders.EVENT_ID, "5566");

		final long reminder = SharedPrefUtils.SYNC_SET.getSyncSettingReminder(
				mContext, account.type);
		if (reminder >= 0) {
			// Whole minutes are computed by integer division by 60,000, so 900,000 becomes 15 and
			// 90,000 becomes 1.
			mValues.put(Reminders.MINUTES, reminder / (60 * 1000));
			mValues.put(Reminders.METHOD, Reminders.METHOD_DEFAULT);

			if (mValues.size() > 0) {
				addInsertOp(Reminders.CONTENT_URI, account);
			}
		} // else no need for sync
		return this;
	}

	/**
	 * Points the event_id column (the same key for extended properties and reminders) at the batch
	 * result at mBackReference, so the row attaches to the event inserted by this instance.
	 */
	private void addInsertOp(Uri uri, Account account) {

		Builder builder = newInsertCpo(uri, mIsSyncOperation, account, true);
		builder.withValues(mValues);
		builder.withValueBackReference(ExtendedProperties.EVENT_ID,
				mBackReference);
		mBatchOperation.add(builder.build());
	}

	/**
	 * Creates an insert operation, marked as sync adapter operation if needed.
	 */
	public static Builder newInsertCpo(Uri uri, boolean isSyncOperation,
			Account account, boolean isYieldAllowed) {
		// Yield lets the provider pause between operations of a long batch; every caller here
		// passes true.
		return ContentProviderOperation.newInsert(
				asSyncAdapter(uri, isSyncOperation, account))
				.withYieldAllowed(isYieldAllowed);
	}

	/**
	 * Creates an update operation, marked as sync adapter operation if needed.
	 */
	public static Builder newUpdateCpo(Uri uri, boolean isSyncOperation,
			Account account, boolean isYieldAllowed) {
		return ContentProviderOperation.newUpdate(
				asSyncAdapter(uri, isSyncOperation, account))
				.withYieldAllowed(isYieldAllowed);
	}

	/**
	 * Add the sync adapter parameters to the uri, only if this is a sync
	 * adapter operation.
	 */
	private static Uri asSyncAdapter(Uri uri, boolean isSyncOperation,
			Account account) {
		// Sync-adapter calls carry the caller-is-sync-adapter flag plus the account name and type
		// as query parameters. Other calls return the URI unchanged.
		return isSyncOperation ? uri
				.buildUpon()
				.appendQueryParameter(
						android.provider.ContactsContract.CALLER_IS_SYNCADAPTER,
						"true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
				.build() : uri;
	}

}
